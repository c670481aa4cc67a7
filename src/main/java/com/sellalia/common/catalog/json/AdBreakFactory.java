/*
 * Adapts JsonUtils.JsonObjectParser so each JSON object given to parse becomes a new AdBreak built
 * from that object; the constructor only stores the ContentJsonParser.
 */
package com.sellalia.common.catalog.json;

import com.sellalia.common.network.content.AdBreak;
import com.sellalia.common.util.JsonUtils;

import org.json.JSONObject;

final class AdBreakFactory implements JsonUtils.JsonObjectParser {

    final ContentJsonParser parser;


    AdBreakFactory(ContentJsonParser parser) {
        this.parser = parser;
    }


    @Override
    public Object parse(JSONObject object) {
        return new AdBreak(object);
    }
}
