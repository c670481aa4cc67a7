/*
 * Parses the music channel list response. When result is "ok" in any letter case, each visible
 * entry in data becomes a ChannelItem built from title, url and image_url. The parsed list goes to
 * onMusicLoaded with the userTag. Any other result passes msg to the listener's onError. Transport
 * errors reach the same listener method, which receives only the text and not the userTag.
 */
package com.sellalia.common.catalog.feed;

import java.util.List;

import com.sellalia.common.catalog.content.ChannelItem;
import com.sellalia.common.util.DebugLog;
import com.sellalia.common.util.JsonUtils;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Parses response/result for Music menu item.
 *
 */
public final class MusicListRequest extends com.sellalia.common.network.ApiClient {

    private final MusicListListener listener;

    public MusicListRequest(MusicListListener listener) {
        super();

        // The listener is used for every outcome, so null is rejected at construction.
        if (listener == null) {
            throw new NullPointerException("MusicResponseListener cannot be null");
        }
        this.listener = listener;
    }

    @Override
    protected final void onSuccess(JSONObject response, Object userTag) {
        DebugLog.logDebug(logTag, "onSuccess: " + response);
        String resultText = response.optString("result");
        // optString gives "" when result is missing, which does not match "ok", so a missing
        // result is handled as an error.
        if (resultText.equalsIgnoreCase("ok")) {
            JSONArray data = response.optJSONArray("data");
            List<ChannelItem> items = JsonUtils.parseList(data, new JsonUtils.JsonObjectParser() {
                @Override
                public Object parse(JSONObject json) {
                    ChannelItem item = null;
                    // Entries whose visible flag is absent or false produce null from the parser
                    // instead of a ChannelItem.
                    if (json.optBoolean("visible")) {
                        String title = json.optString("title");
                        String stream = json.optString("url");
                        // optString gives "" for a missing field, so ChannelItem never receives
                        // null for these three values.
                        String imageUrl = json.optString("image_url");
                        item = new ChannelItem(title, stream, imageUrl);
                    }
                    return item;
                }
            });
            listener.onMusicLoaded(items, userTag);
        } else {
            // Handle error
            String msg = response.optString("msg");
            // msg is "" when the response has no msg field.
            onError(msg, userTag);
        }
    }

    @Override
    protected final void onError(String errorText, Object userTag) {
        listener.onError(errorText);
    }

    public interface MusicListListener {
        void onMusicLoaded(List<ChannelItem> content, Object userTag);
        void onError(String message);
    }
}
