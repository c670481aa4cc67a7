/*
 * List item whose type is one of ContentListView.ContentType2, built from a type alone, a type
 * plus JSON, or a type plus a Content object. The parcel constructor passes the enum class so that
 * the base class can restore the type when CREATOR rebuilds an item.
 */
package com.sellalia.smosh.content;

import android.os.Parcel;
import android.os.Parcelable;

import com.sellalia.common.catalog.view.contentlist.ContentListItemBase;
import com.sellalia.common.network.content.Content;
import com.sellalia.smosh.content.ContentListView.ContentType2;

import org.json.JSONException;
import org.json.JSONObject;

public class ContentItem extends ContentListItemBase<ContentType2> {

    public static final Parcelable.Creator<ContentItem> CREATOR = new Parcelable.Creator<ContentItem>() {

        @Override
        public ContentItem createFromParcel(final Parcel source) {
            return new ContentItem(source);
        }

        @Override
        public ContentItem[] newArray(final int size) {
            return new ContentItem[size];
        }
    };

    /**
     * Only base-class state is read here, so any field added to this class would also need its own
     * write and read steps in the parcel code.
     */
    protected ContentItem(final Parcel source) {
        super(source, ContentListView.ContentType2.class);
    }

    public ContentItem(final ContentListView.ContentType2 itemType) {
        super(itemType);
    }

    public ContentItem(ContentListView.ContentType2 itemType, JSONObject data) throws JSONException {
        super(itemType, data);
    }

    public ContentItem(ContentListView.ContentType2 itemType, Content data) {
        super(itemType, data);
    }
}
