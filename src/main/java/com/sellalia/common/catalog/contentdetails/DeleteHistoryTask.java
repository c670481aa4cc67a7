/*
 * Deletes a chosen set of history entries from the local HistoryDatabase and then refreshes the
 * fragment's history tab. performDelete is the DeleteListener hook: it turns each item's id into a
 * string for deleteByIds, then posts the UI updates to the activity's UI thread.
 */
package com.sellalia.common.catalog.contentdetails;

import com.sellalia.common.catalog.history.HistoryDatabase;
import com.sellalia.common.catalog.history.HistorySync;
import com.sellalia.common.network.content.Content;

import java.util.ArrayList;

final class DeleteHistoryTask extends HistorySync.DeleteListener {
	final MyStuffFragment fragment;
	/**
	 * A raw list whose elements performDelete casts to Content, so it must hold only Content
	 * objects. When null, the database step is skipped but the tab is still reloaded.
	 */
	final ArrayList items;

	DeleteHistoryTask(MyStuffFragment fragment, String message,
			ArrayList items) {
		super(message);
		this.fragment = fragment;
		this.items = items;
	}

	@Override
	public final void performDelete() {
		HistoryDatabase history = new HistoryDatabase(fragment.activity);
		if (items != null) {
			String[] itemIds = new String[items.size()];
			int i = 0;
			for (Object obj : items) {
				itemIds[i++] = String.valueOf(((Content)obj).id);
			}
			history.deleteByIds(itemIds);
		}
		// Finishing the action mode and reloading the tab both change views, so they are posted to
		// the UI thread instead of running on the caller's thread.
		fragment.activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (fragment.actionMode != null) {
					fragment.actionMode.finish();
				}
				fragment.loadTab(MyStuffFragment.MyStuffTab.HISTORY);
			}
		});
	}
}
