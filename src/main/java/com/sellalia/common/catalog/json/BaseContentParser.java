package com.sellalia.common.catalog.json;

import com.sellalia.common.catalog.content.ContentItem;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base of the parsers whose items are ContentItems (galleries, media files): each recognised key
 * reaches parseField with the item typed as a ContentItem.
 */
@SuppressWarnings({"rawtypes", "unchecked"})
public abstract class BaseContentParser extends JsonParser {

    protected BaseContentParser(HashMap fieldsByName) {
        super(fieldsByName);
    }

    @Override
    protected final void parseField(JSONObject data, Enum field, Object item) throws JSONException {
        parseField(data, field, (ContentItem) item);
    }

    protected abstract void parseField(JSONObject data, Enum field, ContentItem item) throws JSONException;
}
