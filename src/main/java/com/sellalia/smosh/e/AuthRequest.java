package com.sellalia.smosh.e;

import android.net.Uri;

import com.sellalia.common.network.ApiClient;
import com.sellalia.common.util.AppUtils;
import com.smosh.android.R;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * Asks the member API for a session for this device (form POST of its uuid to
 * /v2/member/session on the member API host); the session then authorises a password reset.
 * The answer is the API envelope, {"success":1,"data":{"session":"..."}}.
 */
public final class AuthRequest extends ApiClient {

	public interface AuthListener {
		void onFailure();

		void onSuccess(String session);
	}

	private final AuthListener listener;

	private AuthRequest(AuthListener listener) {
		this.listener = listener;
	}

	public static void requestAuth(String deviceId, AuthListener listener) {
		// The session endpoint sits on the same member API host as the password reset.
		String url = Uri.parse(AppUtils.getApiUrl(R.string.api_reset_password)).buildUpon()
				.path("/v2/member/session").build().toString();
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("uuid", deviceId));
		new AuthRequest(listener).sendRequest(url, params, null);
	}

	@Override
	protected void onSuccess(JSONObject response, Object userContext) {
		JSONObject data = response.optInt("success") == 1 ? response.optJSONObject("data") : null;
		String session = data != null ? data.optString("session", null) : null;
		if (AppUtils.isEmptyOrNull(session)) {
			listener.onFailure();
		} else {
			listener.onSuccess(session);
		}
	}

	@Override
	protected void onError(String response, Object userContext) {
		listener.onFailure();
	}
}
