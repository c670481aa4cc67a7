/*
 * Stand-in for Google Play services Cast's com.google.android.gms.cast.RemoteMediaPlayer (the media
 * channel to a Cast receiver). No Cast device is ever found here: there is no media status or info,
 * and every request completes with STATUS_FAILED.
 */
package com.google.android.gms.cast;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.PendingResults;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

public class RemoteMediaPlayer implements Cast.MessageReceivedCallback
{
	private static final String NAMESPACE = "urn:x-cast:com.google.cast.media";

	public static final int STATUS_FAILED = 2100;

	/**
	 * Stored but never called here, since no status or metadata message ever arrives.
	 */
	private OnStatusUpdatedListener statusListener;
	private OnMetadataUpdatedListener metadataListener;

	public RemoteMediaPlayer()
	{
	}

	public void setOnStatusUpdatedListener(OnStatusUpdatedListener listener)
	{
		this.statusListener = listener;
	}

	public void setOnMetadataUpdatedListener(OnMetadataUpdatedListener listener)
	{
		this.metadataListener = listener;
	}

	public PendingResult<MediaChannelResult> load(GoogleApiClient client, MediaInfo mediaInfo, boolean autoplay, long playPosition)
	{
		return failed();
	}

	public PendingResult<MediaChannelResult> play(GoogleApiClient client)
	{
		return failed();
	}

	public PendingResult<MediaChannelResult> pause(GoogleApiClient client)
	{
		return failed();
	}

	public PendingResult<MediaChannelResult> seek(GoogleApiClient client, long position, int resumeState)
	{
		return failed();
	}

	public PendingResult<MediaChannelResult> requestStatus(GoogleApiClient client)
	{
		return failed();
	}

	public String getNamespace()
	{
		return NAMESPACE;
	}

	/**
	 * Ignores every message, whereas the Cast SDK parses media status messages here and calls the
	 * listeners.
	 */
	@Override
	public void onMessageReceived(CastDevice castDevice, String namespace, String message)
	{
	}

	public MediaStatus getMediaStatus()
	{
		return null;
	}

	public MediaInfo getMediaInfo()
	{
		return null;
	}

	public long getStreamDuration()
	{
		return 0;
	}

	public long getApproximateStreamPosition()
	{
		return 0;
	}

	/**
	 * Each request gets an already completed result with STATUS_FAILED and nothing is sent, while
	 * the SDK's result completes only when the receiver answers.
	 */
	private static PendingResult<MediaChannelResult> failed()
	{
		final Status status = new Status(STATUS_FAILED);
		MediaChannelResult result = new MediaChannelResult()
		{
			@Override
			public Status getStatus()
			{
				return status;
			}
		};
		return PendingResults.immediatePendingResult(result);
	}

	public interface MediaChannelResult extends Result
	{
	}

	public interface OnStatusUpdatedListener
	{
		void onStatusUpdated();
	}

	public interface OnMetadataUpdatedListener
	{
		void onMetadataUpdated();
	}
}
