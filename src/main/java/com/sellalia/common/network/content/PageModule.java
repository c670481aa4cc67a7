/*
 * Base for page sections built from JSON or a Parcel, adding a followable flag and a view name to
 * ContentBase. PageModuleFactory pairs a type name with a creator for each kind of module.
 */
package com.sellalia.common.network.content;

import android.os.Parcel;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class PageModule extends ContentBase {

    public interface PageModuleFactory {
        String getTypeName();
        PageModule create(JSONObject json) throws JSONException;
    }

    /**
     * followable and viewName are not copied from the parent, so they start as false and null.
     */
    protected PageModule(ContentBase parent) {
        super(parent);
    }

    public PageModule(JSONObject json) throws JSONException {
        super(json.getInt("id"), json.optString("uri"), json.optString("name"), json.optJSONArray("assets"));
        followable = json.optBoolean("isFollowable");
        viewName = json.optString("viewName");
    }

    public boolean followable;
    public String viewName;

    public PageModule(Parcel source) {
        super(source);
        // These are read after the base fields, with followable stored as a single byte.
        followable = source.readByte() != 0;
        viewName = source.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeByte((byte)(followable ? 1 : 0));
        dest.writeString(viewName);
    }
}
