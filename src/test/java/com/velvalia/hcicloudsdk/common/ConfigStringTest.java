/*
 * Checks that AsrConfig writes comma-separated key=value pairs in first-insertion order, a
 * repeated key replacing its value in place, and that InitParam parses such a string back.
 */
package com.velvalia.hcicloudsdk.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.velvalia.hcicloudsdk.common.asr.AsrConfig;

import org.junit.Test;

public class ConfigStringTest {

	@Test
	public void configStringRoundTripsAndReplacesKeys() {
		AsrConfig config = new AsrConfig();
		config.addParam(AsrConfig.PARAM_KEY_CAP_KEY, "asr.cloud.freetalk");
		config.addParam(AsrConfig.PARAM_KEY_REALTIME, "no");
		config.addParam(AsrConfig.PARAM_KEY_AUDIO_FORMAT, "pcm16k16bit");
		config.addParam(AsrConfig.PARAM_KEY_REALTIME, "yes");
		// realtime stays in second place although its value changed to yes.
		assertEquals("capKey=asr.cloud.freetalk,realtime=yes,audioFormat=pcm16k16bit", config.getStringConfig());

		InitParam parsed = new InitParam();
		// A bare "broken" without "=" is dropped, and " logLevel = 5" is read with the spaces
		// around key and value removed.
		parsed.parseStringConfig(config.getStringConfig() + ",broken, logLevel = 5");
		assertEquals("yes", parsed.getParam("realtime"));
		assertEquals("pcm16k16bit", parsed.getParam("audioFormat"));
		assertEquals("5", parsed.getParam(InitParam.PARAM_KEY_LOG_LEVEL));
		assertNull(parsed.getParam("broken"));
		// A key that was never given reads as null.
		assertNull(parsed.getParam(InitParam.PARAM_KEY_AUTH_PATH));
	}
}
