/*
 * Parses a paged gallery-related reply into a GalleryPage. It reads the paging numbers and turns
 * the "data" array into GalleryContent items through ContentItemParser. Keys are matched through a
 * static lower-cased map in the JsonParser base, where a key that fails is logged and skipped
 * without stopping the rest.
 */
package com.sellalia.common.catalog.json;

import com.sellalia.common.catalog.content.GalleryContent;
import com.sellalia.common.catalog.content.GalleryPage;

import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class GalleryPageParser extends JsonParser<GalleryPage, GalleryPageParser.GalleryPageField> {

    private static HashMap<String, GalleryPageField> fieldsByName = new HashMap<String, GalleryPageField>();
    
    static {
        for (GalleryPageField field : GalleryPageField.values()) {
            fieldsByName.put(field.jsonKey.toLowerCase(Locale.US), field);
        }
    }
    
    enum GalleryPageField {
        PAGE_SIZE ("pageSize"),
        PAGE_NUMBER ("pageNumber"),
        TOTAL_PAGE_COUNT ("totalPageCount"),
        DATA ("data");

        public final String jsonKey;
        
        GalleryPageField(String key) {
            jsonKey = key;
        }
    };
    
    private static GalleryPageParser instance;

    public static GalleryPageParser getInstance() {
        if (null == instance) {
            instance = new GalleryPageParser();
        }
        return instance;
    }

    private GalleryPageParser() {
        super(fieldsByName);
    }
    
    @Override
    protected final void parseField(JSONObject data, GalleryPageField field, GalleryPage item)
            throws JSONException {
        switch (field) {
        case TOTAL_PAGE_COUNT:
            // These three ints feed ContentApiClient.calcTotal. A key absent from the JSON leaves
            // its field as GalleryPage initialises it.
            item.totalPageCount = data.getInt(field.jsonKey);
            break;
        case PAGE_SIZE:
            item.pageSize = data.getInt(field.jsonKey);
            break;
        case PAGE_NUMBER:
            item.pageNumber = data.getInt(field.jsonKey);
            break;
        case DATA:
            final JSONArray itemArray = data.getJSONArray(field.jsonKey);
            if (null != itemArray) {
                // parseArray skips null parse results, so items can be shorter than the JSON list.
                item.items = parseArray(GalleryContent.class, itemArray, ContentItemParser.getInstance());
            }
            break;
        default:
            break;
        }
    }
    
    @Override
    protected final GalleryPage createItem() {
        return new GalleryPage();
    }
    
}
