/*
 * Fills a caller-supplied map with ad targeting values from the last known location and from the
 * given content, then hands that same map to the callback. The caller's map gains the entries, and
 * Map.put replaces any value already under one of these keys. The callback runs on whichever
 * thread runs this task, after every entry has been added.
 */
package com.sellalia.common.network.ads;

import android.content.Context;
import android.location.Location;

import com.sellalia.common.BaseApplication;
import com.sellalia.common.network.ads.AdParams.ParamsCallback;
import com.sellalia.common.network.config.LocationTracker;
import com.sellalia.common.network.content.Content;
import com.sellalia.common.network.content.ContentRef;
import com.sellalia.common.util.AppUtils;
import com.sellalia.common.util.Preferences;

import java.util.List;
import java.util.Map;

/**
 * Runnable that adds location and content targeting parameters for DFP ad calls to the given map
 * and passes it to the callback.
 */
public final class DfpParamsTask implements Runnable {

    /**
     * Raw Map that is changed in place; the caller's map and the callback's map are the same
     * object.
     */
    final Map params;
    final Content content;
    final ParamsCallback callback;

    public DfpParamsTask(Map params, Content content, ParamsCallback callback) {
        this.params = params;
        this.content = content;
        this.callback = callback;
    }

    @Override
    public final void run() {
        Context ctx = BaseApplication.getAppContext();

        Location location = LocationTracker.getInstance().getLastLocation();
        if (location != null) {
            params.put("lat", String.valueOf(location.getLatitude()));
            params.put("lon", String.valueOf(location.getLongitude()));
        }

        // Ids of zero or below count as absent, so their keys are left out.
        if (content.seriesId > 0) {
            params.put("seriescontentid", String.valueOf(content.seriesId));
        }
        if (content.id > 0) {
            params.put("cntid", String.valueOf(content.id));

        }
        if (content.channels != null && !content.channels.isEmpty()) {
            List<ContentRef> refs = content.channels;
            // Example: channel refs with ids 4 and 9 give "4,9", since a comma goes before every
            // id except the first.
            StringBuilder channels = new StringBuilder();
            for (ContentRef ref : refs) {
                if (channels.length() > 0)
                    channels.append(",");

                channels.append(ref.id);
            }
            params.put("channelid", channels.toString());
        }

        // Set MPAA Rating
        if (!AppUtils.isEmptyOrNull(content.mpaaRating)) {
            params.put("mr", content.mpaaRating);
        }

        // Set partner
        if (!AppUtils.isEmptyOrNull(content.partnerName)) {
            params.put("partner", content.partnerName);
        }

        // Set sponsored
        params.put("sponsored", content.sponsored ? "1" : "0");

        // Content tier and subscription plan are only added when live is enabled.
        if (BaseApplication.isLiveEnabled()) {
            // Alt media tag
            if (content.alternateMediaUsed) {
                // Alternate media wins over premium; if neither applies, no "content" key is set.
                params.put("content", "alternate");
            } else if (content.isPremium()) {
                params.put("content", "premium");
            }

            // Subscription plan code
            params.put("subscriptionplan", String.valueOf(Preferences.getSubscriptionCode(ctx)));
        }

        // Content and callback are used without null checks, so both must be non-null.
        callback.onParamsReady(params);
    }
}
