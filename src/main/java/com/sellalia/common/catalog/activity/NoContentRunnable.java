/*
 * Switches a channel page to its empty state. It stops the loading animation that the controller
 * finds in the container and shows the no_content view. It changes views, so it has to run on the
 * UI thread.
 */
package com.sellalia.common.catalog.activity;

import android.view.View;
import android.view.ViewGroup;

import com.sellalia.common.catalog.R;
import com.sellalia.common.catalog.util.CatalogUtils;
import com.sellalia.common.view.image.AnimationImageView;

public final class NoContentRunnable implements Runnable {
	final ChannelListController controller;
	final ViewGroup container;
	public NoContentRunnable(ChannelListController controller, final ViewGroup container) {
		this.controller = controller;
		this.container = container;
	}
	public final void run() {
		AnimationImageView loadingView = controller.findLoadingView(container);
		ViewGroup noContent = (ViewGroup) container.findViewById(R.id.no_content);
		loadingView.showAnimation(false);
		CatalogUtils.setVisibilityIfChanged(noContent, View.VISIBLE);
	}
}
