/*
 * Holds the integer id of a loaded grammar, which reads 0 until set.
 */
package com.velvalia.hcicloudsdk.common.asr;

/**
 * 语法加载结果数据类
 *
 */
public class AsrGrammarId {

	/**
	 * 语法Id
	 */
	private int mGrammarId;

	public int getGrammarId() {
		return mGrammarId;
	}

	public void setGrammarId(int grammarId) {
		mGrammarId = grammarId;
	}

}
