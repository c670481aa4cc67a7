/*
 * Stand-in for the old Facebook SDK's com.facebook.android.Facebook (sign-in with Facebook). There
 * is no Facebook service here, so nobody is ever signed in: authorize() reports a dialog error on
 * the main looper. A token restored by the app is kept and checked for expiry as the real class does.
 */
package com.facebook.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;

public class Facebook
{
	private final String appId;
	private String accessToken;
	private long accessExpires;

	public Facebook(String appId)
	{
		this.appId = appId;
	}

	public boolean isSessionValid()
	{
		return accessToken != null && (accessExpires == 0 || System.currentTimeMillis() < accessExpires);
	}

	public void setAccessToken(String token)
	{
		this.accessToken = token;
	}

	public void setAccessExpires(long time)
	{
		this.accessExpires = time;
	}

	public String getAccessToken()
	{
		return accessToken;
	}

	public long getAccessExpires()
	{
		return accessExpires;
	}

	public void authorize(Activity activity, String[] permissions, final DialogListener listener)
	{
		new Handler(Looper.getMainLooper()).post(new Runnable()
		{
			@Override
			public void run()
			{
				listener.onError(new DialogError("Facebook sign-in is not available"));
			}
		});
	}

	public void authorizeCallback(int requestCode, int resultCode, Intent data)
	{
	}

	public String logout(Context context) throws IOException
	{
		setAccessToken(null);
		setAccessExpires(0);
		return "true";
	}

	public static interface DialogListener
	{
		public void onComplete(Bundle values);

		public void onFacebookError(FacebookError e);

		public void onError(DialogError e);

		public void onCancel();
	}
}
