/*
 * One candidate text of a recognition result, readable through a getter only.
 */
package com.velvalia.hcicloudsdk.common.asr;

/**
 * 识别结果中的一条候选，由引擎填写
 */
public class AsrRecogItem {

	private String mRecogResult;

	public String getRecogResult() {
		return mRecogResult;
	}
}
