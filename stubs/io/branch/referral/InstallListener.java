/*
 * Stand-in for the Branch Metrics SDK's io.branch.referral.InstallListener (the install referrer
 * receiver). There is no Branch server to report the referrer to, so it is dropped.
 */
package io.branch.referral;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class InstallListener extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
	}
}
