package com.velvalia.hcicloudsdk.common;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 配置参数的处理，字符串形式为 key=value,key=value
 */
public class ParamProcessor {

	private final Map<String, String> mParams = new LinkedHashMap<String, String>();

	/**
	 * Adds a key, or replaces the value of a key that is there already.
	 */
	public void addParam(String key, String value) {
		mParams.put(key, value);
	}

	/**
	 * The value of key, or null when the key is missing.
	 */
	public String getParam(String key) {
		return mParams.get(key);
	}

	/**
	 * Adds each key=value pair of config to the params held; a piece without '=' is skipped.
	 */
	public void parseStringConfig(String config) {
		if (config == null) {
			return;
		}
		for (String item : config.split(",")) {
			int split = item.indexOf('=');
			if (split > 0) {
				addParam(item.substring(0, split).trim(), item.substring(split + 1).trim());
			}
		}
	}

	public String getStringConfig() {
		StringBuilder config = new StringBuilder();
		for (Map.Entry<String, String> entry : mParams.entrySet()) {
			if (config.length() > 0) {
				config.append(',');
			}
			config.append(entry.getKey()).append('=').append(entry.getValue());
		}
		return config.toString();
	}
}
