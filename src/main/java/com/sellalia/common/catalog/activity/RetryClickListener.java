/*
 * Click handler of the retry control shown by RetryOnFailureRunnable. It hides the control, then
 * starts the loader thread built in onHasMore to fetch the next page of content.
 */
package com.sellalia.common.catalog.activity;

import android.view.View;

import com.sellalia.common.catalog.R;

final class RetryClickListener implements View.OnClickListener {
	final RetryOnFailureRunnable backend;
	RetryClickListener(final RetryOnFailureRunnable backend) {
		this.backend = backend;
	}
	public final void onClick(View v) {
		View requestRetry = backend.container.findViewById(R.id.requestRetry);
		if (requestRetry != null && requestRetry.getVisibility() != View.INVISIBLE) {
			requestRetry.setVisibility(View.INVISIBLE);
		}
		backend.loader.start();
	}
}
