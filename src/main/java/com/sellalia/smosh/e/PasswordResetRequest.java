package com.sellalia.smosh.e;

import com.sellalia.common.network.ApiClient;
import com.sellalia.common.util.AppUtils;
import com.smosh.android.R;

import java.util.Map;

import org.json.JSONObject;

/**
 * Asks the member API to send a password reset e-mail (GET api_reset_password?email=...), with
 * the device session from AuthRequest sent as the auth token. Success is the envelope's
 * "success":1.
 */
public final class PasswordResetRequest extends ApiClient {

	public interface PasswordResetListener {
		void onFailure();

		void onSuccess();
	}

	private final String session;
	private final PasswordResetListener listener;

	private PasswordResetRequest(String session, PasswordResetListener listener) {
		this.session = session;
		this.listener = listener;
	}

	/**
	 * @param email the address, already URL-encoded
	 */
	public static void requestReset(String session, String email, PasswordResetListener listener) {
		String url = AppUtils.getApiUrl(R.string.api_reset_password) + "?email=" + email;
		new PasswordResetRequest(session, listener).sendRequest(url, (JSONObject) null, null);
	}

	@Override
	public Map<String, String> buildHeaders() {
		Map<String, String> headers = super.buildHeaders();
		headers.put("X-Defy-AuthToken", session);
		return headers;
	}

	@Override
	protected void onSuccess(JSONObject response, Object userContext) {
		if (response.optInt("success") == 1) {
			listener.onSuccess();
		} else {
			listener.onFailure();
		}
	}

	@Override
	protected void onError(String response, Object userContext) {
		listener.onFailure();
	}
}
