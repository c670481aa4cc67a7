/*
 * Shows the shared my-stuff screen limited to one tab, the history tab.
 */
package com.sellalia.smosh.detail;

import com.sellalia.common.catalog.contentdetails.MyStuffFragment;
import com.sellalia.common.catalog.contentdetails.MyStuffFragment.MyStuffTab;

public final class HistoryTabSet extends MyStuffFragment {
	@Override
	protected final MyStuffTab[] getTabs() {
		return new MyStuffTab[] { MyStuffTab.HISTORY };
	}
}
