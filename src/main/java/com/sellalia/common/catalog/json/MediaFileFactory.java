/*
 * Adapts JsonUtils.JsonObjectParser so each JSON object given to parse becomes a new
 * MediaRendition built from that object; the ContentJsonParser is only stored.
 */
package com.sellalia.common.catalog.json;

import com.sellalia.common.catalog.content.MediaRendition;
import com.sellalia.common.util.JsonUtils;

import org.json.JSONObject;

final class MediaFileFactory implements JsonUtils.JsonObjectParser {

    final ContentJsonParser parser;


    MediaFileFactory(ContentJsonParser parser) {
        this.parser = parser;
    }


    @Override
    public Object parse(JSONObject object) {
        return new MediaRendition(object);
    }
}
