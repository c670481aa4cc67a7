/*
 * Stand-in for ExoPlayer v1's com.google.android.exoplayer.DefaultLoadControl (buffering policy over
 * an allocator); nothing is buffered here.
 */
package com.google.android.exoplayer;

import com.google.android.exoplayer.upstream.DefaultAllocator;

public final class DefaultLoadControl
{
	final DefaultAllocator allocator;

	public DefaultLoadControl(DefaultAllocator allocator)
	{
		this.allocator = allocator;
	}
}
