/*
 * Parcelable reference to another content item by id, title and uri.
 */
package com.sellalia.common.network.content;

import android.os.Parcel;
import android.os.Parcelable;

import com.sellalia.common.util.JsonUtils;

import org.json.JSONObject;

public class ContentRef implements Parcelable {
    public int id;
    public String title;
    public String uri;

    public ContentRef(JSONObject json) {
        // A null object leaves id at 0 and both strings null. Title and uri pass through
        // trimOrDefault with null as the fallback.
        if (json != null) {
            id = json.optInt("id");
            title = JsonUtils.trimOrDefault(json.optString("title"), null);
            uri = JsonUtils.trimOrDefault(json.optString("uri"), null);
        }
    }

    public static final Parcelable.Creator<ContentRef> CREATOR = new Parcelable.Creator<ContentRef>() {

        @Override
        public ContentRef createFromParcel(Parcel source) {
            return new ContentRef(source);
        }

        @Override
        public ContentRef[] newArray(int size) {
            return new ContentRef[size];
        }

    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order id, title, uri must match the reads in the Parcel constructor.
        dest.writeInt(id);
        dest.writeString(title);
        dest.writeString(uri);
    }

    public ContentRef(Parcel source) {
        id = source.readInt();
        title = source.readString();
        uri = source.readString();
    }

}
