/*
 * Interprets a login response. When success is 1 and data is present, it builds MemberInfo, reads
 * the auth token and saves the member through AccountManager.saveMember with
 * subscriptionPlanTypeId, then calls onLoginSuccess. A failure response reports the first
 * message's text and code, or "Login Failed" and 0. JSON and transport errors report their message
 * with code 0. userTag is expected to be a LoginType.
 */
package com.sellalia.common.catalog.feed;

import android.text.TextUtils;

import com.sellalia.common.BaseApplication;
import com.sellalia.common.network.ApiClient;
import com.sellalia.common.network.MemberInfo;
import com.sellalia.common.util.DebugLog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles the server response to a login request.
 */
public final class LoginRequest extends ApiClient {
	
	private final LoginListener listener;
	
	public LoginRequest(LoginListener listener) {
		super();
		if (listener == null) {
			throw new NullPointerException();
		}
		this.listener = listener;
	}

	@Override
	protected final void onSuccess(JSONObject response, Object userTag) {
		try {
			// the response carries the auth token, so only the status is logged
			DebugLog.logDebug(logTag, "onSuccess: success=" + response.optInt("success"));
			if (response.getInt("success") == 1) {
				JSONObject data = response.optJSONObject("data");
				// A success response with no data object calls neither listener method.
				if (data != null) {
					MemberInfo info = new MemberInfo(data);
					String authToken = null;
					if (data.has("token")) {
						authToken = data.getString("token");
						if (TextUtils.isEmpty(authToken)) {
							DebugLog.log(logTag, "Empty auth token returned by server");
						}
					} else {
						DebugLog.log(logTag, "No auth token returned by server");
					}
					// The token may be null or empty here and saveMember still runs. optInt gives
					// 0 when subscriptionPlanTypeId is absent.
					AccountManager.saveMember(BaseApplication.getAppContext(), authToken, info, data.optInt("subscriptionPlanTypeId"));
					// The member is saved before the listener is told.
					listener.onLoginSuccess((LoginType) userTag, authToken);
				}
			} else {
				JSONObject error = null;
				JSONArray messages = response.optJSONArray("messages");
				if (messages != null && messages.length() > 0) {
					error = messages.getJSONObject(0);
					// Falls back to "Login Failed" when the message has no text. optInt gives code
					// 0 when it has no code.
					String errorText = error.optString("text", "Login Failed");
					int code = error.optInt("code");
					notifyFailure(errorText, code, userTag);
				} else {
					notifyFailure("Login Failed", 0, userTag);
				}
			}
		} catch (JSONException e) {
			notifyFailure(e.getMessage(), 0, userTag);
		}
	}
	
	private void notifyFailure(String errorText, int code, Object userTag) {
		listener.onLoginFailure((LoginType) userTag, errorText, code);
	}

	@Override
	protected final void onError(String errorText, Object userTag) {
		notifyFailure(errorText, 0, userTag);
	}

	public enum LoginType {
		/**
		 * label holds the display text for each login type.
		 */
		DEFY("Defy"), FACEBOOK("Facebook"), REGISTER("Register");
		public final String label;
		private LoginType(String label) {
			this.label = label;
		}
	}
	
	public interface LoginListener {
		void onLoginSuccess(LoginType type, String authToken);
		void onLoginFailure(LoginType type, String errorMessage, int code);
	}

}
