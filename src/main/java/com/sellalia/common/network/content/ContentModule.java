/*
 * Page module that keeps the first entry of the JSON "contentList" and the "contentTotalCount",
 * and carries both through a Parcel after the parent's fields.
 */
package com.sellalia.common.network.content;

import android.os.Parcel;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class ContentModule extends PageModule {
    
    public Content content;
    public int totalCount;

    /**  
     * Sets content from first item in the array.
     */
    public ContentModule(JSONObject json) throws JSONException {
        super(json);

        // getJSONArray throws JSONException when contentList is missing, while an empty array
        // leaves content null.
        JSONArray contentArray = json.getJSONArray("contentList");
        if (contentArray.length() > 0) {
            content = Content.fromJson(contentArray.getJSONObject(0));
            content.overrideUrl = viewName;
        }
        totalCount = json.optInt("contentTotalCount");
    }

    /**
     * Reads in the order writeToParcel writes: parent fields, then content, then totalCount.
     */
    public ContentModule(Parcel in) {
        super(in);
        content = in.readParcelable(Content.class.getClassLoader());
        totalCount = in.readInt();
    }
    
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeParcelable(content, flags);
        dest.writeInt(totalCount);
    }
}
