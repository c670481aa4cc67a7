/*
 * Stand-in for the Amazon Mobile Ads SDK's com.amazon.device.ads.AdTargetingOptions (no options used).
 */
package com.amazon.device.ads;

public class AdTargetingOptions
{
	public AdTargetingOptions()
	{
	}
}
