/*
 * Turns each JSON object into a ContentRef through JsonUtils.JsonObjectParser; ContentJsonParser
 * uses it for its channels array and passes itself in.
 */
package com.sellalia.common.catalog.json;

import com.sellalia.common.network.content.ContentRef;
import com.sellalia.common.util.JsonUtils;

import org.json.JSONObject;

final class ChannelFactory implements JsonUtils.JsonObjectParser {

    final ContentJsonParser parser;


    ChannelFactory(ContentJsonParser parser) {
        this.parser = parser;
    }


    @Override
    public Object parse(JSONObject object) {
        return new ContentRef(object);
    }
}
