/*
 * Fills a GalleryContent from one content JSON object by mapping a few recognised keys onto its
 * fields. A static map from lower-cased JSON key to ContentItemField is built once and passed to
 * the BaseContentParser constructor, and parseField handles one matched field at a time. Most
 * listed fields are recognised but store nothing. Both publishedDate and contentDatePosted can set
 * publishedAt, and whichever is handled later wins.
 */
package com.sellalia.common.catalog.json;

import android.text.TextUtils;

import com.sellalia.common.catalog.content.ContentItem;
import com.sellalia.common.catalog.content.DateInfo;
import com.sellalia.common.catalog.content.GalleryContent;
import com.sellalia.common.util.AppUtils;
import com.sellalia.common.util.DebugLog;

import java.util.HashMap;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public final class ContentItemParser extends BaseContentParser {

    /**
     * Keys are lower-cased with Locale.US, so the stored form does not change with the device's
     * default locale.
     */
    private static HashMap<String, ContentItemField> fieldsByName = new HashMap<String, ContentItemField>();

    static {
        for (ContentItemField field : ContentItemField.values()) {
            fieldsByName.put(field.jsonKey.toLowerCase(Locale.US), field);
        }
    }

    enum ContentItemField {

        TITLE ("title"),
        DESCRIPTION ("description"),
        URI ("uri"),
        PUBLISHED_DATE ("publishedDate"),
        PUBLISHED_END_DATE ("publishedEndDate"),
        UPLOADED_BY ("uploadedBy"),
        AUDIENCE_RATING ("audienceRating"),
        GENRE ("genre"),
        TOKEN ("token"),
        AD_FRIENDLY ("adFriendly"),
        SPONSORSHIP_START_DATE ("sponsorshipStartDate"),
        SPONSORSHIP_END_DATE ("sponsorshipEndDate"),
        CONTENT_META_DATA ("contentMetaData"),
        LOGGED_IN_USER ("loggedInUser"),
        CURATED_CONTENT ("curatedContent"),
        AD_ID ("adId"),
        WHEN_POSTED ("whenPosted"),
        META_TITLE ("metaTitle"),
        META_DESCRIPTION ("metaDescription"),
        CONTENT_DATE_POSTED ("contentDatePosted"),
        FILTER_BY ("filterBy"),
        CONTENT_CURATED_CONTENT ("contentCuratedContent"),
        PUBLISH_END_DATE ("publishEndDate"),
        CHECK_SUM ("checkSum"),
        UPLOAD_TOKEN ("uploadToken"),
        PARENT_CONTENT_ID ("parentContentId"),
        MIME_TYPE ("mimeType"),
        PUBLISH_DATE ("publishDate"),
        CONTENT_CHANNEL_ID ("contentChannelId"),
        SERIES_EPISODE_NUMBER_ID ("seriesEpisodeNumberId"),
        LEGACY_URL ("legacyUrl"),
        SERIES_ID ("seriesId");

        public final String jsonKey;

        ContentItemField(String key) {
            jsonKey = key;
        }
    }
    
    /**
     * Created on the first getInstance call and reused after that.
     */
    private static ContentItemParser instance;
    public static ContentItemParser getInstance() {
        if (null == instance) {
            instance = new ContentItemParser();
        }
        return instance;
    }
    
    protected ContentItemParser() {
        super(fieldsByName);
    }

    @Override
    protected final void parseField(JSONObject data, Enum rawField, ContentItem item)
            throws JSONException {
        ContentItemField field = (ContentItemField) rawField;
        // The cast needs the item to be a GalleryContent, which createItem supplies.
        GalleryContent content = (GalleryContent) item;
        switch (field) {
        case TOKEN:
            content.token = data.getString(field.jsonKey);
            break;
        case PUBLISHED_DATE:
            // getString throws JSONException for a missing value. An empty string leaves
            // publishedAt unchanged.
            final String publishDate = data.getString(field.jsonKey);
            if (!TextUtils.isEmpty(publishDate)) {
                content.publishedAt = AppUtils.parseDate(publishDate);
            }
            break;
        case TITLE:
            content.title = data.getString(field.jsonKey);
            break;
        case DESCRIPTION:
            content.description = data.getString(field.jsonKey);
            break;
        case AUDIENCE_RATING:
            // Recognised, but nothing is stored.
            break;
        case CONTENT_DATE_POSTED:
            try {
                // Any failure here is caught and logged at info level, leaving publishedAt as it
                // was. This includes a value that is not an object and a null DateInfo result.
                final DateInfo dateInfo = (DateInfo) PostedDateParser.getInstance().parse(data.getJSONObject(field.jsonKey));
                if (null != dateInfo.date) {
                    content.publishedAt = dateInfo.date;
                }
            } catch (Exception e) {
                DebugLog.logInfo(tag, "Error parsing data for item: ContentDatePosted");
            }
            break;
        // The other recognised fields are accepted without being stored.
        default:
            break;
        }
    }

    @Override
    protected final Object createItem() {
        return new GalleryContent();
    }
    
}
