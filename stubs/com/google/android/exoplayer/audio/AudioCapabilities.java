/*
 * Stand-in for ExoPlayer v1's com.google.android.exoplayer.audio.AudioCapabilities (which audio
 * encodings the output supports); only the type is used.
 */
package com.google.android.exoplayer.audio;

public final class AudioCapabilities
{
	AudioCapabilities()
	{
	}
}
