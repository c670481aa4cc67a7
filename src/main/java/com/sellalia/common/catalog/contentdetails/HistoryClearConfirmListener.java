/*
 * Confirms clearing history: button index 1 calls clearHistory(false) on the fragment, and every
 * click lets the dialog dismiss.
 */
package com.sellalia.common.catalog.contentdetails;

import com.sellalia.common.util.ThemedDialog;

final class HistoryClearConfirmListener implements ThemedDialog.ButtonClickFilter {
	final MyStuffFragment fragment;

	HistoryClearConfirmListener(MyStuffFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public final boolean shouldDismiss(int which) {
		if (which == 1) {
			fragment.clearHistory(false);
		}
		return true;
	}
}
