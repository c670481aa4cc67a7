/*
 * Stand-in for ExoPlayer v1's com.google.android.exoplayer.chunk.FormatWrapper.
 */
package com.google.android.exoplayer.chunk;

public interface FormatWrapper
{
	Format getFormat();
}
