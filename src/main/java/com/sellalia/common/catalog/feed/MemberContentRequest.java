/*
 * Fetches member details for a comma-separated list of content IDs. It reports them as a
 * SparseIntArray that maps Item1 to Item2 for each pollVoted entry. Empty input, an unsuccessful
 * response, missing data and parse errors all go through onError, which calls onDetailsFailed with
 * the same userTag and drops the error text. A separate static listener list lets other code call
 * notifyListeners to announce that member content changed.
 */
package com.sellalia.common.catalog.feed;

import android.net.Uri;
import android.text.TextUtils;
import android.util.SparseIntArray;

import com.sellalia.common.catalog.R;
import com.sellalia.common.catalog.util.CatalogUtils;
import com.sellalia.common.util.DebugLog;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Queries API for member details of the specified content IDs.
 */
public final class MemberContentRequest extends com.sellalia.common.network.ApiClient {
	
	/**
	 * Created by the first addListener call. Entries are held strongly, so owners must call
	 * removeListener.
	 */
	private static ArrayList<MemberContentChangeListener> listeners;
	
	private final MemberContentCallback callback;

	public MemberContentRequest(MemberContentCallback callback) {
		if (callback == null) {
			throw new NullPointerException();
		}
		this.callback = callback;
	}
	
	public final void fetchDetails(String ids, Object userTag) {
		// Null or empty ids fail at once, without sending a request.
		if (TextUtils.isEmpty(ids)) {
			onError("Invalid input: no content IDs", userTag);
		} else {
			Uri uri = Uri.parse(CatalogUtils.getString(R.string.api_member_content_details)).buildUpon()
					.appendQueryParameter("contentIds", ids)
					.build();
			// No body is sent; the IDs travel only as the contentIds query parameter.
			super.sendRequest(uri.toString(), (JSONObject) null, userTag);
		}
	}

	@Override
	protected final void onSuccess(JSONObject response, Object userTag) {
		try {
			DebugLog.logDebug(logTag, "onSuccess: " + response);
			if (response.getInt("success") == 1) {
				JSONObject data = null;
				if (response.has("data")) {
					data = response.getJSONObject("data");
				}
				if (data != null) {
					try {
						JSONObject details = data.getJSONObject("memberContentDetail");
						JSONArray pollVoted = details.getJSONArray("pollVoted");
						int num = pollVoted.length();
						SparseIntArray values = new SparseIntArray(num);
						JSONObject item;
						for (int i=0; i<num; i++) {
							item = pollVoted.getJSONObject(i);
							// SparseIntArray.append also accepts unsorted keys, and a repeated key
							// keeps the later value. Example:
							// [{Item1:7,Item2:1},{Item1:3,Item2:2}] gives {3:2, 7:1}.
							values.append(item.getInt("Item1"), item.getInt("Item2"));
						}
						callback.onDetailsLoaded(values, userTag);
					} catch (JSONException e) { onError("Error parsing member content details", userTag); }
				} else {
					onError("Error: response data is null", userTag);
				}
			} else {
				JSONArray messages = null;
				if (response.has("messages")) {
					messages = response.getJSONArray("messages");
				}
				if (messages != null && messages.length() > 0) {
					JSONObject message = messages.getJSONObject(0);
					String text = "Failed to retrieve member content details";
					if (message.has("text")) {
						text = message.getString("text");
					}
					onError(text, userTag);
				} else {
					onError("Failed to retrieve member content details", userTag);
				}
			}
		} catch (JSONException e) {
			onError(e.getMessage(), userTag);
		}
	}

	@Override
	protected final void onError(String errorText, Object userTag) {
		callback.onDetailsFailed(userTag);
	}
	
	public interface MemberContentCallback {
		void onDetailsLoaded(SparseIntArray voted, Object userTag);
		void onDetailsFailed(Object userTag);
	}
	
	public interface MemberContentChangeListener {
		void onChanged();
	}
	
	public static void notifyListeners() {
		if (listeners != null) {
			// Listeners are called in registration order, on the calling thread.
			for (MemberContentChangeListener listener : listeners) {
				listener.onChanged();
			}
		}
	}
	
	public static void addListener(MemberContentChangeListener listener) {
		// A listener equal to one already registered is not added again.
		if (listeners == null) {
			listeners = new ArrayList<MemberContentChangeListener>();
			listeners.add(listener);
		} else if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}
	
	/**
	 * Removes a listener previously added, matched by equals. Call when the owner is closed.
	 */
	public static void removeListener(MemberContentChangeListener listener) {
		if (listeners != null) {
			listeners.remove(listener);
		}
	}
}
