/*
 * Runs on the UI thread from onHasMore and puts up the retry control in a page container. It makes
 * the requestRetry view visible and gives it a RetryClickListener that holds this runnable. A
 * click therefore reaches the same container and starts the loader thread built in onHasMore;
 * nothing loads until then.
 */
package com.sellalia.common.catalog.activity;

import android.view.View;
import android.view.ViewGroup;

import com.sellalia.common.catalog.R;

final class RetryOnFailureRunnable implements Runnable {
	final ChannelListController controller;
	final boolean failed;
	final ViewGroup container;
	final Thread loader;

	RetryOnFailureRunnable(ChannelListController controller, final ViewGroup container, Thread loader) {
		this.controller = controller;
		this.failed = false;
		this.container = container;
		this.loader = loader;
	}
	public final void run() {
		if (failed) {
			View requestRetry = container.findViewById(R.id.requestRetry);
			if (requestRetry != null && requestRetry.getVisibility() != View.INVISIBLE) {
				requestRetry.setVisibility(View.INVISIBLE);
			}
		} else {
			View requestRetry = container.findViewById(R.id.requestRetry);
			if (requestRetry != null && requestRetry.getVisibility() != View.VISIBLE) {
				requestRetry.setVisibility(View.VISIBLE);
			}
			if (requestRetry != null) {
				requestRetry.setOnClickListener(new RetryClickListener(this));
			}
		}
	}
}
