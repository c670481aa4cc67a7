/*
 * Stand-in for ExoPlayer v1's com.google.android.exoplayer.chunk.Format (a media format; only the
 * type is used, in listener signatures).
 */
package com.google.android.exoplayer.chunk;

public class Format
{
	public final String id;
	public final String mimeType;

	public Format(String id, String mimeType)
	{
		this.id = id;
		this.mimeType = mimeType;
	}
}
