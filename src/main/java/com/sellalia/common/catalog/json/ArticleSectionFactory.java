/*
 * Adapts JsonUtils.JsonObjectParser so each JSON object given to parse becomes a new
 * ArticleSection built from that object; the ContentJsonParser is only stored.
 */
package com.sellalia.common.catalog.json;

import com.sellalia.common.catalog.content.ArticleSection;
import com.sellalia.common.util.JsonUtils;

import org.json.JSONObject;

final class ArticleSectionFactory implements JsonUtils.JsonObjectParser {

    final ContentJsonParser parser;


    ArticleSectionFactory(ContentJsonParser parser) {
        this.parser = parser;
    }


    @Override
    public Object parse(JSONObject object) {
        return new ArticleSection(object);
    }
}
