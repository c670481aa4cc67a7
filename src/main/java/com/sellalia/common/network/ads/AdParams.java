package com.sellalia.common.network.ads;

import java.util.Map;

/**
 * Holder for the callback used with dfp ad parameters.
 */
public final class AdParams {

    /**
     * Callback for ad request parameters.
     */
    public interface ParamsCallback {
        /**
         * Callback for params once they're ready.
         *
         * @param params used in ad requests
         */
        void onParamsReady(Map<String, String> params);
    }
}
