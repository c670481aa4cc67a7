/*
 * Fetches the detail of one video or audio item from the site API and gives the parsed Content to
 * the request's listener. requestDetail sends a JSON body {"id": ...} to the path of the request
 * type through ApiClient.sendRequest, passing the DetailRequest along as request data. ApiClient
 * then calls onSuccess or onError with that data. A response counts as successful only when
 * "success" is 1. Every failure path ends in notifyError, which calls the listener's onError with
 * a code, or logs when there is no listener.
 */
package com.sellalia.common.network.feed;

import com.sellalia.common.R;
import com.sellalia.common.network.ApiClient;
import com.sellalia.common.network.content.Content;
import com.sellalia.common.network.content.ContentManager;
import com.sellalia.common.util.AppUtils;
import com.sellalia.common.util.DebugLog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class DetailApiClient extends ApiClient
{
	public enum ContentType2
	{
		/**
		 * Each path string is read from resources once, when the enum class is initialized.
		 */
		VIDEO_DETAIL(R.string.api_video_detail), AUDIO_DETAIL(R.string.api_audio_detail);

		public final String apiPath;

		private ContentType2(int pathResId)
		{
			apiPath = AppUtils.getString(pathResId);
		}
	}

	public interface DetailListener
	{
		void onDetailLoaded(Content content);

		void onError(int responseCode);
	}

	public final void requestDetail(DetailRequest request)
	{
		try
		{
			JSONObject params = new JSONObject();
			params.put("id", request.id);
			sendRequest(ContentManager.buildSiteUriWithOptions(request.type.apiPath, null, true).build().toString(), params, request);
		}
		catch (JSONException e)
		{
			// The request data passed here is null, so this failure is only logged and the
			// request's listener is not told.
			notifyError("Error: " + e.getMessage(), 0, null);
		}
	}

	@Override
	protected final void onSuccess(JSONObject jsonData, Object requestData)
	{
		try
		{
			if(DebugLog.debugEnabled)
			{
				DebugLog.logDebug(logTag, "onSuccess: " + jsonData);
			}

			// A missing "success" key throws a JSONException, which the outer catch turns into
			// onError(0).
			JSONObject dataObject = jsonData.getInt("success") == 1 ? jsonData.getJSONObject("data") : null;
			if(dataObject != null)
			{
				final DetailRequest request = (DetailRequest) requestData;
				if(request.listener != null)
				{
					// Both existing types pass this check.
					if((request.type == ContentType2.VIDEO_DETAIL) || (request.type == ContentType2.AUDIO_DETAIL))
					{
						try
						{
							Content detail = new Content(dataObject);
							if(detail.subType == Content.VideoSubType.MOVIE)
							{
								// movies report no view count here
								detail.viewCount = 0;
							}
							request.listener.onDetailLoaded(detail);
						}
						catch (JSONException e)
						{
							// A parse failure is logged and reported to the listener as an
							// error.
							DebugLog.logWarn(logTag, "Issue parsing response data: ");
							request.listener.onError(0);
						}
					}
				}
				else
				{
					DebugLog.log(logTag, "No listener for " + request.type.apiPath + " (" + request.id + ")");
				}
			}
			else
			{
				JSONArray messages = jsonData.getJSONArray("messages");
				// The code of the first message is used, or 0 when there are no messages or no
				// code; {"success":0,"messages":[{"code":404}]} gives onError(404).
				int errorCode = messages.length() > 0 ? messages.getJSONObject(0).optInt("code") : 0;
				notifyError(null, errorCode, requestData);
			}
		}
		catch (Exception ex)
		{
			// This also catches exceptions thrown by the listener's onDetailLoaded, so a listener
			// can get onError after onDetailLoaded.
			notifyError(ex.getMessage(), 0, requestData);
		}
	}

	/**
	 * statusCode here carries the API's error code, or 0 when none is known.
	 */
	private void notifyError(String errorMessage, int statusCode, Object requestData)
	{
		// requestData must be a DetailRequest or null, or this cast throws.
		final DetailRequest detailRequest = (DetailRequest) requestData;
		if(detailRequest != null)
		{
			if(detailRequest.listener != null)
			{
				detailRequest.listener.onError(statusCode);
			}
			else
			{
				DebugLog.log(logTag, "No listener for " + detailRequest.type.apiPath + " (" + detailRequest.id + "), Error: " + errorMessage);
			}
		}
		else
		{
			DebugLog.log(logTag, "Request data empty. Error: " + errorMessage + "(" + statusCode + ")");
		}
	}

	@Override
	protected final void onError(String errorMessage, Object requestData)
	{
		notifyError(errorMessage, 0, requestData);
	}

	/**
	 * Built by the caller and handed to requestDetail.
	 */
	public static final class DetailRequest
	{
		public final ContentType2 type;
		public final int id;
		/**
		 * Always 10; requestDetail does not send it.
		 */
		public final int limit;
		public final DetailListener listener;

		public DetailRequest(ContentType2 apiType, int contentId, DetailListener detailListener)
		{
			type = apiType;
			id = contentId;
			limit = 10;
			listener = detailListener;
		}
	}
}
