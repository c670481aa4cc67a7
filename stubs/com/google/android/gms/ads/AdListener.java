/*
 * Stand-in for Google Play services Ads' com.google.android.gms.ads.AdListener (no ad service here).
 */
package com.google.android.gms.ads;

public abstract class AdListener
{
	public void onAdLoaded()
	{
	}

	public void onAdFailedToLoad(int errorCode)
	{
	}

	public void onAdOpened()
	{
	}

	public void onAdClosed()
	{
	}

	public void onAdLeftApplication()
	{
	}
}
