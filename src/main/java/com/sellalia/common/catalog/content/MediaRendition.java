/*
 * Parses one media rendition from JSON, keeping bit rate, size and uri only when the purpose is
 * empty or "play" and both width and height are positive; otherwise every field keeps its zero or
 * null default.
 */
package com.sellalia.common.catalog.content;

import android.text.TextUtils;

import com.sellalia.common.util.JsonUtils;

import org.json.JSONObject;

public final class MediaRendition {

	public int bitRate;
	public int width, height;
	public String uri;
	
	public MediaRendition(JSONObject object)
	{
		if (object != null) {
			String s = object.optString("mediaPurpose");
			if (TextUtils.isEmpty(s) || s.contentEquals("play")) {
				int w = object.optInt("width");
				int h = object.optInt("height");
				if (h > 0 && w > 0) {
					bitRate = object.optInt("bitRate");
					width = w;
					height = h;
					uri = JsonUtils.trimOrDefault(object.optString("uri"), null);
				}
			}
		}
	}
	
}
