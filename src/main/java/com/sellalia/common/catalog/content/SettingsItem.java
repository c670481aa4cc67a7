package com.sellalia.common.catalog.content;

import android.text.TextUtils;

import com.sellalia.common.catalog.activity.adapters.SettingsAdapter;
import com.sellalia.common.catalog.contentdetails.SettingsFragment.SettingsItemType;
import com.sellalia.common.util.DebugLog;

public final class SettingsItem {

	public final SettingsItemType type;
	public final int labelRes;
	public final int descriptionRes;
	public final boolean showArrow;
	public final boolean isToggle;
	public final String labelText;
	public final boolean pinned;
	public final int iconRes;
	public final String subtitle;
	public final int subItemsRes;
	public final int subItemsCount;
	public final Object tag;
	public boolean selectable;

	SettingsCategory category;
	private boolean enabled;
	public boolean visible = true;
	/** State shown by the item's toggle. */
	public boolean checked;
	/** Optional icon loaded from a URL when the item has no icon resource. */
	public String iconUrl;
	/** Text and background of the button shown for items with sub-items. */
	public String buttonText;
	public int buttonBackgroundResId;
	/** Shows the marker of items that open inside the app. */
	public boolean showInternalIndicator;

	private SettingsItem(Builder builder)
	{
		type = builder.type;
		labelRes = builder.labelRes;
		descriptionRes = builder.descriptionRes;
		showArrow = builder.showArrow;
		isToggle = builder.isToggle;
		selectable = builder.selectable;
		labelText = builder.labelText;
		pinned = builder.pinned;
		iconRes = builder.iconRes;
		subtitle = builder.subtitle;
		subItemsRes = builder.subItemsRes;
		subItemsCount = builder.subItemsCount;
		tag = builder.tag;
		enabled = builder.enabled;
		visible = builder.visible;
	}

	/**
	 * The counts move by one only on a real state change. Disabling the last enabled item of a
	 * category that has an adapter removes that category from the adapter.
	 */
	public final void setEnabled(boolean e)
	{
		if (enabled != e) {
			synchronized (SettingsAdapter.class) {
				// This is checked again under the lock, because another caller may have applied
				// the same value while this one waited.
				if (enabled != e) {
					enabled = e;
					
					SettingsCategory cat = category;
					if (cat != null) {
						if (e) {
							cat.enabledCount++;
							if (cat.adapter != null) {
								cat.adapter.itemCount++;
								SettingsAdapter a = cat.adapter;
								// put the category back once it has an enabled item again
								if (cat.enabledCount > 0 && !a.categories.contains(cat)) {
									a.categories.add(cat);
									a.setCategories(a.categories);
								}
								cat.adapter.notifyDataSetChanged();
							}
						} else {
							cat.enabledCount--;
							if (cat.adapter != null) {
								cat.adapter.itemCount--;
								// remove the whole category once it has no enabled items left
								if (cat.enabledCount <= 0) {
									SettingsAdapter a = cat.adapter;
									// The adapter is refreshed only when the category was actually
									// in its list.
									if (a.categories.remove(cat)) {
										a.setCategories(a.categories);
										a.notifyDataSetChanged();
									}
								} else {
									cat.adapter.notifyDataSetChanged();
								}
							}
						}
					}
				}
			}
		}
	}
	
	/**
	 * An item not yet added to a category always reports disabled.
	 */
	public final boolean isEnabled() {
		return category != null ? enabled : false;
	}
	
	/**
	 * An item has sub-items when either the sub-item resource or the count is positive.
	 */
	public final boolean hasSubItems() {
		return (subItemsRes > 0 || subItemsCount > 0);
	}
	
	public static final class Builder
	{
		SettingsItemType type;
		int labelRes, descriptionRes, subItemsRes, subItemsCount;
		boolean showArrow, isToggle, selectable, pinned;
		/**
		 * Items start enabled unless the builder changes this.
		 */
		public boolean enabled = true;
		/** Items start visible unless the builder changes this. */
		public boolean visible = true;
		String labelText;
		int iconRes;
		String subtitle;
		Object tag;
		
		public final Builder fromType(SettingsItemType t) {
			this.type = t;
			this.labelRes = t.labelRes;
			this.descriptionRes = t.descriptionRes;
			this.showArrow = t.showArrow;
			this.isToggle = t.isToggle;
			// The rows with an arrow are the ones with a click action (onSettingsItemClick).
			this.selectable = t.showArrow;
			return this;
		}
		
		/**
		 * This returns null unless a type, non-empty label text or a positive label resource is
		 * set.
		 */
		public final SettingsItem build() {
			SettingsItem item = null;
			if (type != null || !TextUtils.isEmpty(labelText) || labelRes > 0) {
				item = new SettingsItem(this);
			} else {
				DebugLog.log(getClass(), "Attempted to create incomplete settings item");
			}
			return item;
		}
	}
	
}
