/*
 * Stand-in for the YouTube Android Player API's
 * com.google.android.youtube.player.YouTubePlayerSupportFragment. The player service (the YouTube
 * app) is never available here, so initialize() reports onInitializationFailure on the main
 * looper with YouTubeApiServiceUtil's answer.
 */
package com.google.android.youtube.player;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;

public class YouTubePlayerSupportFragment extends Fragment implements YouTubePlayer.Provider
{
	public static YouTubePlayerSupportFragment newInstance()
	{
		return new YouTubePlayerSupportFragment();
	}

	@Override
	public void initialize(String developerKey, final YouTubePlayer.OnInitializedListener listener)
	{
		final Context context = getActivity();
		new Handler(Looper.getMainLooper()).post(new Runnable()
		{
			@Override
			public void run()
			{
				YouTubeInitializationResult result = context != null
						? YouTubeApiServiceUtil.isYouTubeApiServiceAvailable(context)
						: YouTubeInitializationResult.SERVICE_MISSING;
				listener.onInitializationFailure(YouTubePlayerSupportFragment.this, result);
			}
		});
	}
}
