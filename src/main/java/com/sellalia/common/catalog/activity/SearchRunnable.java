/*
 * Runs the tablet search that routePath delays, using the first path segment as the query; it acts
 * only if the loading overlay is still shown, then hides it.
 */
package com.sellalia.common.catalog.activity;

import java.util.List;

final class SearchRunnable implements Runnable {
	final DeepLinkHandler handler;
	final List segments;

	SearchRunnable(final DeepLinkHandler handler, final List segments) {
		super();
		this.handler = handler;
		this.segments = segments;
	}

	@Override
	public final void run() {
		if (this.handler.activity.loadingOverlayShown) {
			this.handler.activity.searchFor((String) segments.get(0));
			this.handler.activity.showLoadingOverlay(false);
		}
	}
}
