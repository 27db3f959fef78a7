/*
 * Holds the push switch state and URL parsed from JSON; a parse failure leaves the unread fields
 * null, and copyFrom copies both fields.
 */
package com.velvalia.hcicloudsdk.api;

import org.json.JSONException;
import org.json.JSONObject;

final class PushConfig {
	private String switchState;
	private String url;

	public PushConfig(String jsonString) {
		try {
			JSONObject pushObject = new JSONObject(jsonString);
			switchState = pushObject.getString("switch");
			url = pushObject.getString("url");
		} catch (JSONException e) {
		}
	}
	
	public final void copyFrom(PushConfig pushConfig) {
		this.switchState = pushConfig.switchState;
		this.url = pushConfig.url;
	}
	
	public final String getUrl() {
		return url;
	}
}
