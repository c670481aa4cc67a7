/*
 * Stand-in for ExoPlayer v1's com.google.android.exoplayer.audio.AudioCapabilitiesReceiver, which
 * watches for HDMI audio plug changes. None happen here, so the listener is never called.
 */
package com.google.android.exoplayer.audio;

import android.content.Context;

public final class AudioCapabilitiesReceiver
{
	private final Context context;
	private final Listener listener;
	private boolean registered;

	public AudioCapabilitiesReceiver(Context context, Listener listener)
	{
		this.context = context;
		this.listener = listener;
	}

	public AudioCapabilities register()
	{
		registered = true;
		return new AudioCapabilities();
	}

	public void unregister()
	{
		registered = false;
	}

	public interface Listener
	{
		void onAudioCapabilitiesChanged(AudioCapabilities audioCapabilities);
	}
}
