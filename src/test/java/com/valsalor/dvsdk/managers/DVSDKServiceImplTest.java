package com.valsalor.dvsdk.managers;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.smosh.standin.StandInServers;
import com.valsalor.dvsdk.DVSDK;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

/** A refused bootstrap is asked again up to five times, then the last good configuration is used. */
@RunWith(RobolectricTestRunner.class)
public class DVSDKServiceImplTest {

	@Test
	public void aRefusedBootstrapIsRetriedFiveTimesThenTheSavedConfigurationApplies() throws Exception {
		// Static library state left by earlier tests in this JVM is cleared first.
		DvsdkState.reset();
		StandInServers.start();
		// Cleared so that only this test's bootstrap requests are counted.
		StandInServers.clearRecorded();
		Activity activity = Robolectric.setupActivity(Activity.class);
		activity.getSharedPreferences("DV_SHARED_PREFERENCES", Context.MODE_PRIVATE).edit().putString("DV_BOOTSTRAP_DATA_KEY",
				"{\"viewabilityInterval\":200,\"traversalInterval\":1000,\"jsInterval\":500,\"jsRetryCount\":3,"
						+ "\"locationMinimumRefreshTime\":30,\"maxErrorReporting\":5,\"mode\":\"PublisherMode\","
						+ "\"tpsDnsName\":\"tps.valsalor.com\",\"sessionId\":\"saved\",\"featureBits\":[],\"adClasses\":[],"
						+ "\"contentDescriptions\":[]}").commit();
		final AtomicInteger applied = new AtomicInteger();
		LocalBroadcastManager.getInstance(activity).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				applied.incrementAndGet();
			}
		}, new IntentFilter(RequestManagerImpl.BOOTSTRAP_RECEIVED));

		DVSDK.init(activity, "");
		for (int i = 0; i < 200 && applied.get() == 0; i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		}
		assertEquals(5, StandInServers.recorded("dv.bootstrap").size());
		assertEquals(1, applied.get());
	}
}
