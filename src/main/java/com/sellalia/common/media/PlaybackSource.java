/*
 * Turns a Content item into the URLs, ad breaks, embed provider and PlaybackMode that a player
 * needs. The constructor derives fields from the content and picks a mode. If the mode is still
 * DETAIL_NEEDED, it asks DetailApiClient for audio or video detail and registers itself as the
 * listener. Both listener methods end in finishFetch, which recomputes the mode under the object's
 * lock and fires any callback stored by getModeWhenReady or fetchDetails. Reading the mode through
 * getModeWhenReady shares that lock with the mode update in finishFetch.
 */
package com.sellalia.common.media;

import android.content.Context;
import android.text.TextUtils;

import com.sellalia.common.BaseApplication;
import com.sellalia.common.network.content.AdBreak;
import com.sellalia.common.network.content.Content;
import com.sellalia.common.network.content.VideoVersion;
import com.sellalia.common.network.feed.DetailApiClient;
import com.sellalia.common.network.MembershipManager;
import com.sellalia.common.media.video.WebVideoPlayer;
import com.sellalia.common.util.DebugLog;
import com.sellalia.common.util.AppUtils;
import com.sellalia.common.util.YouTubeHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Encapsulates the logic for resolving playback details (detail API, etc) and
 * choosing the playback mode and playback URL. Can return values immediately, if
 * available, or after fetching details.
 */
public class PlaybackSource implements DetailApiClient.DetailListener {
	public Content content;
	public Content.VideoSubType videoSubType;
	public List<AdBreak> adBreaks;
	public boolean useAdRules;
	public String thumbnailUrl;
	public String resolvedUrl;
	public String castUrl;
	public String streamUrl;
	public WebVideoPlayer.EmbedProvider embedType;
	public PlaybackMode playbackMode;
	private DetailCallback detailCallback;
	public boolean autoPlay;
	private final Content.Mappable mappable;
	
	/**
	 * The mode is chosen after loadContent because chooseMode reads resolvedUrl. When unresolved,
	 * a fetch starts at once with no callback, and a caller can attach one later through
	 * getModeWhenReady.
	 */
	public PlaybackSource(Content content, boolean autoPlay) {
		this.autoPlay = autoPlay;

		loadContent(content);
		this.playbackMode = chooseMode(content);
		this.mappable = content.mappable;

		if (!isResolved()) {
			fetchDetails(null, false);
		}
	}
	
	/**
	 * The callback is stored only while detail is still needed. For any other mode, including
	 * DETAIL_ERROR, nothing is stored and the caller acts on the returned mode.
	 */
	public final synchronized PlaybackMode getModeWhenReady(DetailCallback detailCallback) {
		if (playbackMode == PlaybackMode.DETAIL_NEEDED) {
			this.detailCallback = detailCallback;
		}

		return playbackMode;
	}
	
	public final int getContentId() {
		// PlaybackTracker saves resume positions under this id, so alternate media is tracked
		// under alternateId.
		return content.alternateMediaUsed ? content.alternateId : content.id;
	}

	/**
	 * Without forceFetch this does nothing unless the mode is DETAIL_NEEDED. It replaces any
	 * stored callback, even with null. The request always uses content.id, not getContentId.
	 */
	public final void fetchDetails(DetailCallback callback, boolean forceFetch) {
		if (forceFetch || playbackMode == PlaybackMode.DETAIL_NEEDED) {
			this.detailCallback = callback;
			if (content.type == Content.ContentType2.AUDIO) {
				new DetailApiClient().requestDetail(new DetailApiClient.DetailRequest(DetailApiClient.ContentType2.AUDIO_DETAIL, content.id, this));
			} else {
				new DetailApiClient().requestDetail(new DetailApiClient.DetailRequest(DetailApiClient.ContentType2.VIDEO_DETAIL, content.id, this));
			}
		}
	}
	
	private void loadContent(Content content) {
		this.content = content;

		String sourceUrl = content.getSourceUrl();

		streamUrl = content.isStream && !content.alternateMediaUsed ? content.playbackUrl : sourceUrl;

		// Priority is audioUri, then a stream's playbackUrl, then the source URL, then the
		// lowest-bitrate version. If no branch matches, a value from an earlier load is kept.
		if (!TextUtils.isEmpty(content.audioUri)) {
			resolvedUrl = content.audioUri;
		} else if (content.isStream && !TextUtils.isEmpty(content.playbackUrl)) {
			resolvedUrl = content.playbackUrl;
		} else if (!TextUtils.isEmpty(sourceUrl)) {
			resolvedUrl = sourceUrl;
		} else if (content.versions != null && content.versions.size() > 0) {
			// Find lowest quality version
			int lowestBitRate = Integer.MAX_VALUE;
			for (int j = 0; j < content.versions.size(); j++) {
				VideoVersion currentVersion = content.versions.valueAt(j);
				// For bitrates 800, 300 and 1200, the loop takes 800, then 300, and keeps 300. The
				// null test makes the first version win on the first load. On a reload, the
				// comparison against MAX_VALUE still picks the lowest version.
				if (resolvedUrl == null || (currentVersion.bitRate < lowestBitRate)) {
					resolvedUrl = currentVersion.uri;
					lowestBitRate = currentVersion.bitRate;
				}
			}
		}

		thumbnailUrl = content.getThumbnailUrl(BaseApplication.getAppContext(), true);

		if (content.subType instanceof Content.VideoSubType) {
			videoSubType = (Content.VideoSubType) content.subType;
		}
		
		// For src= and then href=, the first match, running up to whitespace or '>', is lowercased
		// and searched for each provider label. The label found at the smallest index across both
		// values wins, and ties keep the first one found. If no label is found, embedType stays
		// null.
		if (!AppUtils.isEmptyOrNull(content.embedCode)) {
			String html = content.embedCode;
			String[] attrs = {"src=", "href="};
			
			int bestIndex = -1;
			WebVideoPlayer.EmbedProvider bestProvider = null;
			
			// Find all providers for each attribute (like src=, href=, etc).
			for (String attr : attrs) {
				if (TextUtils.isEmpty(attr)) {
					continue;
				}
				
				// The (?i) flag ignores case in the attribute name, and lowercasing the value
				// makes the label search ignore case too.
				Matcher matcher = Pattern.compile("(?i)" + attr + "[^\\s>]*").matcher(html);
				if (matcher.find()) {
					String attrValue = html.substring(matcher.start(), matcher.end()).toLowerCase();
					
					for (WebVideoPlayer.EmbedProvider provider : WebVideoPlayer.EmbedProvider.values()) {
						int index = attrValue.indexOf(provider.label.toLowerCase());
						if (index >= 0 && (bestIndex < 0 || index < bestIndex)) {
							bestProvider = provider;
							bestIndex = index;
						}
					}
				}
			}
			
			embedType = bestProvider;
		}

		List<AdBreak> breaks = content.adBreaks;
		// If any break is an ad pod, adBreaks keeps only the ad-pod breaks; otherwise it holds
		// all breaks.
		if (breaks != null && !breaks.isEmpty()) {
			for (AdBreak adBreak : breaks) {
				if (adBreak.adPod) {
					useAdRules = true;
					break;
				}
			}

			// useAdRules is only ever set to true here, so a reload keeps it true. Without pods,
			// adBreaks is the content's own list rather than a filtered copy.
			if (useAdRules) {
				adBreaks = new ArrayList<AdBreak>();
				
				for (AdBreak adBreak : breaks) {
					if (adBreak.adPod) {
						this.adBreaks.add(adBreak);
					}
				}
			} else {
				adBreaks = breaks; 
			}
		} else if (videoSubType == Content.VideoSubType.MOVIE) {
			useAdRules = true;
		}
	}
	
	private PlaybackMode chooseMode(Content content) {
		PlaybackMode mode = null;

		// Media is inspected only once detail is merged, or for alternate media when the
		// membership level is not REGISTER. Inside, the order is audio, then YouTube, then
		// multiple versions, then a single URL, then embed code. No match yields DETAIL_NEEDED.
		if ((content.alternateMediaUsed && MembershipManager.getLevel() != MembershipManager.MembershipLevel.REGISTER) || content.merged) {
			if (content.type == Content.ContentType2.AUDIO && !TextUtils.isEmpty(resolvedUrl)) {
				mode = PlaybackMode.AUDIO_ONLY;
			} else if (YouTubeHelper.requiresYouTubePlayer(content)) {
				Context context = BaseApplication.getAppContext();
				// The native YouTube API is preferred, then the Play Services embed.
				// YOUTUBE_NOT_SUPPORTED still counts as a resolved mode.
				if (YouTubeHelper.isYouTubeApiAvailable(context)) {
					mode = PlaybackMode.YOUTUBE_NATIVE;
				} else if (YouTubeHelper.isPlayServicesAvailable(context)) {
					mode = PlaybackMode.YOUTUBE_EMBED;
				} else {
					mode = PlaybackMode.YOUTUBE_NOT_SUPPORTED;
				}
			} else if (content.versions != null && content.versions.size() > 0 && (!content.isStream || content.alternateMediaUsed)) {
				mode = PlaybackMode.NATIVE_MULTI_RESOLUTION;
			} else {
				String sourceUrl = content.getSourceUrl();
				// The "http" prefix test also accepts https URLs.
				if ((content.isStream && !TextUtils.isEmpty(content.playbackUrl)) || (sourceUrl != null && sourceUrl.startsWith("http"))) {
					mode = PlaybackMode.NATIVE_SINGLE_RESOLUTION;
				} else if (!AppUtils.isEmptyOrNull(content.embedCode)) {
					mode = PlaybackMode.NON_YOUTUBE_EMBED;
				}
			}
		} else {
			mode = PlaybackMode.DETAIL_NEEDED;
		}

		return mode != null ? mode : PlaybackMode.DETAIL_NEEDED;
	}
	
	public final boolean isLiveStream() {
		return !content.alternateMediaUsed && content.isStream;
	}
	
	public final boolean isUpcoming() {
		// This is true only for a stream without alternate media whose liveDate is later than the
		// server date.
		return !content.alternateMediaUsed && content.isStream && content.liveDate != null && content.liveDate.compareTo(AppUtils.getServerDate()) > 0;
	}

	@Override
	public final void onDetailLoaded(Content detailedContent) {
		// The detail is merged into the existing content object. loadContent then recomputes URLs,
		// embed type and ad breaks before finishFetch picks the mode.
		content.copyPlaybackFrom(detailedContent);
		loadContent(content);
		finishFetch();
	}

	@Override
	public final void onError(int errorCode) {
		DebugLog.logInfo(PlaybackSource.class, "Error retrieving content details: " + errorCode);
		// With merged set, chooseMode inspects the media it has. If that finds nothing,
		// finishFetch sets DETAIL_ERROR, and later non-forced fetchDetails calls do nothing.
		content.merged = true; // Prevent future fetch attempts
		finishFetch();
	}

	/**
	 * After a fetch, a waiting callback fires exactly once and is then cleared. If no playable
	 * mode was found, the mode becomes DETAIL_ERROR before onFailed. This also happens when no
	 * callback is waiting.
	 */
	private void finishFetch() {
		synchronized (this) {
			// After any fetch the mode is never DETAIL_NEEDED, because an unresolved result
			// becomes DETAIL_ERROR.
			playbackMode = chooseMode(content);
			if (!isResolved()) {
				playbackMode = PlaybackMode.DETAIL_ERROR;
			}
		}
		
		if (detailCallback != null) {
			if (isResolved()) {
				detailCallback.onReady();
			} else {
				playbackMode = PlaybackMode.DETAIL_ERROR;
				detailCallback.onFailed();
			}
			detailCallback = null;
		}
	}

	private boolean isResolved() {
		// YOUTUBE_NOT_SUPPORTED counts as resolved here, so it reaches onReady rather than
		// onFailed.
		return playbackMode != PlaybackMode.DETAIL_NEEDED && playbackMode != PlaybackMode.DETAIL_ERROR;
	}

	/**
	 * chooseMode picks one of the first seven from the content. DETAIL_NEEDED and DETAIL_ERROR
	 * mark a pending or failed detail fetch.
	 */
	public enum PlaybackMode {
		AUDIO_ONLY,
		NATIVE_MULTI_RESOLUTION,
		NATIVE_SINGLE_RESOLUTION,
		YOUTUBE_NATIVE,
		YOUTUBE_EMBED,
		YOUTUBE_NOT_SUPPORTED,
		NON_YOUTUBE_EMBED,
		DETAIL_NEEDED,
		DETAIL_ERROR
	}

	/**
	 * For each fetch that has a stored callback, exactly one of these is called.
	 */
	public interface DetailCallback {
		public void onReady();
		public void onFailed();
	}
}
