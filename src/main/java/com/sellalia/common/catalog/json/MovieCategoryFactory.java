/*
 * Turns each category object into its categoryName string via optString, so an object without that
 * key yields an empty string.
 */
package com.sellalia.common.catalog.json;

import com.sellalia.common.util.JsonUtils;

import org.json.JSONObject;

final class MovieCategoryFactory implements JsonUtils.JsonObjectParser {

    final ContentJsonParser parser;


    MovieCategoryFactory(ContentJsonParser parser) {
        this.parser = parser;
    }


    @Override
    public Object parse(JSONObject object) {
        return object.optString("categoryName");
    }
}
