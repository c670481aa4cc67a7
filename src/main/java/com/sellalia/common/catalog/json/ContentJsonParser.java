/*
 * Maps a content JSON object onto a VideoContent. The lazily created singleton passes its
 * key-to-enum map to the JsonParser base, createItem supplies a fresh VideoContent, and parseField
 * writes the target for each ContentField it is given. Several keys feed the same target, so their
 * order matters: siteId, uri, audioFileUri and dateCreated only fill values still unset, while
 * datePosted, publishDate and the two media arrays overwrite. Nested arrays go through small
 * JsonObjectParser factories and JsonUtils.parseList, and alternateMedia is parsed recursively
 * with this same parser.
 */
package com.sellalia.common.catalog.json;

import android.text.Html;
import android.text.TextUtils;

import com.sellalia.common.catalog.content.CatalogContent;
import com.sellalia.common.catalog.content.MediaRendition;
import com.sellalia.common.catalog.content.VideoContent;
import com.sellalia.common.network.content.Content.ContentType2;
import com.sellalia.common.util.AppUtils;
import com.sellalia.common.util.JsonUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ContentJsonParser extends JsonParser {

    private static ContentJsonParser instance;
    private static final HashMap<String, ContentField> fieldsByName = new HashMap<>();

    // Forces the enum to register its keys once the map exists.
    static {
        ContentField.values();
    }


    /**
     * Creates the instance on the first call and returns that same object on every later call.
     */
    public static ContentJsonParser getInstance() {
        if (instance == null) {
            instance = new ContentJsonParser();
        }
        return instance;
    }


    private ContentJsonParser() {
        super(fieldsByName);
    }


    @Override
    protected final Object createItem() {
        // parseField and the alternateMedia branch cast items to VideoContent, so the item created
        // here must stay a VideoContent.
        return new VideoContent();
    }


    @Override
    protected final void parseField(JSONObject object, Enum fieldEnum, Object item) throws JSONException {
        // The casts expect a ContentField from this parser's map and the item from createItem; any
        // other enum or item type throws ClassCastException.
        ContentField field = (ContentField) fieldEnum;
        VideoContent content = (VideoContent) item;

        switch (field) {

            // string fields

            case TITLE:
                // getString throws JSONException when title is missing. Keys below read with get*
                // throw the same way, while opt* reads fall back to an empty string, 0 or false.
                content.title = object.getString(field.key);
                break;
            case DESCRIPTION:
                // Html.fromHtml parses the description as HTML and toString drops the markup, so
                // "<b>Hi</b> &amp; bye" is stored as "Hi & bye".
                content.description = Html.fromHtml(object.getString(field.key)).toString();
                break;
            case TYPE:
                // The numeric contentType goes through ContentType2.typeById and the result is
                // stored without any check.
                content.type = ContentType2.typeById(object.getInt(field.key));
                break;
            case CONTENT_PARTNER_NAME:
                // optString gives an empty string for a missing key, and anything
                // AppUtils.isEmptyOrNull accepts is stored as an empty string, so partnerName is
                // never left null here.
                String partnerName = object.optString(field.key);
                content.partnerName = AppUtils.isEmptyOrNull(partnerName) ? "" : partnerName;
                break;
            case MPAA_RATING:
                String mpaaRating = object.optString(field.key);
                content.mpaaRating = AppUtils.isEmptyOrNull(mpaaRating) ? "" : mpaaRating;
                break;
            case AUDIO_URI:
                // Keeps an audioFileUri that is already set; this key only fills an empty one.
                if (TextUtils.isEmpty(content.audioFileUri)) {
                    content.audioFileUri = object.getString(field.key);
                }
                break;
            case THIRD_PARTY_UNIQUE_ID:
                content.thirdPartyId = object.getString(field.key);
                break;
            case HLS_URI:
                content.hlsUri = object.getString(field.key);
                break;

            // int fields

            case VIEW_COUNT:
                content.viewCount = object.getInt(field.key);
                break;
            case COMMENT_COUNT:
                content.commentCount = object.getInt(field.key);
                break;
            case ID:
                content.contentId = object.getInt(field.key);
                break;
            case CONTENT_SUB_TYPE:
                content.subTypeId = object.getInt(field.key);
                break;
            case PREROLL_ALLOWED:
                // optInt yields 0 when prerollAllowed is missing or not numeric, instead of
                // throwing.
                content.prerollAllowed = object.optInt(field.key);
                break;
            case SITE:
                // Reads the nested site object's id; an absent id gives 0 unless a positive siteId
                // is already set, which is kept. Throws if site is not an object.
                int siteId = object.getJSONObject(field.key).optInt("id");
                if (siteId > 0 || content.siteId <= 0) {
                    content.siteId = siteId;
                }
                break;
            case SITE_ID:
                // siteId is a fallback: it only fills siteId while no positive id is set, so a
                // positive site id parsed first is kept.
                if (content.siteId <= 0) {
                    content.siteId = object.optInt(field.key);
                }
                break;
            case CONTENT_TAGS:
                JSONArray array = object.optJSONArray(field.key);
                // A new ContentTagFactory is made per call, and each tag object becomes a Tag.
                // optJSONArray gives null for a missing or non-array value, and that null is
                // passed to parseList as it is.
                content.contentTags = JsonUtils.parseList(array, new ContentTagFactory(this));
                break;

            // date fields

            case LIVE_STREAM_DATE:
                // Throws when the key is missing; an empty string leaves liveStreamDate unchanged.
                String dateString = object.getString(field.key);
                if (!AppUtils.isEmptyOrNull(dateString)) {
                    content.liveStreamDate = AppUtils.parseDate(dateString);
                }
                break;
            case DATE_POSTED:
            case PUBLISH_DATE:
                // datePosted and publishDate both overwrite publishedAt, so when both are present
                // the one handled later wins; an empty string keeps the current date.
                dateString = object.getString(field.key);
                if (!AppUtils.isEmptyOrNull(dateString)) {
                    content.publishedAt = AppUtils.parseDate(dateString);
                }
                break;
            case DATE_CREATED:
                // dateCreated is only a fallback: it is skipped once publishedAt is set, and a
                // later datePosted or publishDate replaces it anyway. For example, dateCreated
                // followed by publishDate leaves the publishDate value.
                if (content.publishedAt == null) {
                    dateString = object.getString(field.key);
                    if (!AppUtils.isEmptyOrNull(dateString)) {
                        content.publishedAt = AppUtils.parseDate(dateString);
                    }
                }
                break;

            // url fields

            case PLAYBACK_URL:
                content.playbackUrl = object.getString(field.key);
                break;
            case SHARE_URL:
                // optString plus trim never yields null; a missing key stores an empty shareUrl.
                content.shareUrl = object.optString(field.key).trim();
                break;
            case URI:
                // uri only fills shareUrl while it is empty, so a non-empty shareUrl parsed first is
                // kept.
                if (TextUtils.isEmpty(content.shareUrl)) {
                    content.shareUrl = object.optString(field.key).trim();
                }
                break;
            case TOKEN:
                content.token = object.getString(field.key);
                break;
            case AVATAR_URL:
                // The URL is trimmed, so "  x.png " is stored as "x.png", and a missing key stores
                // an empty string.
                content.avatarUrl = object.optString(field.key).trim();
                break;

            // array content

            case THUMBNAILS:
                // i counts only the URLs that were stored, so the slots stay contiguous: URLs "a",
                // "" and "b" land in slots 0 and 1.
                int i = 0;
                // getJSONArray throws when thumbnails is missing; getJSONObject and
                // getString("url") throw when an element is not an object or has no url.
                array = object.getJSONArray(field.key);
                if (array != null) {
                    for (int j = 0, s = array.length(); j < s; j++) {
                        JSONObject eo = array.getJSONObject(j);
                        if (eo != null) {
                            String url = eo.getString("url");
                            if (!AppUtils.isEmptyOrNull(url)) {
                                content.setThumbnailUrl(url, i++);
                            }
                        }
                    }
                }
                break;
            case AD_BREAKS:
                // A missing or non-array adBreaks value throws JSONException; each element becomes
                // an AdBreak through AdBreakFactory.
                array = object.getJSONArray(field.key);
                content.adBreaks = JsonUtils.parseList(array, new AdBreakFactory(this));
                break;
            case MEDIA_FILES:
            case CONTENT_MEDIA:
                // mediaFiles and contentMedia share this branch; the last non-empty array replaces
                // mediaFiles.
                array = object.optJSONArray(field.key);
                if (array != null) {
                    int s = array.length();
                    // A missing key leaves mediaFiles as they were; an empty array only makes sure
                    // the list exists.
                    if (content.mediaFiles == null) {
                        content.mediaFiles = new ArrayList<>(s);
                    }
                    if (s > 0) {
                        // Clearing empties the old list object for anything else holding it;
                        // mediaFiles then points at the new list built by MediaFileFactory.
                        content.mediaFiles.clear();
                        content.mediaFiles = JsonUtils.parseList(array, new MediaFileFactory(this));
                        // streamUrl is only filled while it is empty, from the first rendition
                        // with a non-empty uri. Renditions with uris "", "a.m3u8" and "b.mp4" give
                        // "a.m3u8", and a second array does not change it.
                        if (AppUtils.isEmptyOrNull(content.streamUrl)) {
                            for (MediaRendition mediaFile : content.mediaFiles) {
                                if (!AppUtils.isEmptyOrNull(mediaFile.uri)) {
                                    content.streamUrl = mediaFile.uri;
                                    break;
                                }
                            }
                        }
                    }
                }
                break;
            case MOVIE_CATEGORIES:
                array = object.optJSONArray(field.key);
                // categories becomes a list of categoryName strings, one for each object in the
                // array under the key category.
                content.categories = JsonUtils.parseList(array, new MovieCategoryFactory(this));
                break;
            case CHANNELS:
                array = object.optJSONArray(field.key);
                // Each channel object becomes a ContentRef through a new ChannelFactory.
                content.channels = JsonUtils.parseList(array, new ChannelFactory(this));
                break;
            case ARTICLE_SECTIONS:
                array = object.optJSONArray(field.key);
                content.articleSections = JsonUtils.parseList(array, new ArticleSectionFactory(this));
                break;
            case NEXT_ARTICLE:
                // optJSONObject returns null for a missing or non-object nextArticle, which leaves
                // nextArticle untouched.
                JSONObject nae = object.optJSONObject(field.key);
                if (nae != null) {
                    CatalogContent next = new CatalogContent(nae);
                    // The nested object's defaultThumbnail URL is written to this content's
                    // thumbnail slot 0, not to next; getString throws when that thumbnail has no
                    // url.
                    JSONObject thumb = nae.optJSONObject("defaultThumbnail");
                    if (thumb != null) {
                        String url = thumb.getString("url");
                        if (!AppUtils.isEmptyOrNull(url)) {
                            content.setThumbnailUrl(url, 0);
                        }
                    }
                    content.nextArticle = next;
                }
                break;

            case LIVE_STREAM:
                // getBoolean throws when isStream is missing or cannot be read as a boolean.
                content.isLive = object.getBoolean(field.key);
                break;
            case PREMIUM:
                content.isFavorite = object.getBoolean(field.key);
                break;
            case SUBSCRIPTION_LEVEL:
                content.adRequirement = object.getInt(field.key);
                break;
            case MEMBER_LAST_WATCH:
                JSONObject content2 = object.optJSONObject(field.key);
                if (content2 != null) {
                    // Only videoPositionInSeconds is read, and a missing value stores 0.
                    content.watchPosition = content2.optInt("videoPositionInSeconds");
                }
                break;
            case CONTENT_LICENSE:
                content2 = object.optJSONObject(field.key);
                // channelId takes partnerName only when showLicenseMessage is true; a false or
                // missing flag leaves channelId as it was.
                if (content2 != null && content2.optBoolean("showLicenseMessage")) {
                    content.channelId = content2.optString("partnerName");
                }
                break;
            case EMBED_CODE:
                content.embedCode = object.optString(field.key);
                break;
            case FREE_PREVIEW_VIEW:
                content2 = object.optJSONObject(field.key);
                if (content2 != null) {
                    // Both counts use optInt, so a missing count is stored as 0.
                    content.width2 = content2.optInt("freePreviewViewCount");
                    content.height2 = content2.optInt("remainingFreePreviewViewCount");
                }
                break;
            case SPONSORED:
                content.sponsored = object.optBoolean(field.key);
                break;
            case SERIES_NAME:
                content.seriesName = object.getString(field.key);
                break;
            case ALTERNATE_MEDIA:
                array = object.optJSONArray(field.key);
                if (array != null && array.length() > 0) {
                    // Only the first element is parsed, recursively through this parser, and cast
                    // to VideoContent. Later elements are ignored, and an empty or missing array
                    // leaves alternateMedia unchanged.
                    content.alternateMedia = (VideoContent) parse(array.getJSONObject(0));
                }
                break;
            // Keys that are registered but have no branch, such as thirdPartyUrl and
            // contentRelations, end up here and are ignored.
            default:
                break;
        }
    }


    enum ContentField {

        THIRD_PARTY_UNIQUE_ID("thirdPartyUniqueId"),
        VIEW_COUNT("viewCount"),
        DATE_POSTED("datePosted"),
        DATE_CREATED("dateCreated"),
        PUBLISH_DATE("publishDate"),
        TITLE("title"),
        DESCRIPTION("description"),
        MEDIA_FILES("mediaFiles"),
        ARTICLE_SECTIONS("articleSections"),
        HLS_URI("hlsUri"),
        ID("id"),
        THIRD_PARTY_URL("thirdPartyUrl"), // ignored
        THUMBNAILS("thumbnails"),
        AVATAR_URL("avatarUrl"),
        SHARE_URL("shareUrl"),
        URI("uri"),
        COMMENT_COUNT("commentCount"),
        TOKEN("token"),
        CONTENT_SUB_TYPE("contentSubType"),
        CONTENT_TAGS("contentTags"),
        AD_BREAKS("adBreaks"),
        CONTENT_PARTNER_NAME("contentPartnerName"),
        PREROLL_ALLOWED("prerollAllowed"),
        MPAA_RATING("mpaaRating"),
        /**
         * The JSON key for MOVIE_CATEGORIES is category and the key for LIVE_STREAM is isStream,
         * so these constant names differ from their keys.
         */
        MOVIE_CATEGORIES("category"),
        SITE("site"),
        SITE_ID("siteId"),
        CONTENT_MEDIA("contentMedia"),
        CONTENT_RELATIONS("contentRelations"), // ignored
        LIVE_STREAM("isStream"),
        NEXT_ARTICLE("nextArticle"),
        TYPE("contentType"),
        AUDIO_URI("audioFileUri"),
        PLAYBACK_URL("playbackUrl"),
        LIVE_STREAM_DATE("livestreamDate"),
        MEMBER_LAST_WATCH("memberLastWatch"),
        PREMIUM("isPremium"),
        SUBSCRIPTION_LEVEL("minimumSubscriptionLevel"),
        CONTENT_LICENSE("contentLicense"),
        EMBED_CODE("embedCode"),
        FREE_PREVIEW_VIEW("freePreviewView"),
        SPONSORED("sponsored"),
        CHANNELS("channels"),
        SERIES_NAME("seriesName"),
        ALTERNATE_MEDIA("alternateMedia")
        ;


        public final String key;

        ContentField(String key) {
            this.key = key;
            // Each key is registered lower-cased with Locale.US, so THIRD_PARTY_UNIQUE_ID is held
            // under thirdpartyuniqueid.
            fieldsByName.put(key.toLowerCase(Locale.US), this);
        }
    }

}
