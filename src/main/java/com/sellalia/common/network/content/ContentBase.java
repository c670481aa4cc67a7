/*
 * Base for server content items: an id, a uri, a name and a map of image asset URLs keyed by asset
 * type. Assets come from a JSON array, a Parcel or a parent object, and writeToParcel emits the
 * same layout that the Parcel constructor reads. loadModules fetches the page's modules from the
 * API, either synchronously or on a background thread. ContentManager turns each module JSON into
 * a PageModule, and the listener receives the result or an error.
 */
package com.sellalia.common.network.content;

import android.os.Parcel;
import android.text.TextUtils;

import com.sellalia.common.R;
import com.sellalia.common.util.DebugLog;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class ContentBase {

    /**
     * Maps each server tag string to its enum value and is filled once from every AssetType;
     * fromTag returns null for an unknown tag.
     */
    public static final HashMap<String, AssetType> assetTypesByTag;
    static {
        final AssetType[] values = AssetType.values();
        assetTypesByTag = new HashMap<String, AssetType>(values.length);
        for (AssetType assetType : values) {
            assetTypesByTag.put(assetType.tag, assetType);
        }
    }

    public enum AssetType {
        COLLECTION_HERO("collection_hero"),
        COLLECTION_THUMB("collection_thumb"),
        NAV_INACTIVE("nav_inactive"),
        NAV_ACTIVE("nav_active"),
        NAV_SELECTED("nav_selected"),
        CONTENT_BACKGROUND("background_phone"),
        /**
         * Matching is exact and case-sensitive, so these tags must equal the server strings,
         * including spaces and capitals.
         */
        SCHEDULE_INFO("Schedule Info"),
        SERIES_LOGO("Series Logo"),
        SERIES_LOGO_COLOR("Series Logo Color"),
        SERIES_THUMB("Series Thumbnail");
        public final String tag;
        private AssetType(String tag) {
            this.tag = tag;
        }
        public static AssetType fromTag(String tag) {
            return assetTypesByTag.get(tag);
        }
    }
    public final int id;
    public final String uri;
    public final String name;
    public final EnumMap<AssetType, String> assets;
    /**
     * A null array leaves assets null, while an empty array gives an empty map. Entries with an
     * unknown tag or an empty assetUrl are skipped, and a later entry with the same tag replaces
     * an earlier one.
     */
    protected ContentBase(int id, String uri, String name, JSONArray jAssets) throws JSONException {
        this.id = id;
        this.uri = uri;
        this.name = name;
        if (jAssets == null) {
            assets = null;
        }
        else {
            assets = new EnumMap<AssetType, String>(AssetType.class);
            int len = jAssets.length();

            for (int i = 0; i < len; ++i) {
                final JSONObject jObject = jAssets.getJSONObject(i);
                final AssetType t = AssetType.fromTag(jObject.optString("assetTag"));

                if (t != null) {
                    String url=jObject.optString("assetUrl");
                    if (!TextUtils.isEmpty(url)) {
                        assets.put(t,url);
                    }
                }
            }
        }
    }

    protected ContentBase(int id, String url, String name) {
        this.id = id;
        uri = url;
        this.name = name;
        assets = null;
    }

    public final String getAsset(AssetType type) {
        return assets.get(type);
    }

    /**
     * The layout is id, uri, name, a count, and then that many tag/url string pairs. A count of 0
     * yields null assets, so an empty map written by writeToParcel comes back as null.
     */
    protected ContentBase(Parcel source) {
        id = source.readInt();
        uri = source.readString();
        name = source.readString();
        int len = source.readInt();
        if (len <= 0) {
            assets = null;
        }
        else {
            assets = new EnumMap<AssetType, String>(AssetType.class);
            for (int i = 0; i < len; ++i) {
                // On each pass the tag is read before the url, matching the write order.
                assets.put(AssetType.fromTag(source.readString()), source.readString());
            }
        }
    }

    /**
     * Always produces a separate, non-null map, even when the parent had none.
     */
    protected ContentBase(ContentBase parent) {
        id = parent.id;
        uri = parent.uri;
        name = parent.name;
        assets = new EnumMap<AssetType, String>(AssetType.class);
        if (parent.assets != null) {
            assets.putAll(parent.assets);
        }
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(uri);
        dest.writeString(name);


        if (assets != null) {
            dest.writeInt(assets.size());
            for (AssetType assetType : assets.keySet()) {
                String tag = assetType.tag;
                String url = getAsset(assetType);
                dest.writeString(tag);
                dest.writeString(url);
            }
        }
        else {
            dest.writeInt(0);
        }
    }

    /**
     * Without a listener the fetch runs on the calling thread and the list is returned. With a
     * listener it runs on a new thread named LoadPageModules; the call returns null at once and
     * results arrive through the listener on that thread.
     */
    public final ArrayList<PageModule> loadModules(final ModuleListener listener, final Object callbackToken) {
        if (listener == null) {
            return fetchModules(null, null, callbackToken);
        }
        new Thread(new Runnable() {

            @Override
            public final void run() {
                fetchModules(null, listener, callbackToken);
            }

        }, "LoadPageModules").start();
        return null;
    }

    /**
     * Requests the page with version 2 and the given stats id, then builds modules from the
     * "modules" array, skipping entries that are not objects or that createModule rejects. A null
     * response or a missing array leaves the result null, which the listener receives as an error.
     */
    protected ArrayList<PageModule> fetchModules(String pageStatsId, ModuleListener listener, Object callbackToken) {
        ArrayList<PageModule> modules = null;

        // failures of the request, of parsing and of the listener itself are all reported through onError
        try {
            try {
                final String url = ContentManager
                        .buildUriForId(R.string.api_page_get, pageStatsId)
                        .appendQueryParameter("uri", uri)
                        .appendQueryParameter("version", "2")
                        .build().toString();
                JSONObject pageObject = new ApiRequest().requestSync(url, null);
                if (pageObject != null) {
                    JSONArray moduleArray = pageObject.getJSONArray("modules");

                    int len = moduleArray.length();
                    modules = new ArrayList<PageModule>(len);
                    for (int i = 0; i < len; ++i) {
                        JSONObject moduleJson = moduleArray.optJSONObject(i);
                        if (moduleJson == null) {
                            continue;
                        }
                        PageModule module = ContentManager.createModule(moduleJson);
                        if (module != null) {
                            modules.add(module);
                        }
                    }
                }
            }
            catch (JSONException e) {
                DebugLog.logException(getClass(), "No data object at root of page results: "+uri, e);
            }

            if (listener != null) {
                if (modules != null) {
                    listener.onLoaded(this, modules, callbackToken);
                }
                else {
                    listener.onError(this, "Unable to load page modules", callbackToken);
                }
            }
        }
        catch (Exception e) {
            DebugLog.logWarn(ContentManager.class, "Error loading page modules");
            if (listener != null) {
                listener.onError(this, e.getClass().getSimpleName() + ": " + e.getMessage(), callbackToken);
            }
        }
        return modules;
    }

    /**
     * Callbacks run on whichever thread ran fetchModules; when loadModules is given a listener,
     * that is the background thread.
     */
    public interface ModuleListener {
        void onLoaded(ContentBase source, ArrayList<PageModule> result, Object callbackToken);
        void onError(ContentBase source, String reason, Object callbackToken);
    }
}
