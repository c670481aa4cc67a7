/*
 * Stand-in for the Branch Metrics SDK's io.branch.referral.Branch (deep-link attribution). There is
 * no Branch server here, so no session ever comes from a Branch link: initSession finishes without
 * error and with no referring parameters, reported on the main looper.
 */
package io.branch.referral;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

public class Branch
{
	private static Branch instance;

	private JSONObject latestReferringParams = new JSONObject();

	private Branch()
	{
	}

	public static synchronized Branch getInstance(Context context)
	{
		if(instance == null)
		{
			instance = new Branch();
		}
		return instance;
	}

	public boolean initSession(final BranchReferralInitListener callback, Uri data, Activity activity)
	{
		new Handler(Looper.getMainLooper()).post(new Runnable()
		{
			@Override
			public void run()
			{
				latestReferringParams = new JSONObject();
				if(callback != null)
				{
					callback.onInitFinished(latestReferringParams, null);
				}
			}
		});
		return true;
	}

	public JSONObject getLatestReferringParams()
	{
		return latestReferringParams;
	}

	public void closeSession()
	{
	}

	public interface BranchReferralInitListener
	{
		void onInitFinished(JSONObject referringParams, BranchError error);
	}
}
