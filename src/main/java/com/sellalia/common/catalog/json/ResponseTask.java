/*
 * A Runnable that fetches a notification URL through the client and reports the parsed
 * InAppNotification objects to the listener, on whatever thread runs it.
 */
package com.sellalia.common.catalog.json;

import com.sellalia.common.catalog.content.InAppNotification;
import com.sellalia.common.util.DebugLog;
import com.sellalia.common.util.JsonUtils;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * <p>
 * Fetches the given URL and passes the parsed notifications to the listener.
 * </p>
 */
public final class ResponseTask implements Runnable {

    final ContentApiClient client;
    final String url;
    final ContentApiClient.ContentListener listener;

    public ResponseTask(final ContentApiClient client, final String url,
            final ContentApiClient.ContentListener listener) {
        this.client = client;
        this.url = url;
        this.listener = listener;
    }

    @Override
    public void run() {
        try {
            // Only a top-level JSON array is accepted. Any other response is logged, and the
            // listener gets no callback.
            Object response = client.fetch(url);
            if (response instanceof JSONArray) {
                final Object notifications =
                    JsonUtils.parseList((JSONArray) response, new JsonUtils.JsonObjectParser() {
                        @Override
                        public Object parse(JSONObject data) {
                            return new InAppNotification(data);
                        }
                    });
                // Total is passed as 0, whereas ContentApiClient.loadInAppNotification passes the
                // list size.
                listener.onSuccess(null, 0, notifications, null, 0);
            } else {
                DebugLog.log(client.logTag, "Request response error: " + url +
                        "\n" + response);
            }
            

        } catch (Exception e) {
            DebugLog.logException(client.logTag, "Error parsing JSON", e);
            // The exception itself is passed as data so the listener can inspect it. Status stays
            // 0.
            listener.onError(null, 0, e, 0);
        }
    }

}
