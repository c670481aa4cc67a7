/*
 * Sends poll votes to the API and routes each response by the kind of request that produced it.
 * votePoll wraps the caller's tag in a Pair with a PollRequestType; onSuccess reads the type from
 * the first slot and onError hands only the second slot back to the callback. Votes end in
 * onVoted, live responses go to CatalogContent.parseVariantDetails, and failures end in the
 * callback's onError. The static updateContent records the last poll while a user is logged in and
 * passes the poll to each registered listener.
 */
package com.sellalia.common.catalog.feed;

import android.support.annotation.UiThread;
import android.util.Pair;

import com.sellalia.common.BaseApplication;
import com.sellalia.common.catalog.R;
import com.sellalia.common.catalog.tracking.DailyTracker;
import com.sellalia.common.catalog.content.CatalogContent;
import com.sellalia.common.catalog.util.CatalogPrefs;
import com.sellalia.common.catalog.view.contentlist.Poll;
import com.sellalia.common.catalog.view.contentlist.PollOption;
import com.sellalia.common.network.ApiClient;
import com.sellalia.common.network.MemberInfo;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class PollVoteRequest extends ApiClient {

	private PollResultCallback callback;
	/**
	 * These statics are shared by all instances; the three values below hold the last poll
	 * updateContent saw while a user was logged in.
	 */
	private static ArrayList<PollUpdateListener> pollListeners;
	private static int contentId;
	private static int voteStatus;
	private static String memberEmail;

	public interface PollUpdateListener {
		@UiThread
		void onContentUpdated(Poll content);
	}

	public interface PollResultCallback {
		void onVoted();
		void onError(String message, Object requestTag);
	}

	public enum PollRequestType {
		VOTE, DETAILS, LIVE
	}

	public PollVoteRequest(PollResultCallback callback) {
		if (callback == null) {
			throw new NullPointerException();
		}
		this.callback = callback;
	}

	public final void votePoll(int contentID, int pollOption, Object requestTag) {
		// The tracked value joins content id and option, for example content 42 and option 3 give
		// "42-3".
		DailyTracker.trackEventWithValue("Poll", "Poll", contentID+"-"+pollOption);

		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>(2);
		params.add(new BasicNameValuePair("contentID", String.valueOf(contentID)));
		params.add(new BasicNameValuePair("optionId", String.valueOf(pollOption)));
		// The VOTE type rides in the tag so onSuccess can route the response to onVoted.
		sendRequest(R.string.api_poll_vote, params, new Pair<PollRequestType, Object>(PollRequestType.VOTE, requestTag));
	}

	@Override
	protected final void onSuccess(JSONObject response, Object requestTag) {
		PollRequestType source = null;
		// A tag that is not a Pair leaves source null, which a successful response reports as an
		// unrecognized source.
		if (requestTag instanceof Pair) {
			Pair<PollRequestType, ?> taggedRequest = (Pair<PollRequestType, ?>) requestTag;
			source = taggedRequest.first;
		}

		try {
			if (response.optInt("success") == 1) {
				JSONObject data = response.optJSONObject("data");
				if (data == null) {
					onError("Data is empty", requestTag);
					return;
				}
				if (PollRequestType.DETAILS == source) {
					// getJSONArray throws when pollOptions is missing, which ends in onError
					// through the catch below.
					JSONArray pollOptions = data.getJSONArray("pollOptions");
					int pollOptionsCount = pollOptions.length();
					PollOption[] options = new PollOption[pollOptionsCount];
					for (int i = 0; i < pollOptionsCount; i++) {
						JSONObject pollOption = pollOptions.getJSONObject(i);
						options[i] = new PollOption(pollOption);
					}
				} else if (PollRequestType.VOTE == source) {
					callback.onVoted();
				} else if (PollRequestType.LIVE == source) {
					CatalogContent.parseVariantDetails(data);
				} else {
					onError("Unrecognized source", requestTag);
				}
			} else {
				// Only the first error message is shown; without a "text" field the generic
				// message is used.
				JSONArray errors = response.has("messages") ? response.getJSONArray("messages") : null;
				if (errors != null && errors.length() > 0) {
					JSONObject firstError = errors.getJSONObject(0);
					String message = firstError.has("text") ? firstError.getString("text") : "Poll Request Error";
					onError(message, requestTag);
				} else {
					onError("Poll Request Error", requestTag);
				}
			}
		} catch (JSONException je) {
			onError(je.getMessage(), requestTag);
		}
	}

	@Override
	protected final void onError(String message, Object requestTag) {
		if (requestTag instanceof Pair) {
			Pair<?, ?> taggedRequest = (Pair<?, ?>) requestTag;
			// Strips the request type so the callback receives the tag its caller passed to
			// votePoll.
			requestTag = taggedRequest.second;
		}

		callback.onError(message, requestTag);
	}

	@UiThread
	public static void updateContent(Poll content) {
		MemberInfo loginInfo = CatalogPrefs.getUser(BaseApplication.getAppContext());
		// Poll state is recorded only with a logged-in user; listeners are told either way.
		if (loginInfo != null) {
			contentId = content.id;
			voteStatus = content.voteStatus;
			memberEmail = loginInfo.email;
		}

		if (pollListeners != null) {
			for (PollUpdateListener listener : pollListeners) {
				listener.onContentUpdated(content);
			}
		}
	}

}
