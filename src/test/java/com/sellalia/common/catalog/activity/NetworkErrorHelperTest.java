package com.sellalia.common.catalog.activity;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.smosh.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicInteger;

/** The network-error block of a channel page: shown on failure, its Retry hides it and retries. */
@RunWith(RobolectricTestRunner.class)
public class NetworkErrorHelperTest {

	@Test
	public void retryHidesTheBlockAndRunsTheRetryOnce() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		View page = LayoutInflater.from(activity).inflate(R.layout.channel_page, null, false);
		ViewGroup block = (ViewGroup) page.findViewById(R.id.network_error);
		final AtomicInteger retries = new AtomicInteger();
		NetworkErrorHelper.RetryAction retry = new NetworkErrorHelper.RetryAction() {
			@Override
			public void onRetry() {
				retries.incrementAndGet();
			}
		};
		NetworkErrorHelper.setupNetworkError(block, null, activity, retry);
		assertEquals(View.VISIBLE, block.getVisibility());
		// shown again for a second failure: the Retry button keeps its one listener
		NetworkErrorHelper.setupNetworkError(block, null, activity, retry);
		block.findViewById(R.id.network_error_retry_btn).performClick();
		assertEquals(View.GONE, block.getVisibility());
		assertEquals(1, retries.get());
	}
}
