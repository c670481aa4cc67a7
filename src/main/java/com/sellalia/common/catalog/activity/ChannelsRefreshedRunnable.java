/*
 * Posted to the UI thread by RefreshChannelsRunnable once its reset check is done, so the
 * controller can react to changed content.
 */
package com.sellalia.common.catalog.activity;

final class ChannelsRefreshedRunnable implements Runnable {
	final RefreshChannelsRunnable backend;
	ChannelsRefreshedRunnable(final RefreshChannelsRunnable backend) {
		this.backend = backend;
	}
	public final void run() {
		backend.controller.onContentChanged();
	}
}
