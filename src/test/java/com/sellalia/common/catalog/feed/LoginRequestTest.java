/*
 * Feeds JSON login answers straight to LoginRequest.onSuccess. A listener writes each callback
 * into heard as a string such as "fail DEFY 1502 Verify", and the tests compare those strings.
 * They cover failure messages, an answer without success, and a member answer with no token, and
 * check that none of these leaves a session.
 */
package com.sellalia.common.catalog.feed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.sellalia.common.network.MembershipManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** How a login answer is read (failures, messages, a missing token). */
@RunWith(RobolectricTestRunner.class)
public class LoginRequestTest {

	/**
	 * JUnit makes a new test instance for each test, so heard starts empty every time.
	 */
	private final List<String> heard = new ArrayList<String>();
	private final LoginRequest request = new LoginRequest(new LoginRequest.LoginListener() {
		@Override
		public void onLoginSuccess(LoginRequest.LoginType type, String authToken) {
			heard.add("ok " + type + " " + authToken);
		}

		@Override
		public void onLoginFailure(LoginRequest.LoginType type, String errorMessage, int code) {
			heard.add("fail " + type + " " + code + " " + errorMessage);
		}
	});

	@Test
	public void failuresCarryTheFirstMessageOrADefault() throws Exception {
		// Of two messages, only the first one's code and text are reported.
		request.onSuccess(new JSONObject("{\"success\":0,\"messages\":[{\"code\":1502,\"text\":\"Verify\"},{\"code\":1}]}"),
				LoginRequest.LoginType.DEFY);
		request.onSuccess(new JSONObject("{\"success\":0,\"messages\":[]}"), LoginRequest.LoginType.REGISTER);
		// With no "success" key, the failure text is the JSONException message, with code 0.
		request.onSuccess(new JSONObject("{\"messages\":[]}"), LoginRequest.LoginType.FACEBOOK);
		request.onSuccess(new JSONObject("{\"success\":1}"), LoginRequest.LoginType.DEFY);
		// Three entries, not four: a bare success with no data produces no callback.
		assertEquals(3, heard.size());
		assertEquals("fail DEFY 1502 Verify", heard.get(0));
		assertEquals("fail REGISTER 0 Login Failed", heard.get(1));
		assertEquals("fail FACEBOOK 0 No value for success", heard.get(2));
		assertFalse(MembershipManager.hasSession());
	}

	@Test
	public void aMemberWithoutTokenIsReportedWithoutSession() throws Exception {
		// A member with no token still reports success, with a null token.
		request.onSuccess(new JSONObject("{\"success\":1,\"data\":{\"memberId\":4,\"username\":\"eve\"}}"),
				LoginRequest.LoginType.DEFY);
		assertEquals("[ok DEFY null]", heard.toString());
		assertFalse(MembershipManager.hasSession());
	}
}
