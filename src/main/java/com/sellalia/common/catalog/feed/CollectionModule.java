/*
 * Parses a "collection" page module whose "modules" array holds nested module objects, each turned
 * into a PageModule by ContentManager.createModule; non-object entries and modules for which the
 * factory returns null are skipped. CollectionParser ties the type name "collection" to this
 * class.
 */
package com.sellalia.common.catalog.feed;

import java.util.ArrayList;

import com.sellalia.common.network.content.ContentManager;
import com.sellalia.common.network.content.PageModule;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class which represents a PageModule which can contain other PageModules.
 */
public final class CollectionModule extends PageModule {

	protected ArrayList<PageModule> modules;
	
	public CollectionModule(JSONObject rootObject) throws JSONException {
		super(rootObject);
		
		// getJSONArray throws JSONException when "modules" is missing or not an array, so such a
		// collection fails to parse as a whole.
		JSONArray array = rootObject.getJSONArray("modules");
		int count = array.length();
		modules = new ArrayList<PageModule>(count);
		
		for (int i = 0; i < count; i++) {
			JSONObject moduleObject = array.optJSONObject(i);
			if (moduleObject != null) {
				PageModule module = ContentManager.createModule(moduleObject);
				if (module != null) {
					modules.add(module);
				}
			}
		}
	}
	
	public static final class CollectionParser implements PageModule.PageModuleFactory
	{
		@Override
		public final String getTypeName() {
			return "collection";
		}

		@Override
		public final PageModule create(JSONObject rootObject) throws JSONException {
			return new CollectionModule(rootObject);
		}
	}
}
