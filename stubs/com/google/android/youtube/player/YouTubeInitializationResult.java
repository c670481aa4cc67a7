/*
 * Stand-in for the YouTube Android Player API's
 * com.google.android.youtube.player.YouTubeInitializationResult (why the YouTube player service
 * can't be used).
 */
package com.google.android.youtube.player;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

public enum YouTubeInitializationResult
{
	SUCCESS,
	SERVICE_MISSING,
	SERVICE_VERSION_UPDATE_REQUIRED,
	SERVICE_DISABLED,
	CLIENT_LIBRARY_UPDATE_REQUIRED;

	public boolean isUserRecoverableError()
	{
		return this == SERVICE_MISSING || this == SERVICE_VERSION_UPDATE_REQUIRED || this == SERVICE_DISABLED;
	}

	/** A dialog telling the user to get or enable the YouTube app (opens its store page). */
	public Dialog getErrorDialog(final Activity activity, final int requestCode)
	{
		final boolean disabled = this == SERVICE_DISABLED;
		return new AlertDialog.Builder(activity)
				.setMessage(disabled ? "Enable the YouTube app to play this video." : "Get the YouTube app to play this video.")
				.setPositiveButton(disabled ? "Enable YouTube" : "Get YouTube", new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						Intent intent = disabled
								? new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
										Uri.fromParts("package", YouTubeApiServiceUtil.YOUTUBE_PACKAGE, null))
								: new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + YouTubeApiServiceUtil.YOUTUBE_PACKAGE));
						try
						{
							activity.startActivityForResult(intent, requestCode);
						}
						catch(RuntimeException e)
						{
							// no store or settings app to take the intent
						}
					}
				})
				.setNegativeButton(android.R.string.cancel, null)
				.create();
	}
}
