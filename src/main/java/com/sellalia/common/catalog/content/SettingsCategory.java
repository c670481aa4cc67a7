/*
 * Groups settings items under a category id, claiming each unowned item for this category and
 * counting the enabled ones; items already owned elsewhere are logged and dropped, and the array
 * shrinks to the accepted ones. The work runs under the SettingsAdapter class lock that
 * SettingsItem.setEnabled also takes.
 */
package com.sellalia.common.catalog.content;

import com.sellalia.common.catalog.activity.adapters.SettingsAdapter;
import com.sellalia.common.util.DebugLog;

public class SettingsCategory {

	public final int id;
	public SettingsItem[] items;
	public int enabledCount;
	public SettingsAdapter adapter;
	
	public SettingsCategory(int categoryId, SettingsItem... categoryItems) {
		this.id = categoryId;
		this.items = new SettingsItem[categoryItems.length];
		
		synchronized (SettingsAdapter.class) {
			int i = 0;
			for (SettingsItem item : categoryItems) {
				boolean ok = true;
				
				if (item.category == null) {
					item.category = this;
				} else {
					ok = false;
				}
				
				if (!ok) {
					DebugLog.log(SettingsCategory.class, "Attempted to add a settings item to multiple categories: " + item);
				} else {
					items[i++] = item;
					
					// Must follow the category assignment, because isEnabled reports false for an
					// item whose category is still null.
					if (item.isEnabled()) {
						enabledCount++;
					}
				}
			}
			
			// shrink the array if some items were rejected
			if (i != categoryItems.length) {
				SettingsItem[] fixed = new SettingsItem[i];
				if (i > 0) {
					System.arraycopy(items, 0, fixed, 0, i);
				}
				items = fixed;
			}
		}
	}

}
