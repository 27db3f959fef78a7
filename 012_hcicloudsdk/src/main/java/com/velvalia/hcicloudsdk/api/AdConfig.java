/*
 * Holds an ad schedule read from JSON as strings: switch state, interval, start delay and URL;
 * copyFrom takes all four from another instance.
 */
package com.velvalia.hcicloudsdk.api;

import org.json.JSONException;
import org.json.JSONObject;

final class AdConfig {
	private String switchState;
	private String interval;
	private String startDelay;
	private String url;

	public AdConfig(String jsonString) {
		// Keys are read in order, so a missing key leaves that field and every later one null; an
		// empty string fails at once and leaves all four null.
		try {
			JSONObject adObject = new JSONObject(jsonString);
			switchState = adObject.getString("switch");
			interval = adObject.getString("interval");
			startDelay = adObject.getString("startDelay");
			url = adObject.getString("url");
		} catch (JSONException e) {

		}
	}

	public final void copyFrom(AdConfig adConfig) {
		this.switchState = adConfig.switchState;
		this.interval = adConfig.interval;
		this.startDelay = adConfig.startDelay;
		this.url = adConfig.url;
	}

	public final String getUrl() {
		return url;
	}
	public final String getInterval() { return interval; }
	public final String getStartDelay() { return startDelay; }
}
