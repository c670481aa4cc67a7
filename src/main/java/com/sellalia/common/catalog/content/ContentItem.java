/*
 * Base catalog entry shared by the article, gallery, image and video types. It holds ids, counters
 * and thumbnail URLs (the setter fills slots 0 to 3), and turns them into cropped image URLs sized
 * either for the screen or for dimension resources. Subclass Parcel constructors call super(in)
 * first, so this class consumes its fields before theirs. Items sort newest first by publishedAt.
 * Equality uses runtime class, type and contentId, and hashCode uses type and contentId.
 */
package com.sellalia.common.catalog.content;

import android.content.Context;
import android.content.res.Resources;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.DisplayMetrics;

import com.sellalia.common.catalog.R;
import com.sellalia.common.catalog.util.CatalogUtils;
import com.sellalia.common.network.content.Content;

import java.util.Date;

/**
 * Base for catalog entries. A Parcel carries only type, subTypeId, contentId, shareUrl, contentCount,
 * thumbnails, viewCount and commentCount; imageAltText, seriesId, categoryId, siteId and
 * publishedAt are not restored.
 */
public class ContentItem implements Parcelable, Comparable {
    public final Class<?> contentClass = getClass();
    /**
     * Defaults to VIDEO; GalleryContent and ImageContent overwrite it in their constructors.
     */
    public Content.ContentType2 type = Content.ContentType2.VIDEO;

    public String imageAltText;
    public String shareUrl;
    public int subTypeId;
    public int contentId;
    public int contentCount;
    public int seriesId;
    public String[] thumbnailUrls;
    public int viewCount;
    public int commentCount;

    public int categoryId;
    public int siteId;

    public Date publishedAt;

    // custom thumbnail resolving
    private String[] resolvedThumbnailUrls;
    /**
     * Starts at -1, so the first sized lookup with any other size allocates resolvedThumbnailUrls
     * before it is read.
     */
    private int cachedThumbnailSize = -1;

    /**
     * Orders by publishedAt descending, because obj is compared to this: an item published later
     * than obj gets a negative result and sorts first. A null argument gives 1, and a
     * non-ContentItem argument fails the cast with ClassCastException.
     */
    @Override
    public int compareTo (Object o) {
        ContentItem obj = (ContentItem) o;
        if(obj == null)
            return 1;
        if(obj.publishedAt == null || this.publishedAt == null)
            return (this.publishedAt == null ? 1 : 0) - (obj.publishedAt == null ? 1 : 0);
        return obj.publishedAt.compareTo(this.publishedAt);
    }

    public ContentItem () {

    }

    /**
     * Reads fields in exactly the order writeToParcel writes them. A count of 0 leaves
     * thumbnailUrls null, and a positive count pre-sizes the array that readStringArray fills.
     */
    protected ContentItem (Parcel in) {
        type = Content.ContentType2.typeById(in.readInt());
        subTypeId = in.readInt();
        contentId = in.readInt();
        shareUrl = in.readString();
        contentCount = in.readInt();
        final int count = in.readInt();
        if(count > 0) {
            thumbnailUrls = new String[count];
            in.readStringArray(thumbnailUrls);
        }
        viewCount = in.readInt();
        commentCount = in.readInt();
    }

    @Override
    public int describeContents () {
        return 0;
    }

    @Override
    public void writeToParcel (Parcel dest, int flags) {
        dest.writeInt(type.ordinal());
        dest.writeInt(subTypeId);
        dest.writeInt(this.contentId);
        dest.writeString(shareUrl);
        dest.writeInt(contentCount);
        // The count goes ahead of the array so the reader can size it; a null array and an empty
        // array both write 0 and no array.
        final int count = getThumbnailCount();
        dest.writeInt(count);
        if(count > 0) {
            dest.writeStringArray(thumbnailUrls);
        }
        dest.writeInt(viewCount);
        dest.writeInt(commentCount);
    }

    public final int getThumbnailCount () {
        return thumbnailUrls == null ? 0 : thumbnailUrls.length;
    }

    /**
     * Stores url in slot index, growing the array to index + 1 and copying existing entries, so a
     * one-slot array given index 2 becomes three slots with slot 1 null. Null or empty urls and
     * indexes of 4 or more are ignored, and index must not be negative.
     */
    public final void setThumbnailUrl (String url, int index) {
        if(url == null || url.length() <= 0 || index >= 4)
            return;
        if(thumbnailUrls == null)
            thumbnailUrls = new String[index+1];
        else if(index >= thumbnailUrls.length) {
            String[] old = thumbnailUrls;
            thumbnailUrls = new String[index+1];
            System.arraycopy(old, 0, thumbnailUrls, 0, old.length);
        }
        thumbnailUrls[index] = url;
    }

    /**
     * Returns slot 0, and when cropIfNeeded is true asks CatalogUtils.getCroppedUrl for a version
     * sized to the screen. Galleries use a 4:3 ratio capped at 400x300; all other types use 16:9
     * capped at 550x309. Returns null when there are no thumbnails.
     */
    public String getThumbnailUrl (Context context, boolean cropIfNeeded) {
        String url = thumbnailUrls == null ? null : thumbnailUrls[0];
        if(thumbnailUrls != null && cropIfNeeded) {
            int targetWidth;
            int targetHeight;
            int maxWidth;
            int maxHeight;
            final DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
            final int videoWidth;
            final int videoHeight;
            if(type == Content.ContentType2.GALLERY) {
                videoWidth = 4;
                videoHeight = 3;
                maxWidth = 400;
                maxHeight = 300;
            } else {
                videoWidth = 16;
                videoHeight = 9;
                maxWidth = 550;
                maxHeight = 309;
            }
            // The cross-multiplied test avoids division: a screen that is narrower than the ratio
            // fixes the width, and otherwise the height is fixed. For a 1920x1080 screen at 16:9,
            // 17280 <= 17280 picks width 1920 and height 9 * 1920 / 16 = 1080, which the caps
            // below cut to 550x309.
            if (displayMetrics.widthPixels * videoHeight <= displayMetrics.heightPixels * videoWidth) {
                targetWidth = displayMetrics.widthPixels;
                targetHeight = videoHeight * targetWidth / videoWidth;
            } else {
                targetHeight = displayMetrics.heightPixels;
                targetWidth = videoWidth * targetHeight / videoHeight;
            }
            // the resulting dimensions can't be larger than the defined ones
            targetWidth = Math.min(targetWidth, maxWidth);
            targetHeight = Math.min(targetHeight, maxHeight);
            url = CatalogUtils.getCroppedUrl(url, targetWidth, targetHeight);
        }
        return url;
    }

    /**
     * Returns a cropped URL for slot index, or null when there are no thumbnails, index is past
     * the end, or the slot is empty. A size of 1 or 2 selects its own dimension resources and any
     * other value the default ones; galleries also pick separate resources for slot 0 and for
     * later slots.
     */
    public String getThumbnailUrl (Context context, int index, int size) {
        if(thumbnailUrls == null || index >= thumbnailUrls.length)
            return null;
        // A new size or a changed thumbnail count discards resolvedThumbnailUrls and allocates an
        // empty array of matching length.
        if(size != cachedThumbnailSize || resolvedThumbnailUrls.length != thumbnailUrls.length) {
            cachedThumbnailSize = size;
            resolvedThumbnailUrls = new String[thumbnailUrls.length];
        }
        String url = resolvedThumbnailUrls[index];
        if(url == null) {
            url = thumbnailUrls[index];
            if(url == null)
                return null;
            int maxWidth;
            int maxHeight;
            int targetWidth;
            int targetHeight;
            if(type == Content.ContentType2.GALLERY) {
                maxWidth = 400;
                maxHeight = 300;
                switch (size) {
                    case 1:
                        if(index == 0) {
                            // targetWidth and targetHeight hold resource ids at this point and
                            // become pixel sizes only after getDimensionPixelSize below.
                            targetWidth = R.dimen.thumbnail_gallery_medium_primary_width;
                            targetHeight = R.dimen.thumbnail_gallery_medium_primary_height;
                        } else {
                            targetWidth = R.dimen.thumbnail_gallery_medium_background_width;
                            targetHeight = R.dimen.thumbnail_gallery_medium_background_height;
                        }
                        break;
                    case 2:
                        if(index == 0) {
                            targetWidth = R.dimen.thumbnail_gallery_large_primary_width;
                            targetHeight = R.dimen.thumbnail_gallery_large_primary_height;
                        } else {
                            targetWidth = R.dimen.thumbnail_gallery_large_background_width;
                            targetHeight = R.dimen.thumbnail_gallery_large_background_height;
                        }
                        break;
                    default:
                        if(index == 0) {
                            targetWidth = R.dimen.thumbnail_gallery_small_primary_width;
                            targetHeight = R.dimen.thumbnail_gallery_small_primary_height;
                        } else {
                            targetWidth = R.dimen.thumbnail_gallery_small_background_width;
                            targetHeight = R.dimen.thumbnail_gallery_small_background_height;
                        }
                        break;
                }
            } else {
                maxWidth = 550;
                maxHeight = 309;
                switch (size) {
                    case 1:
                        targetWidth = R.dimen.thumbnail_video_medium_width;
                        targetHeight = R.dimen.thumbnail_video_medium_height;
                        break;
                    case 2:
                        targetWidth = R.dimen.thumbnail_video_large_width;
                        targetHeight = R.dimen.thumbnail_video_large_height;
                        break;
                    default:
                        targetWidth = R.dimen.thumbnail_video_small_width;
                        targetHeight = R.dimen.thumbnail_video_small_height;
                        break;
                }
            }
            final Resources resources = context.getResources();
            // the resulting dimensions can't be larger than the defined ones
            targetWidth = Math.min(resources.getDimensionPixelSize(targetWidth), maxWidth);
            targetHeight = Math.min(resources.getDimensionPixelSize(targetHeight), maxHeight);
            url = CatalogUtils.getCroppedUrl(url, targetWidth, targetHeight);
        }
        return url;
    }

    @Override
    public int hashCode () {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((type == null) ? 0 : type.hashCode());
        result = prime * result + contentId;
        return result;
    }

    @Override
    public boolean equals (Object o) {
        if (this == o)
            return true;
        // Requires the exact runtime class, so an ArticleContent and a VideoContent with the same
        // VIDEO type and contentId are not equal.
        if (o == null || getClass() != o.getClass())
            return false;
        ContentItem other = (ContentItem) o;
        return type == other.type && contentId == other.contentId;
    }

    public static final Creator<ContentItem> CREATOR = new Creator<ContentItem>() {
        @Override
        public ContentItem createFromParcel (Parcel in) {
            return new ContentItem(in);
        }

        @Override
        public ContentItem[] newArray (int size) {
            return new ContentItem[size];
        }
    };
}
