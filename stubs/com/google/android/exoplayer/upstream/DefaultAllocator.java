/*
 * Stand-in for ExoPlayer v1's com.google.android.exoplayer.upstream.DefaultAllocator (buffer pool);
 * nothing is allocated here.
 */
package com.google.android.exoplayer.upstream;

public final class DefaultAllocator
{
	final int individualAllocationSize;

	public DefaultAllocator(int individualAllocationSize)
	{
		this.individualAllocationSize = individualAllocationSize;
	}
}
