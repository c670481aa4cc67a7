/*
 * Stand-in for the Branch Metrics SDK's io.branch.referral.Branch (deep-link attribution). There is
 * no Branch server here: a session's referring parameters are the query parameters of the Uri the
 * app was opened with (none when it has none), and initSession always finishes without error,
 * reported on the main looper.
 */
package io.branch.referral;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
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
		final JSONObject params = new JSONObject();
		if(data != null && data.isHierarchical())
		{
			for(String name : data.getQueryParameterNames())
			{
				try
				{
					params.put(name, data.getQueryParameter(name));
				}
				catch(JSONException e)
				{
					// a null name is skipped
				}
			}
		}
		new Handler(Looper.getMainLooper()).post(new Runnable()
		{
			@Override
			public void run()
			{
				latestReferringParams = params;
				if(callback != null)
				{
					callback.onInitFinished(params, null);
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
