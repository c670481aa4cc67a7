/*
 * Builds stats-pixel GET URLs for content views, sessions, logins and subscription events, and
 * fires each one on its own background thread. Callers fill a StatsPixelParams through the fluent
 * StatsPixelBuilder and call send(). StatsPixel.send() then notifies the static StatsListener for
 * valid views, reads the remaining membership time as the "u" value, picks a URL layout by
 * StatsType and starts the request thread. A shared ViewState links resume position to retries: a
 * successful request that carries a user value increments retryCount while resuming, and once
 * retryCount reaches maxRetries the builder zeroes resumePosition before sending.
 */
package com.sellalia.common.analytics;

import android.content.Context;

import com.sellalia.common.BaseApplication;
import com.sellalia.common.R;
import com.sellalia.common.network.MembershipManager;
import com.sellalia.common.network.content.Content;
import com.sellalia.common.network.content.ContentManager;
import com.sellalia.common.util.AppUtils;
import com.sellalia.common.util.DebugLog;

import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Sends Stats Pixel requests on background thread.
 */
public class StatsPixel {

	static final Class<?> logTag = StatsPixel.class;
	/**
	 * One listener for the process; setListener() can replace it but never clears it.
	 */
	static StatsListener listener;

	/**
	 * Receives callbacks around Stats Pixel requests
	 */
	public interface StatsListener {

		/**
		 * Called before the pixel URL is built for a valid view
		 */
		long submitRequest(Content content, int siteId, Integer captionCount, Integer position);

		/**
		 * Called after a successful request that carried a non-zero user value
		 * @param resultValue value returned by submitRequest()
		 * @param userId value sent as the "u" parameter
		 */
		void onResult(long resultValue, long userId);

	}

	/**
	 * Sets the listener; null is ignored.
	 */
	public static void setListener(StatsListener statsListener) {
		if (statsListener != null) listener = statsListener;
	}

	/**
	 * Returns the retry delay for the given play time
	 */
	public static long retryDelay(long playTime) {
	 	// Up to 300000 ms of play gives 5000, up to 1800000 gives 15000, and anything longer gives
	 	// 30000; for example, 600000 gives 15000.
	 	return playTime <= 300000L ? 5000L : playTime <= 1800000L ? 15000L : 30000L;
	}
	
	/**
	 * Picks the URL layout in send(); the five content types share one layout.
	 */
	public enum StatsType {
		VIDEO, AUDIO, ARTICLE, PLAYLIST, GALLERY, SESSION, SUBSCRIPTION, SUBSCRIPTION_FUNNEL, LOGIN
	}

	public static final class StatsPixelBuilder {

		/**
		 * Public and mutable, so callers can also set fields such as viewState or sessionId
		 * directly before send().
		 */
		public StatsPixelParams params;

		public StatsPixelBuilder() {
			params = new StatsPixelParams();
		}

		public final StatsPixelBuilder setValid(boolean valid) {
			params.valid = valid;
			return this;
		}
		public final StatsPixelBuilder setSiteId(int siteId) {
			params.siteId = siteId;
			return this;
		}
		public final StatsPixelBuilder setContentId(int contentId) {
			params.contentId = contentId;
			return this;
		}
		/**
		 * With this set, send() drops the pixel when contentId is 0 or less.
		 */
		public final StatsPixelBuilder requireContent() {
			params.requireContent = true;
			return this;
		}
		public final StatsPixelBuilder setRecordCount(int recordCount) {
			params.recordCount = recordCount;
			return this;
		}
		/**
		 * When valid is set, requestType and requestId are required, or send() throws
		 * NullPointerException; they become the listener Content's type and title.
		 */
		public final StatsPixelBuilder setRequestType(Content.ContentType2 requestType) {
			params.requestType = requestType;
			return this;
		}
		public final StatsPixelBuilder setRequestId(String requestId) {
			params.requestId = requestId;
			return this;
		}
		public final StatsPixelBuilder setCaptionCount(Integer captionCount) {
			params.captionCount = captionCount;
			return this;
		}
		public final StatsPixelBuilder setPosition(Integer position) {
			params.position = position;
			return this;
		}
		/**
		 * Adds "&v=" with the device id and "&se=" with the session key to every layout except the
		 * subscription funnel.
		 */
		public final StatsPixelBuilder includeDeviceInfo() {
			params.includeDeviceInfo = true;
			return this;
		}

		/** The app's own fields (its type) always go out; this adds the device and session ones. */
		public final StatsPixelBuilder includeAppInfo() {
			return includeDeviceInfo();
		}
		public final StatsPixelBuilder setLivestream(boolean livestream) {
			params.livestream = livestream;
			return this;
		}
		public final StatsPixelBuilder setType(StatsType type) {
			params.type = type;
			return this;
		}

		/**
		 * Makes send() read the membership remaining time even for a pixel that is not valid.
		 */
		public final StatsPixelBuilder forceSend() {
			params.forceSend = true;
			return this;
		}

		/**
		 * Marks the pixel as an impression; content pixels then carry "&imp=1".
		 */
		public final StatsPixelBuilder impression() {
			params.impression = true;
			return this;
		}

		/**
		 * Marks the pixel as sent for a parent (a gallery) on behalf of the child given with
		 * childId; content pixels then carry "&parent=1".
		 */
		public final StatsPixelBuilder parent(boolean parent) {
			params.parent = parent;
			return this;
		}

		/**
		 * The content id of the child shown inside the parent; null leaves "&child=" out.
		 */
		public final StatsPixelBuilder childId(Integer childId) {
			params.childId = childId;
			return this;
		}

		/**
		 * Returns this builder; the params are sent by send().
		 */
		public final StatsPixelBuilder build() {
			return this;
		}

		public final void send() {
			ViewState viewState = params.viewState;
			if (viewState != null) {
				synchronized (viewState) {
					// Once retries are used up, the reported resume position drops to 0; it locks
					// the same ViewState that the request thread locks.
					if (viewState.retryCount >= viewState.maxRetries) viewState.resumePosition = 0;
				}
			}
			StatsPixel.send(params);
		}
	}

	public static final class StatsPixelParams {
		public ViewState viewState;

        public String sessionId;
        public String adnxsUid;
        public String eventName;
		/**
		 * Flags default to false and numbers to 0; null captionCount and position reach the
		 * listener as 0 and -1.
		 */
		boolean includeDeviceInfo, livestream, valid, forceSend, requireContent, impression, parent;
		Integer childId = null;
		/**
		 * Filled in by send(), not by the builder.
		 */
		long resultValue, userId;
		int contentId, siteId, recordCount;
		Content.ContentType2 requestType;
		/**
		 * Package-private with no builder setter, so only code in this package can set these.
		 */
		String requestId, utm, eventValue, funnelAddition;
		int funnelStep;
		StatsType type;
		Integer captionCount = null, position = null;

		private StatsPixelParams() {
		}
	}

	/**
	 * Shared by the pixels of one view; its fields are changed only while holding the instance's
	 * lock, both in the builder and on the request thread.
	 */
	public static final class ViewState {
		public int resumePosition;
		/**
		 * With 1, one successful resume pixel sets retryCount to 1, and the next send() sees 1 >=
		 * 1 and reports resume=0.
		 */
		public final int maxRetries = 1;
		public int retryCount;
	}

	static void send(final StatsPixelParams params) {

		Content requestContent = null;
		if (params.valid) {
			// Valid pixels must name their content type and id for the listener.
			if (params.requestType == null || params.requestId == null) {
				throw new NullPointerException();
			}
			requestContent = new Content();
			requestContent.id = params.contentId;
			requestContent.type = params.requestType;
			requestContent.title = params.requestId;
		}
		// Runs on the caller's thread, only for valid pixels, and only when a listener is set.
		final long resultValue = params.valid && listener != null && requestContent != null ? listener.submitRequest(requestContent, params.siteId, params.captionCount != null ? params.captionCount : Integer.valueOf(0), params.position != null ? params.position : Integer.valueOf(-1)) : 0L;
		// Read only for valid or forced pixels; otherwise the user value is 0.
		final long userId = (params.valid || params.forceSend) ? MembershipManager.getRemainingTime() : 0;
		params.resultValue = resultValue;
		params.userId = userId;
		final ViewState viewState = params.viewState;
		final int contentId = params.contentId;
		final boolean requireContent = params.requireContent;
		int siteId = params.siteId;
		final int recordCount = params.recordCount;
		Integer captionCount = params.captionCount;
		Integer position = params.position;
		final boolean isValid = params.valid;
		final long memberId = params.userId;
		final String adnxsUid = params.adnxsUid;
		boolean livestream = params.livestream;
		final StatsType type = params.type;
		final boolean impression = params.impression;
		final boolean parent = params.parent;
		final Integer childId = params.childId;
		String utm = params.utm;
		String eventName = params.eventName;
		String eventValue = params.eventValue;
		String funnelAddition = params.funnelAddition;
		int funnelStep = params.funnelStep;

		// Missing content blocks the pixel only when requireContent was set; otherwise a contentId
		// of 0 or less goes out as "c=".
		if (contentId <= 0 && requireContent) {
			DebugLog.log(logTag, "Stats Pixel not sent. Missing or invalid content ID: "+ contentId);
			return;
		}
		if (siteId <= 0) {
			DebugLog.log(logTag, "Stats pixel not sent. Missing site ID for content ID: " + contentId);
			// A missing site id is logged and replaced with ContentManager's site number instead
			// of dropping the pixel.
			siteId = ContentManager.getSiteIdNumber();
		}
		final Context context = BaseApplication.getAppContext();
		final String appType = context.getString(R.string.view_tracking_app_type);
		String tempDeviceInfo = null;
		if (params.includeDeviceInfo) {
			 tempDeviceInfo = "&v="+AppUtils.getDeviceId(context)+"&se="+AppUtils.getSessionKey();
		}
		final String deviceInfo = tempDeviceInfo;

		StringBuilder url;

		switch (type) {
			// Parameters follow the resource string directly, starting with "id=", so the string
			// must already end with the query separator.
			case SESSION:
				//First Part of the URL
				url = new StringBuilder(AppUtils.getString(R.string.api_session_stats_pixel));

				//This is the ID for the pixel
				url.append("id=" + params.sessionId);

				if (!AppUtils.isEmptyOrNull(adnxsUid)) {
					url.append("&adnxs_uid=" + adnxsUid);
				}

				//add device info
				if (!AppUtils.isEmptyOrNull(deviceInfo)) {
					url.append(deviceInfo);
				}

				//Add the membership ID
				if (memberId > 0) {
					url.append("&u=" + memberId);
				}

				//add the last piece of information.
				url.append("&t=" + appType);
				url.append("&s=" + siteId);

				break;

			case ARTICLE:
			case GALLERY:
			case VIDEO:
			case AUDIO:
			case PLAYLIST:
					url = new StringBuilder(AppUtils.getString(R.string.api_stats_pixel));

					//This is the ID for the pixel
					int enc = (int) (Math.random() * (double) Integer.MAX_VALUE);
					url.append("t="+appType+"&enc="+enc+"&c="+contentId);

					url.append("&s="+siteId);

					//This is the secondary ID.
					url.append("&resume=");
					// Without a ViewState the resume value is 0.
					if(viewState != null){
						url.append(viewState.resumePosition);
					}else{
						url.append(0);
					}

					if(!AppUtils.isEmptyOrNull(deviceInfo)) url.append(deviceInfo);

					if(livestream) url.append("&livestream=1");

					// recordCount and captionCount are sent only when positive, and position only
					// when it is 0 or more.
					if(recordCount > 0) url.append("&rc="+recordCount);

					if(captionCount != null && captionCount.intValue() > 0) url.append("&cc="+captionCount);

					if(position != null && position.intValue() >= 0) url.append("&pos="+position);

					if(isValid) {
						// The "vw" event marks valid views.
						url.append("&event=vw");
					}

					if(impression) url.append("&imp=1");

					if(parent) url.append("&parent=1");

					if(childId != null) url.append("&child="+childId);

					// Here any non-zero user value is sent, while the session layout requires a
					// positive one.
					if(memberId != 0) {
						url.append("&u=" + memberId);
					}

					break;

			case SUBSCRIPTION:
				url = new StringBuilder(AppUtils.getString(R.string.api_subscription_stats_pixel));
				url.append("utm=" + utm);
				url.append("&t=" + appType);
				url.append("&s=" + siteId);
				if (!AppUtils.isEmptyOrNull(deviceInfo)) url.append(deviceInfo);
				// eventName and eventValue are added only when non-empty.
				if (!AppUtils.isEmptyOrNull(eventName)) url.append("&e=" + eventName);
				if (!AppUtils.isEmptyOrNull(eventValue)) url.append("&ev=" + eventValue);
				break;

			case LOGIN:
				url = new StringBuilder(AppUtils.getString(R.string.api_stats_pixel));
				url.append("t="+appType);
				url.append("&s="+siteId);
				if (!AppUtils.isEmptyOrNull(deviceInfo)) url.append(deviceInfo);
				if (!AppUtils.isEmptyOrNull(eventName)) url.append("&event="+eventName);
				// The login layout always sends "u", including 0.
				url.append("&u="+memberId);
				break;

			case SUBSCRIPTION_FUNNEL:
				url = new StringBuilder(AppUtils.getString(R.string.api_subscription_funnel_stats_pixel));
				// The funnel layout carries only the addition and the step, with no site id, app
				// type or device info.
				url.append("add="+funnelAddition);
				url.append("&t="+funnelStep);
				break;
			default:
				url = null;
				break;

		}

		// send request and listen for result
		final String urlString = url.toString();
		DebugLog.logDebug(logTag, "Stats Pixel URL: "+urlString);
		// Each pixel gets its own thread, and send() returns as soon as the thread starts, so the
		// result and any failure are only logged.
		Thread thread = new Thread(new Runnable() {
			public void run() {
				HttpURLConnection connection = null;
				try {
					URL url = new URL(urlString);
					connection = (HttpURLConnection)url.openConnection();
					if (connection == null) {
						DebugLog.logInfo(logTag, "openConnection() - Failed to make an http connection");
					}
					else if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
						DebugLog.logTrace(logTag, "Stats Pixel request was successful: " + urlString);
						// The listener callback and the retry count apply only when a user value
						// was sent.
						if (memberId != 0) {
							if (listener != null) listener.onResult(resultValue, memberId);
							// note: viewState may be null
							if (viewState != null) {
								synchronized (viewState) {
									// Only resuming views count retries, which the builder's check
									// in send() then uses.
									if (viewState.resumePosition > 0) viewState.retryCount++;
								}
							}
						}
					}
					else {
						DebugLog.logInfo(logTag, "Stats Pixel request failed: " + connection.getResponseCode());
					}
				} catch (Exception e) {
					DebugLog.logException(logTag, "request error for: "+urlString, e);
				} finally {
					// Disconnects on every outcome, including exceptions.
					if (connection != null) connection.disconnect();
				}
			}
		}, "RecalledStatsPixelThread");
		thread.start();
	}

}
