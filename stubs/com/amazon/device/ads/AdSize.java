/*
 * Stand-in for the Amazon Mobile Ads SDK's com.amazon.device.ads.AdSize (the two sizes the app uses).
 */
package com.amazon.device.ads;

public final class AdSize
{
	public static final AdSize SIZE_300x250 = new AdSize(300, 250);
	public static final AdSize SIZE_320x50 = new AdSize(320, 50);

	final int width;
	final int height;

	private AdSize(int width, int height)
	{
		this.width = width;
		this.height = height;
	}
}
