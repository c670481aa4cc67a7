/*
 * Shared base for item parsers. It merges the common ItemField keys with a subclass's own key map,
 * handles every ItemField itself in parseField, and forwards any other enum to the subclass's
 * parseItem along with the typed item. T fixes the ContentItem type being filled and E the
 * subclass's field enum. The static block fills the ItemField map during class initialisation,
 * before any constructor can copy it.
 */
package com.sellalia.common.catalog.json;

import android.text.TextUtils;

import com.sellalia.common.catalog.content.Category;
import com.sellalia.common.catalog.content.ContentItem;
import com.sellalia.common.network.content.Content.ContentType2;
import com.sellalia.common.util.AppUtils;
import com.sellalia.common.util.DebugLog;

import java.util.HashMap;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class ItemJsonParser<T extends ContentItem, E extends Enum<?>> extends JsonParser {

    private static final HashMap<String, ItemField> fieldsByName = new HashMap<>();

    // Forces the enum to register its keys before the map is copied.
    static {
        ItemField.values();
    }


    /**
     * Passes the merged map up, so one lookup covers both the common keys and the subclass's keys.
     */
    protected ItemJsonParser(HashMap<String, ? extends Enum<?>> parsers) {
        super(mergeFields(parsers));
    }


    @SuppressWarnings("unchecked")
    private static HashMap mergeFields(HashMap<String, ? extends Enum<?>> parsers) {
        // Copies the ItemField map so the shared static map is not changed. putAll lets a subclass
        // key override a common one: a subclass entry for id replaces ItemField.ID, and that key
        // then reaches parseItem.
        HashMap<String, Enum<?>> fields = new HashMap<String, Enum<?>>(fieldsByName);
        // A null map gives a parser that knows only the ItemField keys.
        if (parsers != null) {
            fields.putAll(parsers);
        }
        return fields;
    }


    /**
     * Called for each field enum that is not an ItemField; root is the object being read and item
     * is the one being filled.
     */
    protected abstract void parseItem(JSONObject root, E field, T item) throws JSONException;


    @Override
    @SuppressWarnings("unchecked")
    protected final void parseField(JSONObject object, Enum fieldEnum, Object item) throws JSONException {
        // The exact class decides the route: ItemField constants go to the switch, and anything
        // else is cast to E and passed to parseItem.
        @SuppressWarnings("rawtypes")
        Class loc = fieldEnum.getClass();
        if (loc == ItemField.class) {
            ItemField field = (ItemField) fieldEnum;
            T ci = (T) item;

            switch (field) {

                // string content

                case SHARE_URL:
                    // getString throws JSONException when shareUrl is missing.
                    ci.shareUrl = object.getString(field.key);
                    break;
                case BREAK_URI:
                    // breakUri only fills shareUrl while it is null, so an empty shareUrl parsed first
                    // still blocks it.
                    if (ci.shareUrl == null) {
                        ci.shareUrl = object.getString(field.key);
                    }
                    break;
                case IMAGE_ALT_TEXT:
                    ci.imageAltText = object.getString(field.key);
                    break;
                case THUMBNAIL_URL:
                    // thumbnailUrl only sets slot 0 while thumbnailUrls is still null; once that
                    // field holds anything, this key is skipped.
                    if (ci.thumbnailUrls == null) {
                        ci.setThumbnailUrl(object.getString(field.key), 0);
                    }
                    break;

                // int content

                case CONTENT_TYPE:
                    ContentType2 type = ContentType2.typeById(object.getInt(field.key));
                    // A null from typeById keeps the earlier type in place rather than clearing
                    // it.
                    if (type != null) {
                        ci.type = type;
                    }
                    break;
                case SITE_ID:
                    int siteId = object.getInt(field.key);
                    // The id is stored even when it is zero or negative; such values are only
                    // logged against the item's contentClass.
                    ci.siteId = siteId;
                    if (siteId <= 0) {
                        DebugLog.log(ci.contentClass, "Invalid site id: " + siteId);
                    }
                    break;
                case CONTENT_COUNT:
                    ci.contentCount = object.getInt(field.key);
                    break;
                case VIEW_COUNT:
                    ci.viewCount = object.getInt(field.key);
                    break;
                case CATEGORY_ID:
                    ci.categoryId = object.getInt(field.key);
                    break;
                case ID:
                    ci.contentId = object.getInt(field.key);
                    break;
                case CONTENT_SUB_TYPE:
                    ci.subTypeId = object.getInt(field.key);
                    break;
                case SERIES_ID:
                    ci.seriesId = object.getInt(field.key);
                    break;

                // date content

                case DATE_POSTED:
                case PUBLISH_DATE:
                    // datePosted and publishDate both overwrite publishedAt, so the one handled
                    // later wins; an empty string keeps the current date.
                    String postedDate = object.getString(field.key);
                    if (!AppUtils.isEmptyOrNull(postedDate)) {
                        ci.publishedAt = AppUtils.parseDate(postedDate);
                    }
                    break;
                case DATE_CREATED:
                    // dateCreated only fills publishedAt while it is null, so datePosted or
                    // publishDate wins whichever order the keys come in.
                    if (ci.publishedAt == null) {
                        postedDate = object.getString(field.key);
                        if (!AppUtils.isEmptyOrNull(postedDate)) {
                            ci.publishedAt = AppUtils.parseDate(postedDate);
                        }
                    }
                    break;

                // array content

                case THUMBNAILS:
                    int i = 0;
                    // parseArray turns each thumbnail object into a Category through
                    // ThumbnailParser, and its name is used as the URL. i advances only for
                    // non-empty names, so the slots stay contiguous. getJSONArray throws when
                    // thumbnails is missing.
                    Category[] thumbnails = (Category[]) parseArray(Category.class,
                            object.getJSONArray(field.key), ThumbnailParser.getInstance());
                    for (Category thumb : thumbnails) {
                        String url = thumb.name;
                        if (!TextUtils.isEmpty(url)) {
                            ci.setThumbnailUrl(url, i++);
                        }
                    }
                    break;

                // object content

                case DEFAULT_THUMBNAIL:
                    // defaultThumbnail may be an object holding url or a plain string;
                    // optJSONObject returns null for the string form, which is then read with
                    // getString.
                    JSONObject thumb = object.optJSONObject(field.key);
                    String url;
                    if (thumb != null) {
                        url = thumb.optString("url");
                    } else {
                        url = object.getString(field.key);
                    }
                    if (!TextUtils.isEmpty(url)) {
                        // Only URLs starting with http are kept, and that includes https; for
                        // example "//img/x.jpg" is logged with the content id and dropped.
                        if (url.startsWith("http")) {
                            ci.setThumbnailUrl(url, 0);
                        } else {
                            DebugLog.log(getClass(), "Invalid default thumbnail URL: "
                                    + ci.contentId + ", " + url);
                        }
                    }
                    break;

                // Recognised keys with no branch, such as likes or rating, are skipped.
                default:
                    break;
            }
        } else {
            parseItem(object, (E) fieldEnum, (T) item);
        }
    }


    enum ItemField {

        ID("id"),
        CONTENT_TYPE("contentType"),
        CONTENT_TYPE_STRING("contentTypeString"),
        CONTENT_SUB_TYPE("contentSubType"),
        OPEN_LINK_IN_NEW_WINDOW("openLinkInNewWindow"),
        IS_UGC("isUgc"),
        DATE_POSTED("datePosted"),
        DATE_CREATED("dateCreated"),
        PUBLISH_DATE("publishDate"),
        DAYS_AGO_POSTED("daysAgoPosted"),
        AD_FRIENDLY("adFriendly"),
        PREVIEW("preview"),
        CONTENT_COUNT("contentCount"),
        SHARE_URL("shareUrl"),
        BREAK_URI("breakUri"),
        IMAGE_ALT_TEXT("imageAltText"),
        THUMBNAIL_URL("thumbnailUrl"),
        VIEW_COUNT("viewCount"),
        TOTAL_SHARES("totalShares"),
        LIKES("likes"),
        POPULARITY("popularity"),
        SORT_ORDER("sortOrder"),
        UPLOADED_BY_AVATAR_URL("uploadedByAvatarUrl"),
        TAGS("tags"),
        AGE_GATE("ageGate"),
        STATUS_BANNER("statusBanner"),
        THUMBNAILS("thumbnails"),
        CHANNELS("channels"),
        CAMPAIGNS("campaigns"),
        CREDITS("credits"),
        SPONSORED("sponsored"),
        COMMENT_ALLWOED("commentAllowed"),
        LATEST_GET_SHARED_DATE("latestGetSharedDate"),
        IS_PART_OF_COLLECTION("isPartOfCollection"),
        PARENT_COLLECTION_TYPE("parentCollectionType"),
        USE_LEGACY_URL("useLegacyUrl"),
        IS_ADULT_CONTENT("isAdultContent"),
        CATEGORY_ID("categoryId"),
        IS_EMBEDDABLE("isEmbeddable"),
        ACTIVE("active"),
        CATEGORY("category"),
        SASH_TYPES("sashTypes"),
        RATING("rating"),
        DEFAULT_THUMBNAIL("defaultThumbnail"),
        SIZE("size"),
        SITE_ID("siteId"),
        SERIES_ID("seriesId"),
        ;

        public final String key;

        ItemField(String key) {
            this.key = key;
            // Each key is registered lower-cased with Locale.US into the map that mergeFields
            // copies.
            fieldsByName.put(key.toLowerCase(Locale.US), this);
        }
    }
}
