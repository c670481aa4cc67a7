/*
 * Stand-in for Google Play services Cast's com.google.android.gms.cast.CastMediaControlIntent (media
 * route categories for Cast receiver applications).
 */
package com.google.android.gms.cast;

public final class CastMediaControlIntent
{
	public static final String DEFAULT_MEDIA_RECEIVER_APPLICATION_ID = "CC1AD845";

	private static final String CATEGORY_CAST = "com.google.android.gms.cast.CATEGORY_CAST";

	private CastMediaControlIntent()
	{
	}

	public static String categoryForCast(String applicationId)
	{
		if(applicationId == null)
		{
			throw new IllegalArgumentException("applicationId cannot be null");
		}
		return CATEGORY_CAST + "/" + applicationId;
	}
}
