/*
 * Stand-in for Quantcast Measurement's com.quantcast.measurement.service.QCReferrerReceiver (the
 * install referrer receiver). There is no Quantcast service to report to, so it is dropped.
 */
package com.quantcast.measurement.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class QCReferrerReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
	}
}
