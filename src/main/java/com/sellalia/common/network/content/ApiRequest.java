/*
 * Wraps the inherited API client so that a JSON envelope whose numeric "success" equals 1 is
 * unwrapped to its "data" object, or the envelope itself, and handed to a ResponseListener.
 * requestSync runs the inherited fetch on the calling thread and returns the unwrapped object or
 * null. onSuccess is the callback path from the parent, and it also turns a non-1 success into
 * onError carrying the API's messages. Parse failures on either path are logged and routed through
 * onError.
 */
package com.sellalia.common.network.content;

import com.sellalia.common.network.ApiClient;
import com.sellalia.common.util.DebugLog;

import org.json.JSONArray;
import org.json.JSONObject;

public class ApiRequest extends ApiClient {

    public interface ResponseListener {
        public void onFailure();        
        public void onResponse(JSONObject content);
    }

    /**
     * Returns null for a non-JSONObject response or an unsuccessful envelope; with the null
     * listener, parse errors from extractData notify nobody.
     */
    public final JSONObject requestSync(String url, JSONObject params) {
        
        JSONObject result = null;
        
        Object response = fetch(url, params);
        if (response instanceof JSONObject) {
            
            result = extractData((JSONObject) response, null);
        }
        else if (DebugLog.debugEnabled) {
            DebugLog.logInfo(logTag, "Invalid response: "+
                    (response == null ? null : (response.getClass().getSimpleName()+": "+response)));
        }
        
        return result;
    }

    @Override
    protected final void onSuccess(JSONObject data, Object listener) {

        try {
            DebugLog.logDebug(logTag, "onSuccess: "+data);
            
            JSONObject content = extractData(data, listener);
            // A null result with a numeric success other than 1 reports the API's messages instead;
            // a missing or non-numeric success has already been reported by extractData.
            if (content != null) {
                ((ResponseListener) listener).onResponse(content);
            }
            else if (data.optInt("success", 1) != 1) {
                // Join the API messages into an error message
                JSONArray messages = data.getJSONArray("messages");
                // For messages ["A", "", "B"], empty entries are skipped and a newline goes only
                // between kept ones, giving "A\nB".
                StringBuilder messageBuilder = new StringBuilder();
                int messageCount = messages.length();
                for (int i = 0; i < messageCount; ++i) {
                    String message = messages.getString(i);
                    if (message != null && message.length() > 0) {
                        if (messageBuilder.length() > 0) {
                            messageBuilder.append("\n");
                        }
                        messageBuilder.append(message);
                    }
                }
                onError(messageBuilder.toString(), listener);
            }
        }
        catch (Exception e) {
            // Also catches a missing messages array or an exception thrown by the listener's
            // onResponse, so the listener gets onFailure instead.
            DebugLog.logException(logTag, "Error parsing response", e);
            onError(e.getMessage(), listener);
        }
    }

    protected JSONObject extractData(JSONObject data, Object listener) {
        JSONObject result = null;
        if (data != null) {
            try {
                // getInt throws when success is absent or non-numeric, which sends that case to
                // the catch; a numeric value other than 1 just returns null without reporting.
                if (data.getInt("success") == 1) {
                    result = data.optJSONObject("data");
                    if (result == null) {
                        result = data;
                    }
                }
            }
            catch (Exception e) {
                DebugLog.logException(logTag, "Error parsing response", e);
                onError(e.getMessage(), listener);
            }
        }
        return result;
    }

    @Override
    public final void onError(String message, Object listener) {
        // The message is dropped here, so listeners learn only that the request failed, and a null
        // listener is ignored.
        if (listener != null) {
            ((ResponseListener) listener).onFailure();
        }
    }
}
