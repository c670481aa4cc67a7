/*
 * Shows a network-error panel inside a container and wires its retry and send-email buttons to one
 * shared click listener. Retry hides the panel, restarts the image animation and calls the
 * RetryAction. Send-email hides the panel and opens a support email.
 */
package com.sellalia.common.catalog.activity;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.sellalia.common.catalog.R;
import com.sellalia.common.catalog.util.CatalogUtils;
import com.sellalia.common.view.image.AnimationImageView;

public final class NetworkErrorHelper {
	public static void setupNetworkError(final ViewGroup container, final AnimationImageView imageView,
			final Activity activity, final RetryAction retryAction) {
		final View retryButton = container.findViewById(R.id.network_error_retry_btn);
		final View sendEmailButton = container.findViewById(R.id.network_error_send_email_btn);
		final View.OnClickListener clickListener = new View.OnClickListener() {

			@Override
			public final void onClick(final View view) {
				final int id = view.getId();
				if (id == R.id.network_error_retry_btn) {
					CatalogUtils.setVisibilityIfChanged(container, View.GONE);
					if (imageView != null) {
						imageView.showAnimation(true);
					}
					if (retryAction != null) {
						retryAction.onRetry();
					}
				} else if (id == R.id.network_error_send_email_btn) {
					if (container != null && activity != null) {
						CatalogUtils.setVisibilityIfChanged(container, View.GONE);
						CatalogUtils.sendSupportEmail(activity);
					}
				}
			}
		};
		// Showing the panel stops the image animation; retry starts it again.
		CatalogUtils.setVisibilityIfChanged(container, View.VISIBLE);
		if (imageView != null) {
			imageView.showAnimation(false);
		}
		// A button that already has a listener keeps it, so calling this again for the same
		// container leaves the first call's retryAction in effect.
		if (retryButton != null && !retryButton.hasOnClickListeners()) {
			retryButton.setOnClickListener(clickListener);
		}
		if (sendEmailButton != null && !sendEmailButton.hasOnClickListeners()) {
			sendEmailButton.setOnClickListener(clickListener);
		}
	}

	/**
	 * Callback run after the retry button has hidden the panel.
	 */
	public interface RetryAction {
		void onRetry();
	}
}
