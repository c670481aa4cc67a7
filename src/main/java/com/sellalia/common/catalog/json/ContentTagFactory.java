/*
 * Adapts JsonUtils.JsonObjectParser so each JSON object given to parse becomes a new Tag built
 * from that object; the ContentJsonParser is only stored.
 */
package com.sellalia.common.catalog.json;

import com.sellalia.common.network.content.Tag;
import com.sellalia.common.util.JsonUtils;

import org.json.JSONObject;

final class ContentTagFactory implements JsonUtils.JsonObjectParser {

    final ContentJsonParser parser;


    ContentTagFactory(ContentJsonParser parser) {
        this.parser = parser;
    }


    @Override
    public Object parse(JSONObject object) {
        return new Tag(object);
    }
}
