/*
 * Holds one Mind result as an intent string, an area string and a map of intent parameters, all
 * null until set.
 */
package com.velvalia.hcicloudsdk.common.mind;

import java.util.HashMap;

/**
 * mind的识别结果数据类
 */
public class MindRecogResultItem {

	/**
	 * 意图参数表
	 */
	private HashMap<String, String> mRecogResultIntentParamMap;
	
	/**
	 * Area and intent are plain strings, and nothing here checks them against the parameter map.
	 */
	private String mArea;
	
	private String mIntent;

	public HashMap<String, String> getRecogResultIntentParamMap() {
		return mRecogResultIntentParamMap;
	}

	public void setRecogResultIntentParamMap(
			HashMap<String, String> recogResultIntentParamsMap) {
		this.mRecogResultIntentParamMap = recogResultIntentParamsMap;
	}

	public String getArea() {
		return mArea;
	}

	public void setArea(String area) {
		this.mArea = area;
	}

	public String getIntent() {
		return mIntent;
	}

	public void setIntent(String intent) {
		this.mIntent = intent;
	}

}
