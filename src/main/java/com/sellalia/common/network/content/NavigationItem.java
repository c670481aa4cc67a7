/*
 * Builds a menu entry from server JSON, with its graphic assets and a display color.
 */
package com.sellalia.common.network.content;

import com.sellalia.common.util.AppUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * NavigationItem represents a menu item inside the navigation
 */
public class NavigationItem extends ContentBase {
    public final int color;

    public NavigationItem(JSONObject json) throws JSONException {
        // ItemId, NavigationUrl and Title are required and throw JSONException when absent;
        // GraphicAssets is optional.
        super(json.getInt("ItemId"), json.getString("NavigationUrl"), json.getString("Title"), json.optJSONArray("GraphicAssets"));
        color = AppUtils.parseColor(json.optString("HexColor", "0"));
    }
}
