/*
 * A page module that carries one CatalogContent, built from JSON through the nested factory under
 * the type name "current content" or restored from a Parcel. The item is written to and read from
 * the parcel right after the base module's fields, so writeToParcel and the Parcel constructor
 * must keep that same order.
 */
package com.sellalia.common.catalog.feed;

import android.os.Parcel;
import android.os.Parcelable;

import com.sellalia.common.catalog.content.CatalogContent;
import com.sellalia.common.network.content.PageModule;

import org.json.JSONException;
import org.json.JSONObject;

public final class CurrentContentResponse extends PageModule implements Parcelable
{
    public CatalogContent currentContent;

    public static final class CurrentContentResponseFactory implements PageModuleFactory {
        @Override
        public final String getTypeName() {
            return "current content";
        }

        @Override
        public final PageModule create(JSONObject json) throws JSONException
        {
            return new CurrentContentResponse(json);
        }
    }


    public CurrentContentResponse(Parcel in)
    {
        super(in);

        this.currentContent = in.readParcelable(CatalogContent.class.getClassLoader());
    }

    public CurrentContentResponse(JSONObject json) throws JSONException
    {
        super(json);

        // optJSONObject gives null when currentContent is absent, and the item is still
        // constructed from that. Its override URL is then set from the module's viewName.
        this.currentContent = new CatalogContent(json.optJSONObject("currentContent"));
        currentContent.setOverrideUrl(viewName);
    }


    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        super.writeToParcel(dest,  flags);

        dest.writeParcelable(this.currentContent, flags);
    }

    public static final Parcelable.Creator<CurrentContentResponse> CREATOR = new Parcelable.Creator<CurrentContentResponse>()
    {
        public CurrentContentResponse createFromParcel(Parcel in)
        {
            return new CurrentContentResponse(in);
        }

        @Override
        public CurrentContentResponse[] newArray(int size)
        {
            return new CurrentContentResponse[size];
        }
    };
}
