/*
 * Parses a related-content reply into a VideoPage. It reads the paging numbers that
 * ContentApiClient passes to calcTotal and turns the "data" array into ArticleContent items
 * through VideoJsonParser. It follows the JsonParser pattern: a static lower-cased key map and a
 * single instance created on first use.
 */
package com.sellalia.common.catalog.json;

import com.sellalia.common.catalog.content.ArticleContent;
import com.sellalia.common.catalog.content.VideoPage;

import java.util.HashMap;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public final class RelatedPageParser extends JsonParser<VideoPage, RelatedPageParser.RelatedPageField> {

    private static HashMap<String, RelatedPageField> fieldsByName = new HashMap<String, RelatedPageField>();
    
    static {
        for (RelatedPageField field : RelatedPageField.values()) {
            fieldsByName.put(field.jsonKey.toLowerCase(Locale.US), field);
        }
    }
    
    enum RelatedPageField {
        PAGE_SIZE ("pageSize"),
        PAGE_NUMBER ("pageNumber"),
        TOTAL_PAGE_COUNT ("totalPageCount"),
        DATA ("data");

        public final String jsonKey;
        
        RelatedPageField(String key) {
            jsonKey = key;
        }
    };
    
    private static RelatedPageParser instance;

    public static RelatedPageParser getInstance() {
        if (null == instance) {
            instance = new RelatedPageParser();
        }
        return instance;
    }

    private RelatedPageParser() {
        super(fieldsByName);
    }
    
    @Override
    protected final void parseField(JSONObject data, RelatedPageField field, VideoPage item)
            throws JSONException {
        switch (field) {
        case TOTAL_PAGE_COUNT:
            item.totalPageCount = data.getInt(field.jsonKey);
            break;
        case PAGE_SIZE:
            item.pageSize = data.getInt(field.jsonKey);
            break;
        case PAGE_NUMBER:
            item.pageNumber = data.getInt(field.jsonKey);
            break;
        case DATA:
            // Array.newInstance with ArticleContent.class means each object VideoJsonParser
            // returns must be an ArticleContent, or storing it throws ArrayStoreException. A
            // missing or non-array "data" throws here, and the key is logged and skipped.
            item.items = parseArray(ArticleContent.class, data.getJSONArray(field.jsonKey), VideoJsonParser.getInstance());
            break;
        default:
            break;
        }
    }
    
    @Override
    protected final VideoPage createItem() {
        return new VideoPage();
    }
    
}
