/*
 * Parcelable name/value tag, parsed from a JSON entry whose nested "tag" object holds the id and
 * the tag name.
 */
package com.sellalia.common.network.content;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.sellalia.common.util.JsonUtils;

import org.json.JSONObject;

public class Tag implements Parcelable {
    public int id;
    public String name;
    public String value;

    public Tag(JSONObject json) {
        if (json != null) {
            JSONObject tagObject = json.optJSONObject("tag");

            int tid = -1;
            String tName = null;
            if (tagObject != null) {
                tid = tagObject.optInt("id");
                tName = tagObject.optString("contentTagName");
            }

            String v = json.optString("value");
            // Fields are set only when value is non-empty; otherwise id stays 0 and both strings
            // stay null. With a value but no nested tag object, id becomes -1 and name comes from
            // trimOrDefault with an empty-string fallback.
            if (!TextUtils.isEmpty(v)) {
                id = tid;
                name = JsonUtils.trimOrDefault(tName, "");
                value = JsonUtils.trimOrDefault(v, null);
            }
        }
    }

    public static final Parcelable.Creator<Tag> CREATOR = new Parcelable.Creator() {

        @Override
        public Object createFromParcel(Parcel source) {
            return new Tag(source);
        }

        @Override
        public Object[] newArray(int size) {
            return new Tag[size];
        }

    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Written as id, name, value, the same order in which the Parcel constructor reads them.
        dest.writeInt(id);
        dest.writeString(name);
        dest.writeString(value);
    }


    public Tag(Parcel source) {
        id = source.readInt();
        name = source.readString();
        value = source.readString();
    }
}
