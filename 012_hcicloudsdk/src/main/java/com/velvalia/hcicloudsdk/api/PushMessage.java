/*
 * Parses a notification from either of two JSON shapes into one set of fields: parseJson reads the
 * snake_case ad keys, parse reads the camelCase push keys, and the getters serve both. Each parse
 * overwrites every field, so an object reflects only its last parse.
 */
package com.velvalia.hcicloudsdk.api;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 通知消息：广告拉取结果（parseJson）或推送的 displayData（parse）
 * actionType：0 不跳转，1 打开 url，2 打开应用 packageName/className（未安装时打开 packageUrl）
 */
class PushMessage {
	private String id;
	private String title;
	private String content;
	private String largeIcon;
	private int actionType;
	private String url;
	private String packageUrl;
	private String packageName;
	private String className;

	/**
	 * 广告结果中的一项，无 ad_id 时抛出 JSONException
	 */
	public void parseJson(JSONObject ad) throws JSONException {
		// Only the id is required, and it is read first, so a missing id throws before any field
		// is written. The rest use opt reads: a missing text key becomes an empty string and a
		// missing action_type becomes 0, meaning no action.
		id = ad.getString("ad_id");
		title = ad.optString("title");
		content = ad.optString("content");
		largeIcon = ad.optString("large_icon");
		actionType = ad.optInt("action_type");
		url = ad.optString("url");
		packageUrl = ad.optString("package_url");
		packageName = ad.optString("package_name");
		className = ad.optString("class_name");
	}

	/**
	 * 推送的 displayData，无 pushId 时抛出 JSONException
	 */
	public void parse(JSONObject displayData) throws JSONException {
		// Same defaults as parseJson; only the key names differ, e.g. pushId for ad_id and
		// largeIcon for large_icon.
		id = displayData.getString("pushId");
		title = displayData.optString("title");
		content = displayData.optString("content");
		largeIcon = displayData.optString("largeIcon");
		actionType = displayData.optInt("actionType");
		url = displayData.optString("url");
		packageUrl = displayData.optString("packageUrl");
		packageName = displayData.optString("packageName");
		className = displayData.optString("className");
	}

	public String getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	public String getContent() {
		return content;
	}

	public String getLargeIcon() {
		return largeIcon;
	}

	public int getActionType() {
		return actionType;
	}

	public String getUrl() {
		return url;
	}

	public String getPackageUrl() {
		return packageUrl;
	}

	public String getPackageName() {
		return packageName;
	}

	public String getClassName() {
		return className;
	}
}
