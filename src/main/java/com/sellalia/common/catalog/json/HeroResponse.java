/*
 * A page module of type "hero" that keeps only the first entry of its "contentList", as a
 * CatalogContent whose URL is overridden with the module's viewName. HeroFactory lets the
 * PageModule factories build it from JSON by type name. The Parcel constructor, writeToParcel and
 * CREATOR carry the base fields first and then content, in that order.
 */
package com.sellalia.common.catalog.json;

import android.os.Parcel;
import android.os.Parcelable;

import com.sellalia.common.catalog.content.CatalogContent;
import com.sellalia.common.network.content.PageModule;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class HeroResponse extends PageModule implements Parcelable {

    public static final class HeroFactory implements PageModule.PageModuleFactory {

        @Override
        public String getTypeName() {
            // The module type this factory answers for.
            return "hero";
        }

        @Override
        public PageModule create(JSONObject json) throws JSONException {
            return new HeroResponse(json);
        }
    }

    public HeroResponse(final JSONObject json) throws JSONException {
        super(json);
        // An absent or empty list leaves content null, and entries after the first are ignored.
        final JSONArray contentList = json.optJSONArray("contentList");
        if (contentList != null && contentList.length() > 0) {
            content = new CatalogContent(contentList.getJSONObject(0));
            content.setOverrideUrl(viewName);
        }
    }

    public HeroResponse(Parcel in) {
        super(in);
        // Must read in the order writeToParcel wrote: base fields first, then content.
        content = in.readParcelable(CatalogContent.class.getClassLoader());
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

    public CatalogContent content;

    public static final Parcelable.Creator<HeroResponse> CREATOR = new Parcelable.Creator<HeroResponse>() {
        @Override
        public HeroResponse createFromParcel(Parcel in) {
            return new HeroResponse(in);
        }

        @Override
        public HeroResponse[] newArray(int size) {
            return new HeroResponse[size];
        }
    };
}
