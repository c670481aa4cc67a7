package com.sellalia.smosh.media.video;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The app's video view: the common player view that also carries the store link of the song a
 * music video plays (set by the app's VideoDetailFragment from the content's store tags; null
 * when there is none).
 */
public class VideoView extends com.sellalia.common.media.video.VideoView {

	protected String musicStoreUrl;

	public VideoView(Context context) {
		super(context);
	}

	public VideoView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public VideoView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setMusicStoreUrl(String url) {
		musicStoreUrl = url;
	}
}
