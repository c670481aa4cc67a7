/*
 * Sends an add-to-favourites API call for one content ID and reports the result to a required
 * listener. addFavorite sends the call only when AccountManager.hasRemainingTime() is true,
 * tagging it with FavoriteAddTag("Add", id); otherwise it only logs. A response whose success
 * field is 1 calls onFavoriteAdded. Any other response, a JSON error or a transport error calls
 * onFavoriteFailed with the first message's code, or with 0.
 */
package com.sellalia.common.catalog.feed;

import java.util.ArrayList;
import java.util.List;

import com.sellalia.common.catalog.R;
import com.sellalia.common.util.DebugLog;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class FavoriteAddRequest extends com.sellalia.common.network.ApiClient {
	
	private final FavoriteAddListener listener;

	/**
	 * Used to add content to a user's favourites list.
	 */
	public FavoriteAddRequest(FavoriteAddListener listener) {
		// The listener is used on every callback, so null is rejected at construction.
		if (listener == null) {
			throw new NullPointerException();
		}
		this.listener = listener;
	}

	public final void addFavorite(int contentId) {
		if (AccountManager.hasRemainingTime()) {
			List<NameValuePair> params = new ArrayList<NameValuePair>(1);
			params.add(new BasicNameValuePair("contentId", String.valueOf(contentId)));
			// This tag comes back as userTag in onSuccess and onError, where it is cast back to
			// FavoriteAddTag.
			sendRequest(R.string.api_favorite_add, params, new FavoriteAddTag("Add", contentId, null));
		} else {
			DebugLog.log(getClass(), "Native user not logged in when adding favorite");
		}
	}
	
	@Override
	protected final void onSuccess(JSONObject response, Object userTag) {
		try {
			if (response.getInt("success") == 1) {
				listener.onFavoriteAdded((FavoriteAddTag) userTag);
			} else {
				String errorText = null;
				JSONObject error = null;
				JSONArray errors = null;
				if (response.has("messages")) {
					errors = response.getJSONArray("messages");
				}
				if (errors != null && errors.length() > 0) {
					error = errors.getJSONObject(0);
					if (error.has("text")) {
						errorText = error.getString("text");
					}
					// optInt gives 0 when the first message has no code, the same value used when
					// there are no messages. Example: messages [{"code":4}] leads to
					// onFavoriteFailed(tag, 4).
					notifyFailure(error.optInt("code"), userTag);
				} else {
					notifyFailure(0, userTag);
				}
			}
		} catch (JSONException e) {
			e.getMessage();
			notifyFailure(0, userTag);
		}
	}

	@Override
	protected final void onError(String errorText, Object userTag) {
		notifyFailure(0, userTag);
	}
	
	private void notifyFailure(int error, Object userTag) {
		listener.onFavoriteFailed((FavoriteAddTag) userTag, error);
	}
	
	/**
	 * Describes one request. addFavorite leaves tag null.
	 */
	public static final class FavoriteAddTag {
		public final String action;
		public final int contentId;
		public final Object tag;
		
		public FavoriteAddTag(String action, int contentId, Object tag) {
			this.action = action;
			this.contentId = contentId;
			this.tag = tag;
		}
	}
	
	public interface FavoriteAddListener {
		void onFavoriteAdded(FavoriteAddTag action);
		void onFavoriteFailed(FavoriteAddTag action, int error);
	}
}
