/*
 * Stand-in for Google Play services Ads' com.google.android.gms.ads.AdRequest (its error codes only).
 */
package com.google.android.gms.ads;

public final class AdRequest
{
	public static final int ERROR_CODE_NO_FILL = 3;

	private AdRequest()
	{
	}
}
