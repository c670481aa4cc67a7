/*
 * A page module of type "featured", built entirely by SingleContentItem from its JSON, with a
 * factory that supplies the type name and creates the module.
 */
package com.sellalia.common.catalog.feed;

import com.sellalia.common.network.content.PageModule;

import org.json.JSONException;
import org.json.JSONObject;

public final class FeaturedModule extends SingleContentItem {
	
	public FeaturedModule(JSONObject content) throws JSONException {
		super(content);
	}
	
	public static final class FeaturedModuleFactory implements PageModule.PageModuleFactory {
		@Override
		public final String getTypeName() {
			return "featured";
		}
		@Override
		public final PageModule create(JSONObject content) throws JSONException {
			return new FeaturedModule(content);
		}
	}
}
