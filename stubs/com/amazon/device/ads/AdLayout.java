/*
 * Stand-in for the Amazon Mobile Ads SDK's com.amazon.device.ads.AdLayout: a real, empty FrameLayout.
 * There is no Amazon ad service, so loadAd() starts no request and answers false.
 */
package com.amazon.device.ads;

import android.app.Activity;
import android.widget.FrameLayout;

public class AdLayout extends FrameLayout
{
	private final AdSize adSize;

	public AdLayout(Activity activity, AdSize adSize)
	{
		super(activity);
		this.adSize = adSize;
	}

	public boolean loadAd(AdTargetingOptions options)
	{
		return false;
	}
}
