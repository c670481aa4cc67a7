/*
 * Video catalog entry carrying playback URLs, ad and access settings, tags, categories, channels,
 * and links to a next article and alternate media. Only the ContentItem fields plus title and
 * description are parcelled. Every other field comes back null, 0 or false, except adRequirement,
 * whose initializer restores NONE's value. The type is never set here, so it is VIDEO from the
 * base default or whatever the parcel held.
 */
package com.sellalia.common.catalog.content;

import android.os.Parcel;
import android.os.Parcelable;

import com.sellalia.common.network.MembershipManager;
import com.sellalia.common.network.content.AdBreak;
import com.sellalia.common.network.content.ContentRef;
import com.sellalia.common.view.thumbnail.ThumbnailContent;

import java.util.ArrayList;
import java.util.Date;

public final class VideoContent extends ContentItem implements Parcelable, ThumbnailContent {
    public String token;
    public String streamUrl;
    public String playbackUrl;
    public String hlsUri;
    public String title;
    public String description;

    public String mpaaRating;

    public int watchPosition;
    public int prerollAllowed;

    /** specifies the {@link MembershipManager.MembershipLevel} required to view this content entry */
    public int adRequirement = MembershipManager.MembershipLevel.NONE.value;

    public Date liveStreamDate;

    public boolean isLive;
    public boolean sponsored;
    public boolean isFavorite;

    public ArrayList<AdBreak> adBreaks;
    public ArrayList<MediaRendition> mediaFiles;
    public ArrayList<com.sellalia.common.network.content.Tag> contentTags;
    public ArrayList<String> categories;
    public ArrayList<ArticleSection> articleSections;
    public ArrayList<ContentRef> channels;
    public String partnerName;
    public String embedCode;
    public String audioFileUri;
    public String channelId;
    public String extra;
    public String avatarUrl;
    public String caption;
    /** the third-party (YouTube) id of the video */
    public String thirdPartyId;
    public String seriesName;
    public int width2;
    public int height2;

    public CatalogContent nextArticle;
    /** the first "alternateMedia" entry, played in place of this item's media without access */
    public VideoContent alternateMedia;

    public VideoContent () {}

    /**
     * super(in) consumes the base fields first; title and description follow in the order
     * writeToParcel writes them.
     */
    protected VideoContent (Parcel in) {
        super(in);
        title = in.readString();
        description = in.readString();
    }

    @Override
    public int describeContents () {
        return 0;
    }

    @Override
    public void writeToParcel (Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(title);
        dest.writeString(description);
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

    /**
     * Returns 1, where the article, gallery and image types return 0.
     */
    @Override
    public int getVideoCount () {
        return 1;
    }

    /**
     * Returns null; partnerName is not consulted here.
     */
    @Override
    public String getContentPartnerName () {
        return null;
    }

    /**
     * Returns the fixed value 3, not the prerollAllowed field.
     */
    @Override
    public int getPrerollAllowed () {
        return 3;
    }

    @Override
    public int getFlagResId (int resId) {
        return 0;
    }

    /**
     * Rebuilds through the Parcel constructor, so unmarshalled objects are VideoContent instances.
     */
    public static final Parcelable.Creator<VideoContent> CREATOR = new Parcelable.Creator<VideoContent>() {
        @Override
        public VideoContent createFromParcel (Parcel in) {
            return new VideoContent(in);
        }

        @Override
        public VideoContent[] newArray (int size) {
            return new VideoContent[size];
        }
    };
}
