/*
 * Article catalog entry that adds a title and description to ContentItem and serves them through
 * ThumbnailContent, while the other ThumbnailContent getters return fixed values. Its type is
 * never set here, so it keeps the base default VIDEO, or whatever type the parcel held.
 */
package com.sellalia.common.catalog.content;

import android.os.Parcel;
import android.os.Parcelable;

import com.sellalia.common.view.thumbnail.ThumbnailContent;

public class ArticleContent extends ContentItem implements Parcelable, ThumbnailContent {
    public String title;
    public String description;

    @Override
    public int describeContents () {
        return 0;
    }

    /**
     * Writes the base fields first, then title and description; ArticleContent(Parcel) reads them
     * back in that order.
     */
    @Override
    public void writeToParcel (Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(title);
        dest.writeString(description);
    }

    public ArticleContent () {

    }

    /**
     * super(in) must run first so the base fields are consumed before title and description are
     * read.
     */
    protected ArticleContent (Parcel in) {
        super(in);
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

    /**
     * Fixed value 3, the same value the gallery, image and video types return.
     */
    @Override
    public int getPrerollAllowed () {
        return 3;
    }

    @Override
    public int getFlagResId (int resId) {
        return 0;
    }

    public static final Parcelable.Creator<ArticleContent> CREATOR = new Parcelable.Creator<ArticleContent>() {
        @Override
        public ArticleContent createFromParcel (Parcel in) {
            return new ArticleContent(in);
        }

        @Override
        public ArticleContent[] newArray (int size) {
            return new ArticleContent[size];
        }
    };
}
