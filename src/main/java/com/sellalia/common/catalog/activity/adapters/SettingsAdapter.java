/*
 * Flattens settings categories into list rows: each category with a nonzero id adds a header row,
 * followed by one row for each of its enabled items. setCategories must run first, because it
 * computes the row count, and getItem walks the categories again on each call to map a row to a
 * header or an item. Changing a toggle updates the item and saves the auto-play and notification
 * settings. A tap on a selectable row is passed to the SettingsFragment, and a tap on an item's
 * button calls the fragment's static button handler.
 */
package com.sellalia.common.catalog.activity.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageView;
import android.widget.TextView;

import com.sellalia.common.catalog.R;
import com.sellalia.common.catalog.content.SettingsCategory;
import com.sellalia.common.catalog.content.SettingsItem;
import com.sellalia.common.catalog.contentdetails.SettingsFragment;
import com.sellalia.common.catalog.util.CatalogPrefs;
import com.sellalia.common.catalog.view.CatalogNotifier;
import com.sellalia.common.view.ModifiedConfigLayoutInflater;
import com.sellalia.common.view.image.DownloadedImageView;

import java.util.List;

public class SettingsAdapter extends BaseAdapter implements OnClickListener, OnCheckedChangeListener {
    
    protected Context context;

    public List<SettingsCategory> categories;

    /**
     * Row count, recomputed only by setCategories.
     */
    public int itemCount;

    /**
     * The two view types returned by getItemViewType, matching the count of 2 in getViewTypeCount.
     */
    int categoryViewType = 0;
    int itemViewType = 1;
    
    private SettingsFragment settingsController;
    
    public SettingsAdapter(Context context, SettingsFragment controller) {
        super();
        this.context = context;
        this.settingsController = controller;
    }

    /**
     * For category A (nonzero id, 3 enabled items) and category B (id 0, 2 enabled items),
     * itemCount is 1 + 3 + 2 = 6. Each category also gets this adapter set as a back-reference.
     */
    public final void setCategories(List<SettingsCategory> categories) {
        itemCount = 0;
        this.categories = categories;
        for (SettingsCategory category : categories) {
            if (category.id != 0) {
                itemCount += 1;
            }
            itemCount += category.enabledCount;

            category.adapter = this;
        }
    }

    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getCount() {
        return itemCount;
    }

    /**
     * Using the example from setCategories, row 0 is A's header, rows 1 to 3 are A's enabled
     * items, and rows 4 to 5 are B's. For row 4: A has a header, so 4 becomes 3; 3 is not below 3,
     * so 3 becomes 0; B has no header, and 0 < 2 gives B's first enabled item.
     */
    @Override
    public Object getItem(int position) {
        int filteredPos;
        for (SettingsCategory category : categories) {
            if (category.id != 0) {
                // category title does not lock "rendered" position, remove one
                if (position == 0) {
                    return category;
                }
                position -= 1;
            }
            // The lock is SettingsAdapter.class, shared by every instance of the adapter.
            synchronized (SettingsAdapter.class) {
                if (position < category.enabledCount) {
                    // if position is smaller than processed sub items count, return sub item
                    filteredPos = position;
                    for (SettingsItem item : category.items) {
                        // Disabled items are skipped, so the count covers enabled items only. If
                        // fewer enabled items are found than enabledCount says, null is returned.
                        if (!item.isEnabled()) {
                            // disabled item, do not count
                            continue;
                        }
                        if (filteredPos == 0) {
                            return item;
                        }
                        filteredPos -= 1;
                    }
                    return null;
                } else {
                    position -= category.enabledCount;
                }
            }
        }
        // Rows past the end map to null.
        return null;
    }

    @Override
    public int getItemViewType(int position) {
        final Object item = getItem(position);
        // A null item is reported as the item view type.
        return item instanceof SettingsCategory ? categoryViewType : itemViewType;
    }

    @Override
    public boolean isEnabled(int position) {
        // Header rows cannot be selected.
        return getItemViewType(position) != categoryViewType;
    }
    
    /**
     * An item's id is its index among all items of all categories, disabled ones included, plus 1.
     * For example, index 2 in the second category, after a first category of 4 items, gives 4 + 2
     * + 1 = 7. A header's id is its category index negated, so the first header is 0, later
     * headers are negative and items are positive. Because ids come from the items themselves and
     * not from row positions, they stay stable.
     */
    @Override
    public long getItemId(int position) {
        final Object item = getItem(position);
        if (!(item instanceof SettingsCategory)) {
            SettingsItem inItem = (SettingsItem) item;
            // go through sub categories to get the correct id (position)
            int pos = 0;
            for (SettingsCategory category : categories) {
                int index = -1;
                for (int i = 0; i < category.items.length; i++) {
                    SettingsItem outItem = category.items[i];
                    if (inItem.equals(outItem)) {
                        index = i;
                        break;
                    }
                }
                if (index >= 0) {
                    // This is the one to return in subcategory
                    pos += index;
                    break;
                }
                
                pos += category.items.length;
            }
            return pos + 1;
        } else {
            // return the category index
            return -categories.indexOf(item);
        }
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        final android.view.LayoutInflater inflater = ModifiedConfigLayoutInflater.from(context);
        
        final Object item = getItem(position);
        // ListView passes only convertViews of the same view type, so a recycled view always
        // carries the holder class that matches its layout.
        if (item instanceof SettingsCategory) {
            CategoryHolder holder = null;
            SettingsCategory category = (SettingsCategory) item;

            if (convertView == null) {
                view = inflater.inflate(R.layout.settings_category_item, parent, false);
                holder = new CategoryHolder();
                holder.title = (TextView) view.findViewById(R.id.title);
                view.setTag(holder);
            } else {
                view = convertView;
                holder = (CategoryHolder) view.getTag();
            }
            // setText with an int treats the category id as a string resource. Categories with id
            // 0 never get a header row, so they never reach this line.
            holder.title.setText(category.id);
        } else {
            SettingsItem setting = (SettingsItem) item;
            SettingItemHolder holder = null;

            // Create or update item views
            if (convertView == null) {
                view = inflater.inflate(R.layout.settings_item, parent, false);
                holder = new SettingItemHolder();
                holder.title = (TextView) view.findViewById(R.id.title);
                holder.description = (TextView) view.findViewById(R.id.description);

                holder.toggle = (CompoundButton) view.findViewById(R.id.toggle);
                holder.internalIndicator = view.findViewById(R.id.internalIndicator);
                holder.button = (Button) view.findViewById(R.id.button);
                holder.icon = (ImageView) view.findViewById(R.id.icon);

                view.setTag(holder);
                // The row click listener is attached only when the row is first inflated; recycled
                // rows keep it.
                view.setOnClickListener(this);
            } else {
                view = convertView;
                holder = (SettingItemHolder) view.getTag();
            }
            // The holder is pointed at the current item on every bind, so a tap on a recycled row
            // acts on the setting it now shows.
            holder.item = setting;

            // Write data
            if (setting.labelRes != 0) {
                holder.title.setText(setting.labelRes);
            } else {
                holder.title.setText(setting.labelText);
            }
            if (holder.description != null) {
                if (setting.descriptionRes == 0) {
                    holder.description.setVisibility(View.GONE);
                } else {
                    holder.description.setText(setting.descriptionRes);
                    holder.description.setVisibility(View.VISIBLE);
                }
            }
            
            // Handle optional settings views
            
            final CompoundButton toggle = holder.toggle;
            if (setting.isToggle) {
                toggle.setVisibility(View.VISIBLE);
                // The listener is removed while the state is set, so binding a row does not fire
                // onCheckedChanged and save a preference. It is added back afterwards.
                toggle.setOnCheckedChangeListener(null);
                toggle.setChecked(setting.checked);
                toggle.setOnCheckedChangeListener(this);
                toggle.setTag(setting);
                toggle.setEnabled(setting.visible);
            } else {
                toggle.setVisibility(View.GONE);
            }
            final View internalIndicator = holder.internalIndicator;
            if (internalIndicator != null) {
                internalIndicator.setVisibility(setting.showInternalIndicator ? View.VISIBLE : View.GONE);
            }
            final Button button = holder.button;
            if (button != null) {
                // The button appears only for items with sub-items. Its tag is the SettingsItem
                // itself, which lets onClick tell a button tap from a row tap, whose tag is the
                // holder.
                if (setting.hasSubItems()) {
                    button.setText(setting.buttonText);
                    button.setBackgroundResource(setting.buttonBackgroundResId);
                    button.setVisibility(View.VISIBLE);
                    button.setOnClickListener(this);
                    button.setTag(setting);
                    button.setEnabled(setting.visible);
                } else {
                    button.setVisibility(View.GONE);
                }
            }
            final ImageView icon = holder.icon;
            if (icon != null) {
                // A resource icon comes first, then an icon URL, which is downloaded only when the
                // view is a DownloadedImageView. With neither, the icon is hidden.
                if (setting.iconRes > 0) {
                    icon.setImageResource(setting.iconRes);
                    icon.setVisibility(View.VISIBLE);
                } else if (!TextUtils.isEmpty(setting.iconUrl)) {
                    if (icon instanceof DownloadedImageView) {
                        ((DownloadedImageView) icon).download(setting.iconUrl);
                        icon.setVisibility(View.VISIBLE);
                    }
                } else {
                    icon.setVisibility(View.GONE);
                }
            }
            
            // A row responds to taps only if it is selectable or a toggle, and it is enabled only
            // when the setting is visible.
            view.setClickable(setting.selectable || setting.isToggle);
            view.setEnabled(setting.visible);
        }

        return view;
    }
    
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Update the save value for setting
        final Object tag = buttonView.getTag();
        if (tag != null) {
            SettingsItem setting = (SettingsItem) tag;
            setting.checked = isChecked;
            if (settingsController != null) {
                SettingsFragment controller = settingsController;
                // Only AUTO_PLAY and NOTIFICATIONS are saved; a notification change is also sent
                // through the CatalogNotifier.
                if (setting.type != null) {
                    switch (setting.type) {
                        case AUTO_PLAY:
                            CatalogPrefs.setAutoplayNext(controller.activity, isChecked);
                            break;
                        case NOTIFICATIONS:
                            CatalogPrefs.setNotificationsEnabled(controller.activity, isChecked);
                            CatalogNotifier.getInstance().sendNotificationState();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }
    
    @Override
    public void onClick(View v) {
        final Object tag = v.getTag();
        // A row's tag is its holder, and a button's tag is its SettingsItem.
        if (tag instanceof SettingItemHolder) {
            final SettingItemHolder holder = (SettingItemHolder) tag;
            final SettingsItem setting = holder.item;
            if (setting.selectable) {
                if (settingsController != null) {
                    settingsController.onSettingsItemClick(setting);
                }     
            } else if (setting.isToggle) {
                // For the settings with toggle, change the value when item is clicked
                holder.toggle.setChecked(!setting.checked);
            }
        } else if (tag instanceof SettingsItem) {
            SettingsItem setting = (SettingsItem) tag;
            if (setting.hasSubItems()) {
                if (settingsController != null) {
                    // The handler is static and is called only while a controller is set.
                    SettingsFragment.onSettingButtonClick();
                }
            }
        }
    }

    /**
     * Holder for category row view elements
     */
    private final class CategoryHolder {
        public TextView title;
    }

    /**
     * Holder for settings item view elements.
     */
    private final class SettingItemHolder {
        public SettingsItem item;
        public TextView title;
        public TextView description;
        public CompoundButton toggle;
        public View internalIndicator;
        public Button button;
        public ImageView icon;
    }

}
