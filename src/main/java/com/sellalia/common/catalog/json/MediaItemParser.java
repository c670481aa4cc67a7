/*
 * Fills an ImageContent from one media JSON object. Several keys are aliases for one field:
 * siteUrl and uri feed shareUrl, title and contentTitle feed title, and contentStaticUrl and
 * imageFileUri feed staticUrl. For each pair the first non-empty value handled wins, because a
 * later key writes only into an empty field. The static lower-cased key map is built once and
 * passed to the BaseContentParser constructor. createItem supplies the ImageContent that
 * parseField casts to.
 */
package com.sellalia.common.catalog.json;

import android.text.TextUtils;

import com.sellalia.common.catalog.content.ContentItem;
import com.sellalia.common.catalog.content.ImageContent;

import java.util.HashMap;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public final class MediaItemParser extends BaseContentParser {

    private static HashMap<String, MediaItemField> fieldsByName = new HashMap<String, MediaItemField>();
    
    static {
        for (MediaItemField field : MediaItemField.values()) {
            fieldsByName.put(field.jsonKey.toLowerCase(Locale.US), field);
        }
    }
    
    enum MediaItemField {
        AUDIENCE ("audience"),
        CHILD_1_CONTENT_STATIC_URL ("child1ContentStaticURL"),
        CHILD_2_CONTENT_STATIC_URL ("child2ContentStaticURL"),
        CHILD_CONTENT_COUNT ("childContentCount"),
        COMMENT_COUNT ("commentCount"),
        CONTENT_DESCRIPTION ("contentDescription"),
        CONTENT_ID ("contentId"),
        CONTENT_STATIC_URL ("contentStaticUrl"),
        IMAGE_FILE_URI ("imageFileUri"),
        CONTENT_TITLE ("contentTitle"),
        TITLE ("title"),
        HEIGHT ("height"),
        SITE_URL ("siteUrl"),
        URI ("uri"),
        THUMBNAIL_URL_2 ("thumbnailUrl2"),
        THUMBNAIL_URL_3 ("thumbnailUrl3"),
        WIDTH ("width");
        
        public final String jsonKey;
        
        MediaItemField(String key) {
            jsonKey = key;
        }
    }
    
    private static MediaItemParser instance;

    public static MediaItemParser getInstance() {
        if (null == instance) {
            instance = new MediaItemParser();
        }
        return instance;
    }

    protected MediaItemParser() {
        super(fieldsByName);
    }
    
    @Override
    protected final void parseField(JSONObject data, Enum rawField, ContentItem contentItem)
            throws JSONException {
        MediaItemField field = (MediaItemField) rawField;
        // The cast needs the ImageContent that createItem supplies.
        ImageContent item = (ImageContent) contentItem;
        switch (field) {
        case SITE_URL:
        case URI:
            // The isEmpty check keeps the first value: siteUrl "a" followed by uri "b" leaves
            // shareUrl "a". An empty first value still lets a later alias replace it.
            if (TextUtils.isEmpty(item.shareUrl)) {
                item.shareUrl = data.getString(field.jsonKey);
            }
            break;
        case CONTENT_ID:
            // A non-numeric value makes getInt throw; the base parse logs it and skips only this
            // key.
            item.contentId = data.getInt(field.jsonKey);
            break;
        case TITLE:
        case CONTENT_TITLE:
            if (TextUtils.isEmpty(item.title)) {
                item.title = data.getString(field.jsonKey);
            }
            break;
        case CONTENT_STATIC_URL:
        case IMAGE_FILE_URI:
            if (TextUtils.isEmpty(item.staticUrl)) {
                item.staticUrl = data.getString(field.jsonKey);
            }
            break;
        case CONTENT_DESCRIPTION:
            item.description = data.getString(field.jsonKey);
            break;
        // getInt accepts numbers or numeric strings. Anything else throws, and the dimension keeps
        // its previous value.
        case WIDTH:
            item.imageWidth = data.getInt(field.jsonKey);
            break;
        case HEIGHT:
            item.imageHeight = data.getInt(field.jsonKey);
            break;
        // Recognised, but nothing is stored, the same as the default case.
        case AUDIENCE:
            break;
        default:
            break;
    }
    }
    
    @Override
    protected final Object createItem() {
        return new ImageContent();
    }
    
}
