/*
 * Image catalog entry with a title, description, static URL and pixel size, of which only the
 * title and description are exposed through ThumbnailContent. Because its type is IMAGE rather
 * than GALLERY, ContentItem's thumbnail methods treat it like a video. It therefore gets the 16:9
 * ratio, the 550x309 cap and the video dimension resources.
 */
package com.sellalia.common.catalog.content;

import android.os.Parcel;
import android.os.Parcelable;

import com.sellalia.common.network.content.Content;
import com.sellalia.common.view.thumbnail.ThumbnailContent;

/**
 * Both constructors force type to IMAGE. staticUrl, imageWidth and imageHeight are not parcelled and come
 * back at defaults.
 */
public class ImageContent extends ContentItem implements Parcelable, ThumbnailContent {
    public String title;
    public String description;

    public String staticUrl;
    public int imageWidth;
    public int imageHeight;

    @Override
    public int describeContents () {
        return 0;
    }

    /**
     * Base fields go first, then title and description, matching the order ImageContent(Parcel)
     * reads them.
     */
    @Override
    public void writeToParcel (Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(title);
        dest.writeString(description);
    }

    public ImageContent () {
        this.type = Content.ContentType2.IMAGE;
    }

    /**
     * super(in) sets type from the parcel, and the next line replaces it with IMAGE.
     */
    protected ImageContent (Parcel in) {
        super(in);
        this.type = Content.ContentType2.IMAGE;
        title = in.readString();
        description = in.readString();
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
     * Rebuilds through the Parcel constructor, so the result is an ImageContent and not a plain
     * ContentItem.
     */
    public static final Parcelable.Creator<ImageContent> CREATOR = new Parcelable.Creator<ImageContent>() {
        @Override
        public ImageContent createFromParcel (Parcel in) {
            return new ImageContent(in);
        }

        @Override
        public ImageContent[] newArray (int size) {
            return new ImageContent[size];
        }
    };
}
