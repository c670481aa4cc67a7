/*
 * Stores a list item's type for a content list adapter on top of catalog content, and passes
 * change notices back to the adapter. Each constructor sets the type once, and it is written to
 * and read from a parcel as its ordinal, with -1 standing for no type. Clicks go to an optional
 * click listener. A listener set through setListItemListener is also given to each related poll,
 * and notifyItemChanged reports changes to it.
 */
package com.sellalia.common.catalog.view.contentlist;

import android.os.Parcel;
import android.support.annotation.UiThread;
import android.view.View;

import com.sellalia.common.catalog.content.CatalogContent;
import com.sellalia.common.network.content.Content;
import com.sellalia.common.view.contentlist.ContentListAdapter;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base content list item.
 *
 * <p>Item to use when implementing custom list item.
 * @param <T> type used to identify items.
 */
public class ContentListItemBase<T extends Enum<T> & ContentListAdapter.ContentListItemType<T>>
		extends CatalogContent implements ContentListAdapter.ContentListItem<T> {

	/**
	 * Fixed at construction; it is null only when restored from a parcel that held -1.
	 */
	private final T itemType;

	/**
	 * See {@link ContentListAdapter.ContentListItemType}.
	 */
	public ContentListItemBase(T type) {
		super();
		itemType = type;
	}
	
	public ContentListItemBase(T type, JSONObject json) throws JSONException {
		super(json);
		itemType = type;
	}
	
	public ContentListItemBase(T type, Content c) {
		super(c);
		itemType = type;
	}
	
	/*
	 * Parcelable 
	 */

	public ContentListItemBase(Parcel in, Class<T> enumType) {
		// Reads the ordinal written by writeToParcel, so the enum's constant order must match the
		// order used when writing. For example, a stored 2 maps to the third constant of enumType.
		int tmpItemType = in.readInt();
		if(tmpItemType >= 0) {
			itemType = enumType.getEnumConstants()[tmpItemType];
		} else {
			itemType = null;
		}
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Only the item type is written here, and the parcel constructor reads it back in this
		// same position.
		dest.writeInt(itemType == null ? -1 : itemType.ordinal());
	}
	
	@Override
	public T getListItemType() {
		return itemType;
	}

	/**
	 * Public and optional; when it is null, onClick reports the click as not handled.
	 */
	public View.OnClickListener clickListener;
	
	/**
	 * Handle content list item click. Default implementation calls {@link #clickListener} set inside the view rather by list item.
	 */
	@Override
	public boolean onClick(ContentListAdapter<T> adapter, View v) {
		// Returns true only when a click listener was present and called, which tells the adapter
		// whether the item handled the click.
		boolean clicked = false;
		if(clickListener != null) {
			clickListener.onClick(v);
			clicked = true;
		}
		
		return clicked;
	}
	
	private ContentListAdapter.ListItemListener listener;

	public final void setListItemListener(ContentListAdapter.ListItemListener listener) {
		// The same listener is passed down to each related poll, if any, so their change notices
		// reach the same receiver as this item's.
		if(relatedPolls != null) {
			for(Poll poll : relatedPolls) {
				poll.setListItemListener(listener);
			}
		}
		this.listener = listener;
	}
	
	public boolean selected;

	@UiThread
	protected void notifyItemChanged() {
		// Does nothing until setListItemListener has been given a non-null listener.
		if(listener != null) {
			listener.onItemChanged();
		}
	}
}
