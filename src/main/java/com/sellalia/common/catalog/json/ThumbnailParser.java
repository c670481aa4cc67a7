/*
 * Parses a thumbnail JSON object into a Category and stores its "url" value in the Category's name
 * field. thumbnailType is recognised, so it reaches parseField, but it sets nothing.
 */
package com.sellalia.common.catalog.json;

import com.sellalia.common.catalog.content.Category;

import java.util.HashMap;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public final class ThumbnailParser extends JsonParser<Category, ThumbnailParser.ThumbnailField> {

    private static HashMap<String, ThumbnailField> fieldsByName = new HashMap<String, ThumbnailField>();
    
    static {
        // Keys are lower-cased so that JsonParser.parse can match them after lower-casing the
        // incoming keys.
        for (ThumbnailField field : ThumbnailField.values()) {
            fieldsByName.put(field.jsonKey.toLowerCase(Locale.US), field);
        }
    }
    
    enum ThumbnailField {
        
        URL ("url"),
        THUMBNAIL_TYPE ("thumbnailType");

        public final String jsonKey;
        
        private ThumbnailField(String key) {
            jsonKey = key;
        }
    };
    
    private static ThumbnailParser instance;

    public static ThumbnailParser getInstance() {
        if (null == instance) {
            instance = new ThumbnailParser();
        }
        return instance;
    }

    private ThumbnailParser() {
        super(fieldsByName);
    }
    
    @Override
    protected final void parseField(JSONObject data, ThumbnailField field, Category item)
            throws JSONException {
        switch (field) {
        case URL:
            // getString converts a non-string value to text. This line runs only for a "url" key
            // that is present, because parse dispatches only keys found in the object.
            item.name = data.getString(field.jsonKey);
            break;
        default:
            break;
        }
    }
    
    @Override
    protected final Category createItem() {
        return new Category();
    }
    
}
