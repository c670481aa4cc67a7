package com.sellalia.common.media;

import android.util.SparseIntArray;

import com.sellalia.common.BaseApplication;
import com.sellalia.common.analytics.AnalyticsTracker;
import com.sellalia.common.network.MembershipManager;
import com.sellalia.common.network.content.Content;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps track of playback progress across instances of activities and players.
 */
public final class PlaybackTracker {
	/**
	 * Resume positions in seconds, keyed by content id, shared by every tracker for the life of
	 * the process.
	 */
	private static final SparseIntArray savedPositions = new SparseIntArray();

	public PlaybackSource source;
	public final ArrayList<ProgressListener> listeners = new ArrayList<ProgressListener>(3);
	public String analyticsCategory;
	public String analyticsLabel;
	private boolean completionReported;
	private int milestonesReached;

	public final void setSource(PlaybackSource source, boolean clearProgress) {
		this.source = source;
		if (clearProgress) {
			reset();
		}
	}

	/** Clears all playback progress data. */
	public static void clearSavedPositions() {
		// Positions are cleared only when ads are enabled.
		if (BaseApplication.isAdsEnabled()) {
			savedPositions.clear();
		}
	}
	
	/**
	 * Retrieves a saved position that should be resumed for the given source. 0 will be returned
	 * if there is no saved position or the source is not resumable.
	 */
	public static int getResumePosition(PlaybackSource source) {
		int pos = 0;
		
		if (canTrack(source)) {
			Content content = source.content;
			// A position saved in this process takes precedence over the content's watchPosition.
			int savedPos = (savedPositions.indexOfKey(content.id) >= 0) ? savedPositions.get(content.id) :
					content.watchPosition;
					boolean resumable = (savedPos > 0);
					// Resumes only content longer than 120, not streams, and only before 95% of
					// its length. With a length of 600, 300 resumes but 580 (0.967) starts from 0.
					resumable &= (content.runLength > 120);
					
					boolean isNotAtEnd = ((float) savedPos / content.runLength < 0.95);
					boolean isNotStreaming = (!content.alternateMediaUsed && !content.isStream);
					resumable &= (isNotAtEnd && isNotStreaming);

					if (resumable) {
						pos = savedPos;
					}
		}

		return pos;
	}

	/**
	 * Tracking requires ads enabled, a membership session, and a native or audio-only mode.
	 */
	private static boolean canTrack(PlaybackSource source) {
		boolean canTrack = BaseApplication.isAdsEnabled() && MembershipManager.hasSession();

		if (canTrack) {
			PlaybackSource.PlaybackMode playbackMode = source.playbackMode;
			canTrack = playbackMode == PlaybackSource.PlaybackMode.NATIVE_MULTI_RESOLUTION ||
					playbackMode == PlaybackSource.PlaybackMode.NATIVE_SINGLE_RESOLUTION ||
					playbackMode == PlaybackSource.PlaybackMode.AUDIO_ONLY;
		}

		return canTrack;
	}

	public final void reset() {
		completionReported = false;
		milestonesReached = 0;

		synchronized (listeners) {
			for (ProgressListener listener : listeners) {
				listener.accumulatedMs = 0;
			}
		}
	}

	public final void clearListeners() {
		synchronized (listeners) {
			listeners.clear();
		}
	}

	/**
	 * Notifies listeners of playback progress.
	 *
	 * @param playbackPosition Current playback time
	 * @param contentDuration Total duration of the content
	 * @param elapsedMilliseconds Milliseconds elapsed since the previous call
	 * @param seekOccurred If the playback position changed as a result of a seek operation
	 * @param source The source for the current position
	 */
	@SuppressWarnings("unchecked")
	public final void onProgress(long playbackPosition, long contentDuration, long elapsedMilliseconds, boolean seekOccurred, PlaybackSource source) {
		// Reports the 10% through 90% milestones, each once until reset. A jump reports every
		// milestone passed: at 35000 of 100000 it reports 10, 20 and 30. A zero duration reports
		// all nine on the first call.
		while ((milestonesReached < 9) && (10 * playbackPosition >= (milestonesReached + 1) * contentDuration)) {
			reportMilestone(++milestonesReached);
		}

		if (canTrack(source)) {
			savedPositions.put(source.getContentId(), (int) (playbackPosition / 1000));
		}

		// Iterates over a copy, so listeners can be added or removed from inside onInterval.
		List<ProgressListener> listeners;
		synchronized (this.listeners) {
			listeners = (List<ProgressListener>) this.listeners.clone();
		}
		if (!listeners.isEmpty()) {
			for (ProgressListener listener : listeners) {
				// A seek restarts each listener's interval and notifies it immediately.
				if (seekOccurred) {
					listener.accumulatedMs = 0;
					listener.onInterval(playbackPosition);
				} else {
					listener.accumulatedMs += elapsedMilliseconds;
					// A listener with intervalMs of 0 or less hears only seeks. The remainder
					// carries over, so timing doesn't drift, but each call fires at most once.
					if (listener.intervalMs > 0 && listener.accumulatedMs >= listener.intervalMs) {
						listener.accumulatedMs -= listener.intervalMs;
						listener.onInterval(playbackPosition);
					}
				}
			}
		}
	}

	/** Should be called when playback of the content is completed. */
	public final void markCompleted() {
		// Completion is reported at most once until reset.
		if (!completionReported) {
			completionReported = true;
			reportMilestone(10);
		}
	}

	private void reportMilestone(int milestone) {
		if (source != null) {
			// The action ends in the percentage, for example "_50" for milestone 5 and "_100" for
			// completion.
			String action = (source.content.subType != null ? source.content.subType.getLabel() : source.content.type.name) + '_' + (milestone * 100 / 10);
			AnalyticsTracker.trackEvent(analyticsCategory, action, analyticsLabel);
		}
	}

	public final void setAnalyticsInfo(String category, String label) {
		this.analyticsCategory = category;
		this.analyticsLabel = label;
	}

	public static abstract class ProgressListener {
		public long intervalMs = 1000L;
		long accumulatedMs;

		/**
		 * @param playbackPosition Playback position in milliseconds
		 */
		public abstract void onInterval(long playbackPosition);
	}
}
