/*
 * Stand-in for Google Play services Cast's com.google.android.gms.cast.MediaInfo (what is loaded on
 * a receiver).
 */
package com.google.android.gms.cast;

import org.json.JSONObject;

public final class MediaInfo
{
	public static final int STREAM_TYPE_BUFFERED = 1;
	public static final int STREAM_TYPE_LIVE = 2;

	private final String contentId;
	private String contentType;
	private int streamType;
	private MediaMetadata metadata;
	private JSONObject customData;

	MediaInfo(String contentId)
	{
		this.contentId = contentId;
	}

	public MediaMetadata getMetadata()
	{
		return metadata;
	}

	public JSONObject getCustomData()
	{
		return customData;
	}

	public static class Builder
	{
		private final MediaInfo info;

		public Builder(String contentId)
		{
			info = new MediaInfo(contentId);
		}

		public Builder setContentType(String contentType)
		{
			info.contentType = contentType;
			return this;
		}

		public Builder setStreamType(int streamType)
		{
			info.streamType = streamType;
			return this;
		}

		public Builder setMetadata(MediaMetadata metadata)
		{
			info.metadata = metadata;
			return this;
		}

		public Builder setCustomData(JSONObject customData)
		{
			info.customData = customData;
			return this;
		}

		/**
		 * Unlike the Cast SDK, which throws IllegalArgumentException for an empty content type or
		 * a missing stream type, this build() does no check and returns the same object on every
		 * call.
		 */
		public MediaInfo build()
		{
			return info;
		}
	}
}
