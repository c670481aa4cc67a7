/*
 * Builds a page module from the object under the "currentContent" key of a JSON object, and
 * carries it across Android parcels. The JSON constructor hands that object to the shared content
 * parser and wraps the result in a CatalogContent. The nested factory, registered under the type
 * name "next content", hands back such modules. Parcel writing and reading keep the same order:
 * superclass fields first, then the content.
 */
package com.sellalia.common.catalog.feed;

import android.os.Parcel;
import android.os.Parcelable;

import com.sellalia.common.catalog.json.ContentJsonParser;
import com.sellalia.common.catalog.content.CatalogContent;
import com.sellalia.common.catalog.content.VideoContent;
import com.sellalia.common.network.content.PageModule;

import org.json.JSONException;
import org.json.JSONObject;

public final class NextContentItem extends PageModule implements Parcelable {
	
	public CatalogContent content;
	
	public NextContentItem(Parcel source) {
		super(source);
		// Reads the content after the superclass fields, mirroring writeToParcel; it is null if
		// null was written.
		content = source.readParcelable(CatalogContent.class.getClassLoader());
	}

    public NextContentItem(JSONObject root) throws JSONException {
        super(root);

        JSONObject currentContent = root.optJSONObject("currentContent");
        if (currentContent != null) {
	        // The parser's result is cast to VideoContent, so any other content type here throws
	        // ClassCastException.
	        VideoContent contentBlock = (VideoContent) ContentJsonParser.getInstance().parse(currentContent);
	        content = new CatalogContent(contentBlock);
        }
    }
    
    @Override
    public int describeContents() {
    	return 0;
    }
    
    @Override
    public void writeToParcel(Parcel dest, int flags) {
    	super.writeToParcel(dest, flags);
    	dest.writeParcelable(content, flags);
    }
    
    public static final Creator<NextContentItem> CREATOR = new Creator<NextContentItem>() {
		@Override
		public NextContentItem createFromParcel(Parcel source) {
			return new NextContentItem(source);
		}

		@Override
		public NextContentItem[] newArray(int size) {
			return new NextContentItem[size];
		}
	};
	
	public static final class NextContentFactory implements PageModuleFactory {
		@Override
		public String getTypeName() {
			return "next content";
		}

		@Override
		public PageModule create(JSONObject json) throws JSONException {
			NextContentItem item = new NextContentItem(json);
			// Returns null rather than an empty module when the JSON had no currentContent object.
			return item.content == null ? null : item;
		}
	}
	
}
