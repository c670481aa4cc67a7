/*
 * Holds the configuration parsed from the bootstrap JSON. The constructor reads every field once,
 * and the getters only return them. Required keys are read with get*, which throws JSONException
 * when a key is missing or has the wrong type, so a partial answer fails the whole object.
 * Optional keys fall back to an empty string, empty lists and a functions object built from an
 * empty JSONObject. When an instance comes from this constructor, none of those getters returns
 * null. The nested BootstrapDataJsApiFunctions uses the same empty-string fallback for its three
 * script templates.
 */
package com.valsalor.dvsdk.entities;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Configuration returned by the bootstrap server (mobinit.json). Only plain fields are kept, so
 * the object can be cached with Gson and read back. Intervals are in milliseconds, the location
 * refresh time in minutes.
 */
public class BootstrapData {

    private long viewabilityInterval;
    private long traversalInterval;
    private long jsInterval;
    private int jsRetryCount;
    private int locationMinimumRefreshTime;
    private int maxErrorReporting;
    private ModeDefinition mode;
    private String tpsDnsName;
    private String sessionId;
    private String jsResponse;
    private List<String> featureBits;
    private List<String> adClasses;
    private List<String> contentDescriptions;
    private BootstrapDataJsApiFunctions bootstrapDataJsApiFunctions;

    /**
     * Reads the bootstrap JSON. The host, session, mode and timing keys are required; the string
     * lists, the script and its functions may be left out.
     */
    public BootstrapData(JSONObject json) throws JSONException {
        tpsDnsName = json.getString("tpsDnsName");
        sessionId = json.getString("sessionId");
        // valueOf needs the exact constant name, PublisherMode or AdvertiserMode, with case
        // included. Any other text throws IllegalArgumentException, which is not a JSONException
        // and so is not covered by the declared throws clause.
        mode = ModeDefinition.valueOf(json.getString("mode"));
        viewabilityInterval = json.getLong("viewabilityInterval");
        traversalInterval = json.getLong("traversalInterval");
        jsInterval = json.getLong("jsInterval");
        jsRetryCount = json.getInt("jsRetryCount");
        locationMinimumRefreshTime = json.getInt("locationMinimumRefreshTime");
        maxErrorReporting = json.getInt("maxErrorReporting");
        jsResponse = json.optString("jsResponse", "");
        featureBits = toList(json.optJSONArray("featureBits"));
        adClasses = toList(json.optJSONArray("adClasses"));
        contentDescriptions = toList(json.optJSONArray("contentDescriptions"));
        JSONObject functions = json.optJSONObject("jsApiFunctions");
        // optJSONObject returns null when the key is missing or is not an object. An empty
        // JSONObject then takes its place, so all three templates become "".
        bootstrapDataJsApiFunctions = new BootstrapDataJsApiFunctions(functions != null ? functions : new JSONObject());
    }

    /**
     * A null array, from a missing key or a value that is not an array, gives an empty list and
     * not null. This lets containsFeatureBit and the Iterable getters use the list without a null
     * check.
     */
    private static List<String> toList(JSONArray array) throws JSONException {
        List<String> list = new ArrayList<>();
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                list.add(array.getString(i));
            }
        }
        return list;
    }

    public long getViewabilityInterval() {
        return viewabilityInterval;
    }

    public long getTraversalInterval() {
        return traversalInterval;
    }

    public long getJsInterval() {
        return jsInterval;
    }

    public int getJsRetryCount() {
        return jsRetryCount;
    }

    public int getLocationMinimumRefreshTime() {
        return locationMinimumRefreshTime;
    }

    public int getMaxErrorReporting() {
        return maxErrorReporting;
    }

    /**
     * This is an exact, case-sensitive match in the list. It is false for every name when
     * featureBits was left out of the JSON.
     */
    public boolean containsFeatureBit(String featureBit) {
        return featureBits.contains(featureBit);
    }

    public ModeDefinition getMode() {
        return mode;
    }

    public String getTpsDnsName() {
        return tpsDnsName;
    }

    public String getSessionId() {
        return sessionId;
    }

    public String getJsResponse() {
        return jsResponse;
    }

    /**
     * The stored list itself is returned as an Iterable, not a copy; the same holds for
     * getContentDescriptions.
     */
    public Iterable<String> getAdClasses() {
        return adClasses;
    }

    public Iterable<String> getContentDescriptions() {
        return contentDescriptions;
    }

    public BootstrapDataJsApiFunctions getBootstrapDataJsApiFunctions() {
        return bootstrapDataJsApiFunctions;
    }

    /**
     * Script templates injected into the ad WebView. {SDKImpId} and {tpsServerAddress} are
     * replaced by the caller.
     */
    public static class BootstrapDataJsApiFunctions {
        private String fireSdkRenderedFunction;
        private String addCompanionIdFunction;
        private String getImpressionIdFunction;

        /**
         * This constructor is package-private, so only BootstrapData's constructor builds these
         * objects, from the jsApiFunctions object or from an empty one.
         */
        BootstrapDataJsApiFunctions(JSONObject json) {
            fireSdkRenderedFunction = json.optString("fireSdkRenderedFunction", "");
            addCompanionIdFunction = json.optString("addCompanionIdFunction", "");
            getImpressionIdFunction = json.optString("getImpressionIdFunction", "");
        }

        public String getFireSdkRenderedFunction() {
            return fireSdkRenderedFunction;
        }

        public String getAddCompanionIdFunction() {
            return addCompanionIdFunction;
        }

        public String getGetImpressionIdFunction() {
            return getImpressionIdFunction;
        }
    }
}
