/*
 * Turns the response of a password reset API call into one callback result made of a success flag
 * and a message. A success value of 1 reports success with no message. Otherwise the text of the
 * first entry in "messages" is passed on, falling back to a resource string loaded at
 * construction. JSON errors and transport errors also end as a failed result carrying their own
 * message.
 */
package com.sellalia.common.catalog.feed;

import android.content.res.Resources;

import com.sellalia.common.catalog.BaseApplication;
import com.sellalia.common.catalog.R;
import com.sellalia.common.network.ApiClient;
import com.sellalia.common.util.DebugLog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class PasswordResetRequest extends ApiClient {

	public interface PasswordResetCallback {
		void onResult(boolean success, String message);
	}

	public final PasswordResetCallback callback;
	private final String failedMessage;
	public final String invalidEmailMessage;

	public PasswordResetRequest(PasswordResetCallback callback) {
		if (callback == null) {
			throw new NullPointerException();
		}
		this.callback = callback;

		Resources r = BaseApplication.getAppResources();
		failedMessage = r.getString(R.string.reset_password_failed_message);
		invalidEmailMessage = r.getString(R.string.register_invalid_email);
	}

	@Override
	protected final void onSuccess(JSONObject response, Object requestTag) {
		try {
			DebugLog.logDebug(logTag, "onSuccess: " + response);
			if (response.getInt("success") == 1) {
				callback.onResult(true, null);
			} else {
				JSONArray messages = response.optJSONArray("messages");
				if (messages != null && messages.length() > 0) {
					// A first message without a "text" field also falls back to the stock failure
					// message.
					String text = messages.getJSONObject(0).optString("text", failedMessage);
					callback.onResult(false, text);
				} else {
					callback.onResult(false, failedMessage);
				}
			}
		} catch (JSONException je) {
			// getInt throws when "success" is missing or not numeric, so that case lands here with
			// the parser's message.
			callback.onResult(false, je.getMessage());
		}
	}

	@Override
	protected final void onError(String message, Object requestTag) {
		callback.onResult(false, message);
	}

}
