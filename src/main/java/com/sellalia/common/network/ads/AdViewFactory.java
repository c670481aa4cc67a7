package com.sellalia.common.network.ads;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.location.Location;
import android.os.Bundle;
import android.util.DisplayMetrics;

import com.sellalia.common.BaseApplication;
import com.sellalia.common.R;
import com.sellalia.common.network.ads.AdParams.ParamsCallback;
import com.sellalia.common.network.config.LocationTracker;
import com.sellalia.common.util.AppUtils;
import com.sellalia.common.util.AppUtils.DeviceType;
import com.sellalia.common.util.DebugLog;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdView;

import java.util.HashMap;
import java.util.Map;

/**
 * Factory class for creating and loading DFP ad views through static methods.
 */
public class AdViewFactory {

    public static final boolean debugMode = DebugLog.debugEnabled;

    /**
     * Collection of sizes used for a banner ad.
     */
    private static final AdSize[] bannerSizes = {
            new AdSize(320, 50),
            new AdSize(360, 50),
            new AdSize(400, 50)
    };

    /**
     * Collection of sizes used for a strip ad.
     */
    private static final AdSize[] stripSizes = {
            new AdSize(533, 32),
            new AdSize(569, 32),
            new AdSize(480, 32),
            new AdSize(640, 32),
            new AdSize(576, 32),
            new AdSize(682, 32),
            new AdSize(426, 32)
    };

    /**
     * Collection of sizes used for a medium rectangle ad.
     */
    private static final AdSize[] mediumRectangleSizes = {
            new AdSize(300, 250),
    };

    /**
     * Collection of sizes used for a smartphone and phablet sized interstitial ad.
     */
    private static final AdSize[] interstitialPortraitSizes = {
            new AdSize(320, 420),
            new AdSize(320, 435),
            new AdSize(320, 480),
            new AdSize(320, 320),
    };

    /**
     * Collection of sizes used for a smartphone and phablet sized interstitial ad.
     */
    private static final AdSize[] interstitialLandscapeSizes = {
            new AdSize(420, 320),
            new AdSize(435, 320),
            new AdSize(480, 320),
    };

    /**
     * Collection of sizes used for a tablet sized interstitial ad.
     */
    private static final AdSize[] galleryPortraitSizes = {
            new AdSize(650, 650),
            new AdSize(640, 840),
            new AdSize(640, 870),
            new AdSize(640, 960),
            new AdSize(600, 912),
            new AdSize(800, 1232),
    };

    /**
     * Collection of sizes used for a tablet sized interstitial ad.
     */
    private static final AdSize[] galleryLandscapeSizes = {
            new AdSize(840, 640),
            new AdSize(870, 640),
            new AdSize(960, 640),
            new AdSize(960, 552),
            new AdSize(1280, 752),
    };

    /**
     * Collection of sizes used for an HPTO ad.
     */
    private static final AdSize[] hptoLargeSizes = {
            new AdSize(360, 213),
            new AdSize(360, 426),
    };

    /**
     * Used as is, without checking against the screen, when none of the large HPTO sizes fit.
     */
    private static final AdSize[] hptoFallbackSizes = {
            new AdSize(320, 189),
            new AdSize(320, 378),
    };

    /**
     * Selects appropriate sizes for the given device and creates the specified ad instance for the
     * activity and given ad type, then requests an ad. Returns null if no sizes fit.
     *
     * @param context the context from which to get device metrics
     * @param type    determines which set of sizes the ad view will support
     * @param listener optional callback for ad events
     * @return a loading ad view ready to be added to the view hierarchy, or null
     */
    public static PublisherAdView createAdView(Activity context, AdType2 type,
                                               AdListener listener) {
        return createAdViewForOrientation(context, type, listener);
    }

    /**
     * Selects appropriate sizes for the given device and its current orientation, creates the
     * specified ad instance for the activity and given ad type, then requests an ad. Returns null
     * if no sizes fit.
     *
     * @param context the context from which to get device metrics
     * @param type    determines which set of sizes the ad view will support
     * @param listener optional callback for ad events
     * @return a loading ad view ready to be added to the view hierarchy, or null
     */
    public static PublisherAdView createAdViewForOrientation(Activity context, AdType2 type,
                                                             AdListener listener) {
        Resources res = context.getResources();
        // The orientation comes from the current configuration, not from a caller flag.
        boolean isLand = res.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        DisplayMetrics metrics = res.getDisplayMetrics();
        return buildAdView(context, null, type, isLand, listener);
    }

    /**
     * Similar to {@code createAdView} but reuses an existing view if one is given.
     *
     * @param context    the context from which to get device metrics
     * @param view       the ad view to reuse, or null to create one
     * @param type       determines which set of sizes the ad view will support
     * @param forceLand  whether to use landscape orientation, if applicable
     * @param listener   optional callback for ad events
     * @return a loading ad view ready to be added to the view hierarchy, or null
     */
    public static PublisherAdView createOrReuseAdView(Activity context, PublisherAdView view,
                                                      AdType2 type, boolean forceLand, AdListener listener) {
        return buildAdView(context, view, type, forceLand, listener);
    }

    /**
     * Creates and loads an ad on the device with given parameters and view.
     * Assumes that context will not be null.
     *
     * @param context     the activity used to create the view and get the ad unit ID.
     * @param existingAd  optional existing view to reuse.
     * @param type        the type of ad that is being created.
     * @param forceLand   whether or not to make the ad landscape.
     * @param listener    optional callback to listen to ad events (i.e. loading, etc.)
     * @return the ad view, or null if no sizes fit or the view could not be created
     */
    private static PublisherAdView buildAdView(Activity context,
                                               PublisherAdView existingAd,
                                               AdType2 type,
                                               boolean forceLand,
                                               AdListener listener) {
        PublisherAdView ad = null;

        // Width and height are in dp, matching the AdSize units used for fitting.
        int[] dimensions = AppUtils.getScreenSizeDp(context);
        int width = dimensions[0];
        int height = dimensions[1];
        Configuration config = context.getResources().getConfiguration();
        boolean isTablet = AppUtils.getDeviceType(config) == DeviceType.TABLET;
        AdSize[] adSizes = getAdSizes(type, forceLand, isTablet, width, height);

        if (adSizes != null) {
            if (existingAd == null) {
                // Try this up to 3 times (initializing the AdView can throw an NPE).
                for (int i = 0; ad == null && i < 3; i++) {
                    try {
                        PublisherAdView newAd = new PublisherAdView(context);
                        newAd.setAdUnitId(type.getAdUnitId(context));
                        newAd.setAdSizes(adSizes);
                        ad = newAd;
                    } catch (NullPointerException e) {
                        try {
                            Thread.sleep(20);
                        } catch (InterruptedException ignored) {
                        }
                    } catch (Exception e) {
                        DebugLog.logException(AdViewFactory.class,
                                "Unexpected error creating ad view", e);
                        // Don't keep retrying if we hit an unexpected exception.
                        break;
                    }
                }

            } else {
                // A reused view keeps its ad unit ID, and it keeps its listener unless a new one
                // is given.
                existingAd.setAdSizes(adSizes);
                ad = existingAd;
            }

            if (listener != null && ad != null)
                ad.setAdListener(listener);

            loadAd(ad, false);
        } else {
            boolean isInterstitial = type == AdType2.GALLERY_INTERSTITIAL
                    || type == AdType2.PAGER_INTERSTITIAL;
            // A forced-landscape interstitial has already fallen back to portrait and phone sizes,
            // so a null result there is not logged.
            if (!isInterstitial || !forceLand) {
                StringBuilder sb = new StringBuilder();
                sb.append("Unable to get ad sizes for ").append(type).append(" (");
                sb.append(forceLand ? "Landscape" : "Portrait").append(", ");
                sb.append(isTablet ? "Tablet" : "Phone").append(", ");
                sb.append(width).append("x").append(height);
                sb.append(")");
                DebugLog.log(AdViewFactory.class, sb.toString());
            }
        }
        return ad;
    }

    /**
     * Refresh the ad view sizes for the given new metrics and reload it. For banner and
     * interstitial ads, a forced landscape and a tablet device each use up one from attempt
     * (and are then dropped); the update only occurs if there's a view and attempt is used up.
     *
     * @param view      the existing view
     * @param type      the type of ad
     * @param forceLand whether or not to force a landscape ad
     * @param metrics   the new device size metrics
     * @param attempt   load attempt number, consumed by the landscape and tablet preferences before refreshing
     * @return whether or not the sizes were updated
     */
    public static boolean refreshAdViewSize(PublisherAdView view, AdType2 type,
                                            boolean forceLand, DisplayMetrics metrics, int attempt) {
        boolean ret = false;

        // Pixels are converted to dp and truncated. 1080 px at density 3.0 gives 360.
        int width = (int) (metrics.widthPixels / metrics.density);
        int height = (int) (metrics.heightPixels / metrics.density);
        // view may be null here; it is then treated as a non-tablet and nothing is updated.
        Configuration config = view != null ? view.getResources().getConfiguration() : null;
        boolean isTablet = config != null && AppUtils.getDeviceType(config) == DeviceType.TABLET;
        boolean preferLarge = isTablet;
        boolean isInterstitial = type == AdType2.GALLERY_INTERSTITIAL
                || type == AdType2.PAGER_INTERSTITIAL;
        // Example: a forced-landscape banner on a tablet with attempt 2 drops both preferences
        // and refreshes with phone portrait sizes. With attempt 1, only landscape is dropped
        // and tablet portrait sizes are used. Other types refresh only when attempt is already
        // 0 or less.
        if (type == AdType2.BANNER || isInterstitial) {
            if (forceLand) {
                forceLand = false;
                attempt--;
            }

            if (attempt > 0 && preferLarge) {
                preferLarge = false;
                attempt--;
            }
        }

        if (view != null && attempt <= 0) {
            AdSize[] sizes = getAdSizes(type, forceLand, preferLarge, width, height);
            if (sizes != null) {
                // The view is paused before its sizes change, and then reloaded with them.
                view.pause();
                view.setAdSizes(sizes);
                loadAd(view, false);
                ret = true;
            }
        }
        return ret;
    }

    /**
     * Builds a targeted ad request for the ad view and loads it. Targeting parameters are
     * collected on a background thread; the ad is loaded on the main thread.
     *
     * @param adView PublisherAdView
     * @param enableManualImpressions whether to enable manual impressions for a request.
     */
    public static void loadAd(final PublisherAdView adView, final boolean enableManualImpressions) {
        // A null view makes this a no-op.
        if (adView != null) {
            final PublisherAdRequest.Builder builder = new PublisherAdRequest.Builder();
            builder.setManualImpressionsEnabled(enableManualImpressions);
            final Bundle bundle = new Bundle();
            // paramMap, bundle and builder are filled only on the background thread. The main
            // thread touches the builder only after the post.
            final Map<String, String> paramMap = new HashMap<>();

            // Listener for when static params can be loaded.
            final ParamsCallback callback = new ParamsCallback() {
                @Override
                public void onParamsReady(Map<String, String> params) {
                    for (Map.Entry<String, String> e : params.entrySet()) {
                        String key = e.getKey();
                        String value = e.getValue();

                        // Populate the bundle
                        bundle.putString(key, value);
                        if (DebugLog.debugEnabled) {
                            DebugLog.logTrace(AdViewFactory.class,
                                    "bundle key : " + key + " value " + value);
                        }
                    }

                    // Add the extras bundle and build the request
                    builder.addNetworkExtrasBundle(AdMobAdapter.class, bundle);

                    // Do the ad request on the UI thread
                    AppUtils.postToMainThread(new Runnable() {
                        @Override
                        public void run() {
                            // PublisherAdView.loadAd is called on the main thread.
                            adView.loadAd(builder.build());
                        }
                    });
                }
            };

            // Run common (static) params on thread to avoid slowing UI.
            AppUtils.runInBackground(new Runnable() {
                @Override
                public void run() {
                    Integer apv = BaseApplication.getAppContext().getResources().getInteger(
                            R.integer.google_play_services_version);
                    // Stored as "apv," followed by the Play services version resource value.
                    paramMap.put("c12", "apv," + apv);

                    // Set any available geo location parameters
                    Location lastGeoLocation = LocationTracker.getInstance().getLastLocation();
                    if (lastGeoLocation != null) {
                        paramMap.put("lat", String.valueOf(lastGeoLocation.getLatitude()));
                        paramMap.put("lon", String.valueOf(lastGeoLocation.getLongitude()));
                    }

                    // The callback, and so the bundle population, runs on this background thread.
                    callback.onParamsReady(paramMap);
                }
            }, "constructStaticDfpParameter");
        }
    }

    /**
     * Returns null for an unrecognised type or when nothing fits. PRESTITIAL and
     * GALLERY_EMBEDDED_INTERSTITIAL use fixed sizes that are not checked against the screen.
     */
    private static AdSize[] getAdSizes(AdType2 type, boolean forceLand, boolean isTablet, int width,
                                       int height) {
        AdSize[] sizes = null;
        switch (type) {
            case BANNER:
                sizes = pickFittingSizes(forceLand, isTablet, width, height, bannerSizes, stripSizes,
                        mediumRectangleSizes, mediumRectangleSizes);
                break;
            case PRESTITIAL:
                sizes = new AdSize[]{new AdSize(300, 200)};
                break;
            case HPTO:
                // Fall back to the smaller HPTO sizes if none of the larger ones fit.
                sizes = pickFittingSizes(forceLand, isTablet, width, height, hptoLargeSizes,
                        hptoLargeSizes, null, null);
                if (sizes == null) {
                    sizes = hptoFallbackSizes;
                }
                break;
            case GALLERY_INTERSTITIAL:
            case PAGER_INTERSTITIAL:
                sizes = pickFittingSizes(forceLand, isTablet, width, height, interstitialPortraitSizes,
                        interstitialLandscapeSizes, galleryPortraitSizes, galleryLandscapeSizes);
                break;
            case GALLERY_EMBEDDED_INTERSTITIAL:
                sizes = new AdSize[]{new AdSize(300, 250)};
                break;
            default:
                DebugLog.log(AdViewFactory.class, "Unrecognized ad type for getSizes: " + type);
                break;
        }
        if (DebugLog.debugEnabled) {
            StringBuilder sb = new StringBuilder();
            sb.append("Requesting ").append(type).append(" ad for ").append(width).append('x')
                    .append(height).append(" screen with sizes: ");
            appendSizes(sb, sizes);
            DebugLog.logTrace(AdViewFactory.class, sb.toString());
        }

        return sizes;
    }

    /**
     * Keeps the chosen array's order and filters out sizes wider or taller than the screen. The
     * first pass counts the fits so the result array is exactly that long. On a 360x640 phone in
     * portrait, banners give 320x50 and 360x50.
     */
    private static AdSize[] pickFittingSizes(boolean forceLand, boolean isTablet, int width,
                                             int height, AdSize[] phonePortraitSizes, AdSize[] phoneLandscapeSizes,
                                             AdSize[] tabletPortraitSizes, AdSize[] tabletLandscapeSizes) {
        AdSize[] orderedSizes;
        if (isTablet) {
            orderedSizes = forceLand ? tabletLandscapeSizes : tabletPortraitSizes;
        } else {
            orderedSizes = forceLand ? phoneLandscapeSizes : phonePortraitSizes;
        }
        // A null array for the chosen device and orientation returns null without trying the other
        // arrays.
        if (orderedSizes != null) {
            int count = 0;
            for (AdSize size : orderedSizes) {
                if (size.getWidth() <= width && size.getHeight() <= height) {
                    count++;
                }
            }
            if (count > 0) {
                AdSize[] sizes = new AdSize[count];

                int sizeIndex = 0;
                for (AdSize size : orderedSizes) {
                    if (size.getWidth() <= width && size.getHeight() <= height) {
                        sizes[sizeIndex++] = size;
                    }
                }
                return sizes;
            } else {
                // No sizes fit; retry in portrait, then with phone sizes.
                boolean retry = false;
                if (forceLand) {
                    forceLand = false;
                    retry = true;
                } else if (isTablet) {
                    isTablet = false;
                    retry = true;
                }
                if (retry) {
                    return pickFittingSizes(forceLand, isTablet, width, height, phonePortraitSizes,
                            phoneLandscapeSizes, tabletPortraitSizes, tabletLandscapeSizes);
                } else {
                    if (DebugLog.debugEnabled) {
                        StringBuilder sb = new StringBuilder();
                        sb.append("No ad sizes fit in screen of size ").append(width).append('x').append(height)
                                .append(": ");
                        appendSizes(sb, orderedSizes);
                        DebugLog.logInfo(AdViewFactory.class, sb.toString());
                    }
                }
            }
        }
        return null;
    }

    private static void appendSizes(StringBuilder sb, AdSize[] sizes) {
        if (sizes != null) {
            boolean first = true;
            for (AdSize size : sizes) {
                if (first) {
                    first = false;
                } else {
                    sb.append(", ");
                }
                sb.append(size.getWidth()).append('x').append(size.getHeight());
            }
        }
    }

    /**
     * Enum defining all the known types of ads.
     */
    public enum AdType2 {
        BANNER(debugMode ? R.string.dfp_zone_banner_debug :
                R.string.dfp_zone_banner),
        PRESTITIAL(debugMode ? R.string.dfp_zone_prestitial_debug : R.string.dfp_zone_prestitial),
        HPTO(debugMode ? R.string.dfp_zone_hpto_debug : R.string.dfp_zone_hpto),
        GALLERY_INTERSTITIAL(debugMode ? R.string.dfp_zone_gallery_interstitial_debug :
                R.string.dfp_zone_gallery_interstitial),
        PAGER_INTERSTITIAL(debugMode ? R.string.dfp_zone_pager_interstitial_debug :
                R.string.dfp_zone_pager_interstitial),
        // Shares the gallery interstitial ad units.
        GALLERY_EMBEDDED_INTERSTITIAL(debugMode ? R.string.dfp_zone_gallery_interstitial_debug :
                R.string.dfp_zone_gallery_interstitial);

        /**
         * Both fields belong to a single enum constant, so they are shared across the whole
         * process.
         */
        private int zoneResId;
        private String cachedAdUnitId;

        AdType2(int zoneResId) {
            this.zoneResId = zoneResId;
        }

        public final String getAdUnitId(Context context) {
            // The ID is resolved once. The first context's configuration decides it for the rest
            // of the process, including the extra-large banner switch below.
            if (cachedAdUnitId == null) {
                Configuration config = context.getResources().getConfiguration();
                // Banners on extra-large tablets use the gallery interstitial ad unit.
                if (this == BANNER && AppUtils.getDeviceType(config) == DeviceType.TABLET &&
                        (config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >=
                                Configuration.SCREENLAYOUT_SIZE_XLARGE) {
                    zoneResId = debugMode ? R.string.dfp_zone_gallery_interstitial_debug :
                            R.string.dfp_zone_gallery_interstitial;
                }
                if (DebugLog.debugEnabled) {
                    String layoutName = null;
                    switch (config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) {
                        case Configuration.SCREENLAYOUT_SIZE_SMALL:
                            layoutName = "small";
                            break;
                        case Configuration.SCREENLAYOUT_SIZE_NORMAL:
                            layoutName = "normal";
                            break;
                        case Configuration.SCREENLAYOUT_SIZE_LARGE:
                            layoutName = "large";
                            break;
                        case Configuration.SCREENLAYOUT_SIZE_XLARGE:
                            layoutName = "xlarge";
                            break;
                        case Configuration.SCREENLAYOUT_SIZE_UNDEFINED:
                            layoutName = "undefined";
                            break;
                    }
                    DebugLog.logDebug(this.getClass(), "Loading " + toString() +
                            (debugMode ? "debug" : "") + " ad unit ID (screen size: " +
                            layoutName + ")");
                }
                cachedAdUnitId = context.getResources().getString(zoneResId);
            }
            return cachedAdUnitId;
        }
    }
}
