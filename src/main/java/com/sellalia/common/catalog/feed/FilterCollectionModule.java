/*
 * A page module of type "filter collection" that holds child modules built from its "modules"
 * array through ContentManager.createModule.
 */
package com.sellalia.common.catalog.feed;

import java.util.ArrayList;

import com.sellalia.common.network.content.ContentManager;
import com.sellalia.common.network.content.PageModule;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class FilterCollectionModule extends PageModule {
	
	protected ArrayList<PageModule> modules;
	
	public FilterCollectionModule(JSONObject data) throws JSONException {
		super(data);
		// A missing "modules" array throws JSONException, so the whole module fails to build.
		JSONArray items = data.getJSONArray("modules");
		int num = items.length();
		modules = new ArrayList<PageModule>(num);
		PageModule module;
		for (int i=0; i<num; i++) {
			JSONObject json = items.optJSONObject(i);
			// Entries that are not JSON objects, and those createModule returns null for, are
			// skipped, so modules can be shorter than the array.
			if (json != null) {
				module = ContentManager.createModule(json);
				if (module != null) {
					modules.add(module);
				}
			}
		}
	}
	
	public static final class FilterCollectionFactory implements PageModuleFactory {
		@Override
		public final String getTypeName() {
			return "filter collection";
		}
		@Override
		public final PageModule create(JSONObject data) throws JSONException {
			return new FilterCollectionModule(data);
		}
	}
}
