/*
 * Checks VastFileReader.GetVastUrlParams, which turns a VAST response, given as UTF-8 bytes by
 * read, into a map from tracking event name to URL.
 */
package com.valsalor.dvsdk.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/** The tracking URLs the SDK reports a video ad's events to, read from its VAST response. */
@RunWith(RobolectricTestRunner.class)
public class VastFileReaderTest {

	/**
	 * read wraps the string in a byte stream, so each test can pass its XML inline.
	 */
	private static Map<String, String> read(String xml) {
		return VastFileReader.GetVastUrlParams(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
	}

	@Test
	public void readsTheFirstUrlOfEachReportedEventAndSkipsOthers() {
		Map<String, String> urls = read("<VAST version=\"3.0\"><Ad id=\"a1\"><InLine><Creatives><Creative><Linear>"
				+ "<TrackingEvents>"
				+ "<Tracking event=\"start\"> https://t.example/start </Tracking>"
				+ "<Tracking event=\"firstQuartile\"><![CDATA[https://t.example/q1?a=1&b=2]]></Tracking>"
				+ "<Tracking event=\"firstQuartile\">https://other.example/q1</Tracking>"
				+ "<Tracking event=\"creativeView\">https://t.example/view</Tracking>"
				+ "<Tracking event=\"complete\">https://t.example/done</Tracking>"
				+ "</TrackingEvents></Linear></Creative></Creatives></InLine></Ad></VAST>");
		// The spaces around the URL in the element's text are trimmed away.
		assertEquals("https://t.example/start", urls.get("start"));
		// CDATA keeps the raw & as it is, and the later firstQuartile URL loses to this first one.
		assertEquals("https://t.example/q1?a=1&b=2", urls.get("firstQuartile"));
		assertEquals("https://t.example/done", urls.get("complete"));
		assertFalse(urls.containsKey("creativeView"));
		// creativeView is not read, which leaves start, firstQuartile and complete: 3 entries.
		assertEquals(3, urls.size());
	}

	@Test
	public void aBrokenResponseGivesTheEventsReadBeforeTheBreak() {
		Map<String, String> urls = read("<VAST><Tracking event=\"start\">https://t.example/s</Tracking>"
				+ "<Tracking event=\"midpoint\">https://t.example/m</Trac");
		assertEquals("https://t.example/s", urls.get("start"));
		// Midpoint is cut off inside its closing tag, so it is dropped, while the earlier start
		// still comes back without an exception.
		assertFalse(urls.containsKey("midpoint"));
	}
}
