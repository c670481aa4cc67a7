/*
 * Holds one page of content list data built from JSON, from a PageModule or from a Parcel. It
 * keeps a ContentDetailsPresenter fed with every batch passed to addItems. The nested factory
 * builds instances from JSON under the type name "content list". parse and parseWithContent wrap
 * an existing page module and return null when its JSON cannot be read.
 */
package com.sellalia.common.catalog.feed;

import android.os.Parcel;
import android.os.Parcelable;

import com.sellalia.common.catalog.feed.model.AdapterHolder;
import com.sellalia.common.network.content.ContentBase;
import com.sellalia.common.network.content.ContentListModule;
import com.sellalia.common.network.content.Content;
import com.sellalia.common.network.content.PageModule;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Contains content list from server response.
 */
public class ContentListResponse extends ContentListModule implements Parcelable
{
    /**
     * Created lazily by the first addItems call and given each batch after the base list has taken
     * it; null until then.
     */
    public ContentDetailsPresenter detailsPresenter;

    /**
     * Points at the adapter showing this list; set when the list is given to an endless adapter.
     */
    public AdapterHolder adapterHolder;


    public static final class ContentListResponseFactory implements PageModule.PageModuleFactory {
        @Override
        public final String getTypeName() {
            return "content list";
        }

        @Override
        public final PageModule create(JSONObject json) throws JSONException
        {
            return new ContentListResponse(json);
        }
    }

    public static ContentListResponse parse(PageModule page)
    {
        // A JSONException is swallowed, so callers get null instead of an exception.
        ContentListResponse response = null;
        try {
            response = new ContentListResponse(page);
        }
        catch (JSONException je) {}

        return response;
    }

    public static ContentListResponse parseWithContent(SingleContentItem single)
    {
        // With non-null content, the parsed items are replaced by a one-element list holding just
        // that item; otherwise the response is returned as parsed.
        ContentListResponse response = parse(single);
        Content content = single.content;
        if (response != null && content != null) {
            List<Content> items = new ArrayList<Content>(1);
            items.add(content);
            response.replaceItems(items);
        }
        return response;
    }


    public ContentListResponse(JSONObject json) throws JSONException
    {
        super(json);
    }

    private ContentListResponse(ContentBase base) throws JSONException
    {
        super(base);
    }

    public ContentListResponse(ContentBase base, List<? extends Content> items)
            throws JSONException
    {
        super(base, items);
    }


    public ContentListResponse(Parcel in)
    {
        super(in);
    }


    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // detailsPresenter is not written to the parcel. A restored instance has one only if addItems
        // runs again.
        super.writeToParcel(dest,  flags);
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    public static final Parcelable.Creator<ContentListResponse> CREATOR = new Parcelable.Creator<ContentListResponse>()
    {
        public ContentListResponse createFromParcel(Parcel in)
        {
            return new ContentListResponse(in);
        }

        @Override
        public ContentListResponse[] newArray(int size)
        {
            return new ContentListResponse[size];
        }
    };

    @Override
    public final synchronized void addItems(List<? extends Content> items)
    {
        // The base list takes the batch first. Because the method is synchronized, two callers on
        // the same instance cannot both create detailsPresenter.
        super.addItems(items);

        if (detailsPresenter == null) {
            detailsPresenter = new ContentDetailsPresenter();
        }
        detailsPresenter.addItems(items);
    }
}
