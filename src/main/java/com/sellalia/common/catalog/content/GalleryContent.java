/*
 * Gallery catalog entry that adds a title, description and token to ContentItem and exposes the
 * title and description through ThumbnailContent. Both constructors set type to GALLERY. That type
 * makes ContentItem's thumbnail methods use the 4:3 ratio, the 400x300 cap and the gallery
 * dimension resources.
 */
package com.sellalia.common.catalog.content;

import android.os.Parcel;
import android.os.Parcelable;

import com.sellalia.common.network.content.Content;
import com.sellalia.common.view.thumbnail.ThumbnailContent;

public class GalleryContent extends ContentItem implements Parcelable, ThumbnailContent {
    public String title;
    public String description;
    public String token;

    @Override
    public int describeContents () {
        return 0;
    }

    @Override
    public void writeToParcel (Parcel dest, int flags) {
        // The order is base, title, description, token; GalleryContent(Parcel) must read in the
        // same order.
        super.writeToParcel(dest, flags);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(token);
    }

    public GalleryContent () {
        this.type = Content.ContentType2.GALLERY;
    }

    /**
     * super(in) assigns the parcelled type first, so GALLERY is set again afterwards; unlike in
     * ImageContent and VideoContent, the token survives parcelling here.
     */
    protected GalleryContent (Parcel in) {
        super(in);
        this.type = Content.ContentType2.GALLERY;
        title = in.readString();
        description = in.readString();
        token = in.readString();
    }

    @Override
    public String getTitle () {
        return title;
    }

    @Override
    public String getDescription () {
        return description;
    }

    /**
     * Returns 0 rather than the inherited commentCount field.
     */
    @Override
    public int getCommentCount () {
        return 0;
    }

    @Override
    public int getVideoCount () {
        return 0;
    }

    @Override
    public String getContentPartnerName () {
        return null;
    }

    @Override
    public int getPrerollAllowed () {
        return 3;
    }

    @Override
    public int getFlagResId (int resId) {
        return 0;
    }

    /**
     * Rebuilds a GalleryContent through the Parcel constructor, so unmarshalled objects keep their
     * subclass.
     */
    public static final Parcelable.Creator<GalleryContent> CREATOR = new Parcelable.Creator<GalleryContent>() {
        @Override
        public GalleryContent createFromParcel (Parcel in) {
            return new GalleryContent(in);
        }

        @Override
        public GalleryContent[] newArray (int size) {
            return new GalleryContent[size];
        }
    };
}
