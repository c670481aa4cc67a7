/*
 * Stand-in for Google Play services Cast's com.google.android.gms.cast.MediaInfo (what is loaded on
 * a receiver).
 */
package com.google.android.gms.cast;

import org.json.JSONObject;

public final class MediaInfo
{
	private final MediaMetadata metadata;
	private final JSONObject customData;

	MediaInfo(MediaMetadata metadata, JSONObject customData)
	{
		this.metadata = metadata;
		this.customData = customData;
	}

	public MediaMetadata getMetadata()
	{
		return metadata;
	}

	public JSONObject getCustomData()
	{
		return customData;
	}
}
