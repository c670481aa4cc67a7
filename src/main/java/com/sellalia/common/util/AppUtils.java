/*
 * Gathers static helpers for network classification, screen and device measurement, id generation,
 * date, color and version parsing, dialogs, sharing and thread dispatch. Several results are
 * computed on the first call and cached in static fields for the rest of the process: the screen
 * size name, the version name, the device id, the memory class and the Play Store check. None of
 * these caches is ever reset, so later calls ignore their context. getNetworkQuality feeds
 * getImageMaxSize, whose case labels must repeat its exact numbers. The thread helpers compare the
 * current thread with the main looper's thread and post through one lazily created main Handler.
 * getString routes through getApiUrl, so a plain string lookup also receives the environment
 * subdomain and the same URL rewrites.
 */
package com.sellalia.common.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcelable;
import android.provider.Settings;
import android.support.annotation.StringRes;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Patterns;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.Toast;

import com.sellalia.common.BaseApplication;
import com.sellalia.common.R;
import com.sellalia.common.analytics.AnalyticsTracker;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The class is abstract and has only static members, so it is used as a namespace and is never
 * instantiated directly; the lint suppression covers the SimpleDateFormat instances below, which
 * are built with the default locale.
 */
@SuppressLint("SimpleDateFormat")
public abstract class AppUtils {

    /**
     * Zero-length argument list that getString passes to getApiUrl, so that path formats the
     * resource with the subdomain as its only argument.
     */
    public static final String[] EMPTY_ARGS = {};

    /**
     * One formatter shared by every formatNumber call; grouping is switched on at each call before
     * formatting, and the default locale's symbols apply.
     */
    private static final DecimalFormat numberFormat = new DecimalFormat();

    /**
     * The Class object itself serves as the tag for the DebugLog calls in this class.
     */
    public static final Class<?> TAG = AppUtils.class;

    /**
     * Public and shared; it is also the fifth pattern tried by parseDateAnyFormat, and its Z reads
     * numeric offsets such as +0000.
     */
    public static final SimpleDateFormat isoFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");

    /**
     * Null means the package check has not run yet; after the first isGooglePlayInstalled call it
     * holds the cached answer.
     */
    private static Boolean googlePlayInstalled;
    /**
     * Filled once by initDeviceId and then returned by getDeviceId without further lookups.
     */
    private static String deviceId;
    private static Random random;
    /**
     * Set by the first getScreenSizeName call and kept for the life of the process.
     */
    private static String screenSizeName;
    private static String appVersionName;
    /**
     * Zero marks the value as not yet read; getMemoryClass stores the large-heap class here in
     * megabytes.
     */
    private static int memoryClassMb;
    private static Handler mainHandler;
    /**
     * Built inside the synchronized parseDateAnyFormat on first use; the array order is the order
     * in which the patterns are tried.
     */
    private static SimpleDateFormat[] dateFormats;
    private static String appVersionFallback;
    /**
     * Maps a canonical class name to its display name, including raw-name fallbacks, so each class
     * is looked up only once.
     */
    private static Map<String, String> activityNames;
    /**
     * Single listener slot; a later setConfigurationListener call replaces the earlier listener.
     */
    private static ConfigurationListener configListener;
    private static String sessionKey;
    private static Pattern gifPattern;
    /**
     * Milliseconds added to the device clock by getServerCalendar; zero skips the adjustment.
     */
    private static long timeOffset;
    /**
     * Counter behind nextId; its initial value is the first id that nextId returns.
     */
    private static final AtomicInteger idCounter = new AtomicInteger(0x07000000);

    /**
     * Result of getDeviceType; TV is decided from the UI mode before any width is checked.
     */
    public static enum DeviceType { PHONE, TABLET, TV };

    /**
     * Receives the calls that notifyConfigurationChanged forwards; only one listener is held at a
     * time.
     */
    public static interface ConfigurationListener {
        void onConfigurationChanged(Resources res, Configuration config);
    }

    /**
     * scrollToPosition calls this only when the target row lies fully inside the list; if the row
     * is still clipped when scrolling stops, no call is made.
     */
    public static interface ScrollCallback {
        void onScrollFinished();
    }

    /**
     * Consulted once for each app that handles a text share; a true result makes shareTextFiltered
     * leave that app's intent without title, subject and text, and the intent is still offered in
     * the chooser. The filter may also edit the intent it receives.
     */
    public static interface ShareFilter {
        boolean accept(Intent intent, String packageName);
    }

    /**
     * Get a label describing the active data network generation
     * @param context Required {@link Context}
     * @return String
     */
    public static String getNetworkGeneration(final Context context) {
        String result = null;
        // A null context skips every lookup, and the method returns null.
        if (context != null) {
            try {
                ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Activity.CONNECTIVITY_SERVICE);
                NetworkInfo info = cm.getActiveNetworkInfo();

                // With no active network, or one that is not yet connected, there is no generation
                // to report.
                if (info == null || !info.isConnected()) {
                    return null;
                }
                int type = info.getType();
                // Mobile subtypes are grouped into generation labels and WiMAX is labelled
                // directly; every other type, Wi-Fi for example, leaves result null and reaches
                // the type-name fallback below.
                switch (type) {
                    case ConnectivityManager.TYPE_MOBILE:
                    case ConnectivityManager.TYPE_MOBILE_DUN:
                    case ConnectivityManager.TYPE_MOBILE_HIPRI:
                    case ConnectivityManager.TYPE_MOBILE_MMS:
                    case ConnectivityManager.TYPE_MOBILE_SUPL:
                        TelephonyManager telMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                        if (telMgr != null) {
                            // A subtype missing from these lists leaves result null, so the
                            // connection is reported by its bare type name instead.
                            switch (telMgr.getNetworkType()) {
                                case TelephonyManager.NETWORK_TYPE_GPRS:
                                case TelephonyManager.NETWORK_TYPE_CDMA:
                                case TelephonyManager.NETWORK_TYPE_EDGE:
                                case TelephonyManager.NETWORK_TYPE_IDEN:
                                    result = "2G";
                                    break;

                                case TelephonyManager.NETWORK_TYPE_1xRTT:
                                case TelephonyManager.NETWORK_TYPE_EHRPD:
                                case TelephonyManager.NETWORK_TYPE_EVDO_0:
                                case TelephonyManager.NETWORK_TYPE_EVDO_A:
                                case TelephonyManager.NETWORK_TYPE_EVDO_B:
                                case TelephonyManager.NETWORK_TYPE_HSDPA:
                                case TelephonyManager.NETWORK_TYPE_HSPA:
                                case TelephonyManager.NETWORK_TYPE_HSPAP:
                                case TelephonyManager.NETWORK_TYPE_HSUPA:
                                case TelephonyManager.NETWORK_TYPE_UMTS:
                                    result = "3G";
                                    break;

                                case TelephonyManager.NETWORK_TYPE_LTE:
                                    result = "4G";
                                    break;
                            }

                            if (result != null) {
                                // The type name is added in parentheses; an LTE mobile connection
                                // whose type name is MOBILE gives 4G (MOBILE).
                                result += " (" + info.getTypeName() + ")";
                            }
                        }
                        break;

                    case ConnectivityManager.TYPE_WIMAX:
                        result = "4G (" + info.getTypeName() + ")";
                        break;

                    default:
                        // Other types are described by their type name below.
                        break;
                }

                // If the type couldn't generate a result, fall back to the type name:
                if (result == null) {
                    result = info.getTypeName();
                    // An empty type name carries no information, so the method reports null.
                    if (result.length() == 0) {
                        return null;
                    }
                }
                return result;
            } catch (Exception e) {
                // The failure is logged, and the method returns whatever result held at the moment
                // it failed.
                DebugLog.logException(AppUtils.class, "Network Error", e);
            }
        }
        return result;
    }

    /**
     * Get a value describing the active data network quality.  The returned values are intended for
     * comparisons and should not be considered to represent absolute kbps.
     * @param context Required {@link Context}
     * @return int
     */
    public static int getNetworkQuality(final Context context) {
        // Zero covers both no connection and an unrecognised type, so callers cannot tell the two
        // apart.
        int result = 0;

        if (context != null) {
            try {
                ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Activity.CONNECTIVITY_SERVICE);
                NetworkInfo info = cm.getActiveNetworkInfo();

                if (info != null && info.isConnected()) {
                    int type = info.getType();
                    // Ranks: 150 for CDMA, EDGE and iDEN, 250 for GPRS, 1024 for the 3G-class
                    // subtypes, 2048 for HSPA+ and WiMAX, 4096 for LTE, and Integer.MAX_VALUE for
                    // the local link types. getImageMaxSize switches on these exact numbers, so
                    // any change here must also be made there.
                    switch (type) {
                        case ConnectivityManager.TYPE_MOBILE:
                        case ConnectivityManager.TYPE_MOBILE_DUN:
                        case ConnectivityManager.TYPE_MOBILE_HIPRI:
                        case ConnectivityManager.TYPE_MOBILE_MMS:
                        case ConnectivityManager.TYPE_MOBILE_SUPL:
                            TelephonyManager telMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                            if (telMgr != null) {
                                switch (telMgr.getNetworkType()) {
                                    case TelephonyManager.NETWORK_TYPE_GPRS:
                                        result = 250;
                                        break;

                                    case TelephonyManager.NETWORK_TYPE_CDMA:
                                    case TelephonyManager.NETWORK_TYPE_EDGE:
                                    case TelephonyManager.NETWORK_TYPE_IDEN:
                                        result = 150;
                                        break;

                                    case TelephonyManager.NETWORK_TYPE_1xRTT:
                                    case TelephonyManager.NETWORK_TYPE_EHRPD:
                                    case TelephonyManager.NETWORK_TYPE_EVDO_0:
                                    case TelephonyManager.NETWORK_TYPE_EVDO_A:
                                    case TelephonyManager.NETWORK_TYPE_EVDO_B:
                                    case TelephonyManager.NETWORK_TYPE_HSDPA:
                                    case TelephonyManager.NETWORK_TYPE_HSPA:
                                    case TelephonyManager.NETWORK_TYPE_HSUPA:
                                    case TelephonyManager.NETWORK_TYPE_UMTS:
                                        result = 1024;
                                        break;

                                    case TelephonyManager.NETWORK_TYPE_LTE:
                                        result = 4096;
                                        break;

                                    case TelephonyManager.NETWORK_TYPE_HSPAP:
                                        result = 2048;
                                        break;

                                    default:
                                        result = 0; // unknown
                                        break;
                                }
                            }
                            break;

                        case ConnectivityManager.TYPE_WIMAX:
                            result = 2048;
                            break;

                        // These link types rank above every mobile value, so getImageMaxSize
                        // places no limit on image size for them.
                        case ConnectivityManager.TYPE_WIFI:
                        case ConnectivityManager.TYPE_BLUETOOTH:
                        case ConnectivityManager.TYPE_DUMMY:
                        case ConnectivityManager.TYPE_ETHERNET:
                            result = Integer.MAX_VALUE;
                            break;

                        default:
                            // unknown
                            break;
                    }
                }
            } catch (Exception e) {
                // The failure is logged, and result keeps the value it was last given.
                DebugLog.logException(AppUtils.class, "Network Error", e);
            }
        }
        return result;
    }


    /**
     * Returns true only when an active network exists and reports itself connected; a null context
     * or a missing service throws inside the try, is logged and gives false.
     */
    public static boolean isNetworkConnected(final Context context) {

        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Activity.CONNECTIVITY_SERVICE);
            NetworkInfo info = cm.getActiveNetworkInfo();
            if (info != null && info.isConnected()) {
                return true;
            }
        } catch (Exception e) {
            DebugLog.logException(AppUtils.class, "Network Error", e);
        }
        return false;

    }

    /**
     * Turns the rank from getNetworkQuality into the longest allowed image side in pixels, with 0
     * for an unknown network. A rank without a matching case below skips every case and also
     * returns 0.
     */
    public static int getImageMaxSize(Context context, boolean allowLarge) {
        int maxSize = 0;
        switch (getNetworkQuality(context)) {
            case 0: // unknown?
                maxSize = 0;
                break;

            case 150: // EDGE
            case 250: // GPRS
                maxSize = 128;
                break;

            case 2048: // HSPA+ / WiMAX
            case 4096: // LTE
                // With allowLarge, fast mobile links get a fixed 1440; without it, they fall
                // through and are sized like 3G.
                if (allowLarge) {
                    maxSize = 1440;
                    break;
                }
                // else fall-through

            case 1024: // UMTS / 3G
                // The limit comes from the shorter display side. Example: on 1080x1920, minSide is
                // 1080; with allowLarge the result is 1080, otherwise min(1080, 480) = 480.
                DisplayMetrics dm = context.getResources().getDisplayMetrics();
                int minSide = Math.min(dm.widthPixels, dm.heightPixels);
                if (minSide != 0) {
                    maxSize = allowLarge ? minSide : Math.min(minSide, 480);
                } else {
                    // A zero display dimension falls back to 480 whether or not allowLarge is set.
                    maxSize = 480;
                }
                break;

            case Integer.MAX_VALUE:
                maxSize = Integer.MAX_VALUE;
                break;
        }
        return maxSize;
    }


    /**
     * Reads the whole stream line by line in the platform default charset and joins the lines with
     * no separator, so a, newline, b comes back as ab; the stream is closed after the last line is
     * read.
     */
    public static String readStream(final InputStream stream) throws IOException {
        StringBuilder sb = new StringBuilder();
        BufferedReader rd = new BufferedReader(new InputStreamReader(stream), 1024);
        String line = rd.readLine();
        while (line != null) {
            sb.append(line);
            line = rd.readLine();
        }
        stream.close();
        return sb.toString();
    }
    
    /**
     * Returns a name for the size class of the screen, such as "small", "normal",
     * "5\" large", "7\" large", "xlarge" or "undefined".
     * @param context The current context
     * @return the screen size name
     */
    public static String getScreenSizeName(Context context){
    	// The name is computed on the first call and cached; later calls ignore their context and
    	// any configuration change.
    	if(screenSizeName == null) {	    	
	    	Resources res = context.getResources();
			// Only the size bits of screenLayout are kept; a size matching no case below stays
			// undefined.
			int screenLayout = res.getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
			screenSizeName = "undefined";
			switch(screenLayout){
				case Configuration.SCREENLAYOUT_SIZE_SMALL:
					screenSizeName = "small";
					break;
				case Configuration.SCREENLAYOUT_SIZE_NORMAL:
					screenSizeName = "normal";
					break;
				case Configuration.SCREENLAYOUT_SIZE_LARGE:
	                DisplayMetrics metrics = res.getDisplayMetrics();
	                // The diagonal in inches is computed from pixels over dots per inch on each
	                // axis. Example: 480x800 at 160 dpi gives 3 and 5 inches, a 5.83 diagonal, so
	                // the name is 5" large; 800x1280 at 160 dpi gives 9.43, so 7" large.
	                float x = metrics.widthPixels / metrics.xdpi;
	                float y = metrics.heightPixels / metrics.ydpi;
	                float screenInches = (float) Math.sqrt( x*x + y*y );
	                if (screenInches < 6) {
	                	screenSizeName = "5\" ";
	                } else {
	                	screenSizeName = "7\" ";
	                }
					screenSizeName += "large";
					break;
				case Configuration.SCREENLAYOUT_SIZE_XLARGE:
					screenSizeName = "xlarge";
					break;
			}
    	}
		return screenSizeName;
    }

	/**
	 * Generates a URL for a cropped image.
	 * @param url The original URL (can be null)
	 * @param width Width to crop to
	 * @param height Height to crop to
	 * @return The URL with a replaced host, or the cropped URL if the host is supported by the image cropper
	 */
	public static String getCroppedUrl(String url, int width, int height) {
        // Starts true, so a URL already on the cropper host still gets the size suffix; each
        // invalid or unsupported case below clears it. A null URL is returned as null.
        boolean shouldReplaceHost = true;
        if (url != null) {
            Resources res = BaseApplication.getAppResources();

            // replace host to support image cropper from [mm] to [pub]
            // support : width & height , host white lists , GIF files
            url = url.replace(res.getString(R.string.image_cropper_host_prefix_old),
                    res.getString(R.string.image_cropper_host_prefix_new));

            // The scheme before the colon must be at least four characters long. The host runs
            // from three characters after the colon up to the next slash, so an empty host, or one
            // with no slash after it, leaves the URL uncropped.
            int startProtocol = url.indexOf(":");
            if (startProtocol >= 4) {
                int startHost = startProtocol + 3;
                int endHost = url.indexOf("/", startHost);
                if (endHost > startHost) {
                    String host = url.substring(startHost, endHost);

                    // The host comparison ignores case.
                    if (host.equalsIgnoreCase(res.getString(R.string.image_cropper_host))) {
                        // already the image cropper host: no replacement needed
                        DebugLog.logDebug(TAG, "host doesn't change");
                    } else {
                        // only white listed host support by image cropper
                        String[] hostWhiteList = res.getStringArray(R.array.image_cropper_host_white_list);

                        shouldReplaceHost = false;
                        // An entry matches when it appears anywhere inside the host. On the first
                        // match the host moves behind the cropper host, between @@ markers: host H
                        // becomes C/@@H@@, where C is the cropper host string. Each entry checked
                        // before a match logs a debug line.
                        for (String hostSupported : hostWhiteList) {
                            if (host.contains(hostSupported)) {
                                shouldReplaceHost = true;
                                url = url.replace(host, res.getString(R.string.image_cropper_host) +
                                        "/@@" + host + "@@");
                                break;
                            }
                            DebugLog.logDebug(TAG, "host doesn't support by image cropper : " + host);
                        }
                    }
                } else {
                    // Invalid det image url to crop
                    shouldReplaceHost = false;
                }
            } else {
                // Invalid det image url to crop
                shouldReplaceHost = false;
            }

            // don't crop .gif images
            if (isGifUrl(url)) {
                // The GIF check runs after the host rewrite, so a GIF from a white-listed host
                // comes back with its host rewritten but with no size suffix.
                DebugLog.logDebug(TAG, "Gif doesn't support by image cropper");
                shouldReplaceHost = false;
            }

            // crop image when replace is true
            if (shouldReplaceHost) {
                // Look for the filename extension, if any.
                String ext = "_" + Integer.toString(width) + "x" + Integer.toString(height);
                // The last dot anywhere in the URL is used. Example: width 100, height 50 and a
                // path ending in p.jpg give p_100x50.jpg, while a URL with no dot at all gets
                // _100x50 appended at the end.
                int dotPos = url.lastIndexOf('.');
                if (dotPos < 0) {
                    // None; simply append "_WIDTHxHEIGHT"
                    url += ext;
                } else {
                    // Insert the desired dimensions string before the extension.
                    url = url.substring(0, dotPos) + ext + url.substring(dotPos);
                }
            }
        }

		return url;
	}

	/**
	 * Returns the version number of the app
	 * @param context
	 * @return The package's version name, or a fallback built from the version code
	 */
	public static String getAppVersionName(Context context) {
        // The result is cached after the first call, whether it came from the package or from the
        // fallback. A failed lookup hands over to getAppVersionFallback, which repeats the package
        // query itself.
        if (appVersionName == null) {
    		try {
    			PackageInfo pinfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
    			appVersionName = pinfo.versionName;
    		} catch (Exception e) {
    			DebugLog.log(TAG, "Error retrieving app version: " + e.getMessage());
    			appVersionName = getAppVersionFallback(context);
    		}
        }
		return appVersionName;
	}

	/**
	 * Builds major.minor.patch from the version code, reading the last two decimal digits as patch
	 * and the two before them as minor. Example: versionCode 10203 gives 1.2.3, and 20015 gives
	 * 2.0.15. If that lookup fails as well, 0.0 is cached.
	 */
	private static String getAppVersionFallback(Context context) {
		if (appVersionFallback == null) {
			try {
    			PackageInfo pinfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                int patch = pinfo.versionCode % 100;
                int minor = (pinfo.versionCode / 100) % 100;
                int major = pinfo.versionCode / 10000;
                appVersionFallback = major + "." + minor + "." + patch;
            } catch (Exception e) {
        		DebugLog.log(TAG, "An error occurred:" + e.getMessage());
        		appVersionFallback = "0.0";
            }
		}
		return appVersionFallback;
	}

	/**
	 * Compares dot-separated numbers from left to right and returns the difference of the first
	 * unequal pair, so only the sign matters. Missing parts count as 0, so 1.2 equals 1.2.0, and
	 * 1.10 against 1.9 gives 1. A part that is not an integer, such as 2b, also counts as 0. A
	 * null argument throws from split.
	 */
	public static int compareVersions(String version1, String version2) {
		int result = 0;
	    String[] version1Components = version1.split("\\.");
	    String[] version2Components = version2.split("\\.");

	    // Convert strings to integers and compare
	    int maxLength = Math.max(version1Components.length, version2Components.length);
	    // The loop stops at the first nonzero difference.
	    for (int i = 0; i < maxLength && result == 0; i++) {
	    	int v1, v2;
	    	try {
	    		v1 = i < version1Components.length ? Integer.parseInt(version1Components[i]) : 0;
	    	} catch (NumberFormatException e) {
	    		v1 = 0;
			}
	    	try {
	    		v2 = i < version2Components.length ? Integer.parseInt(version2Components[i]) : 0;
	    	} catch (NumberFormatException e) {
	    		v2 = 0;
	    	}
	        result = v1 - v2;
	    }

	    return result;
	}

	/**
	 * Checks if external storage is mounted
	 * @return true if the external storage is mounted, else false
	 */
	public static Boolean isExternalStorageMounted() {
		// A read-only mount reports a different state, so it gives false.
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	public static String stripHtml(String html) {
		// Removes each <...> span with a non-greedy match, keeping the text between tags. The dot
		// does not cross line breaks, so a tag split over two lines stays. Entities are not
		// decoded, and a null input throws.
		return html.replaceAll("\\<.*?\\>", "");
	}

	public static float dpToPx(Context context, float dp) {
		// Multiplying by the display density turns 16 dp at density 2.0 into 32 px. A zero dp
		// returns before the context is touched, so that case works even with a null context.
		if (dp == 0) {
			return 0;
		}
		final float scale = context.getResources().getDisplayMetrics().density;
		return dp * scale;
	}

	public static String getDeviceId(Context context) {
		// The unlocked check is a fast path; initDeviceId checks again under the class lock, so
		// concurrent first calls resolve the id only once.
		if (deviceId == null) {
			initDeviceId(context);
		}
		return deviceId;
	}

	/**
	 * Sources are tried in order: the id from Preferences.getUuid, then the system ANDROID_ID,
	 * then a random 64-bit value in hex. An id not obtained from getUuid is handed to
	 * Preferences.setUuid.
	 */
	private synchronized static void initDeviceId(Context context) {
		if (deviceId == null) {
			deviceId = Preferences.getUuid(context);
			if (deviceId == null) {
				deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
				// Null, empty and 0 are rejected, as is the one specific value compared below; any
				// rejected id is replaced by the random fallback.
				if (deviceId == null || deviceId.length() == 0 || deviceId.equals("0")) {
					deviceId = null;
				} else  {
					// Devices with known problems with unique ids:
					if (deviceId.equals("9774d56d682e549c")) {
						deviceId = null;
					}
				}
				if (deviceId == null) {
					// Long.toHexString writes no leading zeros, so this id can be shorter than 16
					// characters.
					deviceId = Long.toHexString(getRandom().nextLong());
				}
				Preferences.setUuid(context, deviceId);
			}
		}
	}

	/**
	 * Builds a 32-character hex id: the first 16 characters come from the device id, the last 16
	 * from the clock mixed with random bits.
	 */
	public static String generateUniqueId(Context context) {
		long deviceSuffix = 0;
		String uuid = getDeviceId(context);
		// The device id is cut to 16 hex digits and parsed as a signed long. Sixteen digits
		// starting with 8 or higher exceed Long.MAX_VALUE, so parsing throws, and the catch puts
		// the id's hash in the upper 32 bits and a random int below it.
		if (uuid != null) {
			if (uuid.length() > 16) {
				uuid = uuid.substring(0, 16);
			}
			try {
				deviceSuffix = Long.parseLong(uuid, 16);
			} catch (NumberFormatException e) {
				deviceSuffix = ((long) getDeviceId(context).hashCode() << 32) | getRandom().nextInt();
			}
		}
		// A zero suffix is replaced by a random long.
		if (deviceSuffix == 0) {
			deviceSuffix = getRandom().nextLong();
		}

		// Generate a new uid based on the device id, the ms since Sep 1 2012 (UTC), and random:
		long timeMillis = new Date().getTime();
		// Date.UTC takes years since 1900 and a zero-based month, so these arguments give the
		// starting point named above.
		timeMillis -= Date.UTC(2012 - 1900, 8, 1, 0, 0, 0);

		String deviceHex = padToSixteen(Long.toHexString(deviceSuffix));
		// The low 40 bits of the elapsed milliseconds are kept, and 24 random bits fill bits 40 to
		// 63. Since 2^40 ms is about 34.8 years, the time part wraps only after that span.
		String timeHex = padToSixteen(Long.toHexString(
				(timeMillis & 0xffffffffffl) |
				((long) getRandom().nextInt(1 << 24) << 40)
				));

		return deviceHex + timeHex;
	}

	/**
	 * Left-pads with zeros to 16 characters, so abc becomes 0000000000000abc; longer input is
	 * returned unchanged.
	 */
	private static String padToSixteen(String paddedLong) {
		while (paddedLong.length() < 16) {
			paddedLong = "0" + paddedLong;
		}
		return paddedLong;
	}

    public static void showToast(final Context context, final CharSequence text, final int duration) {
    	// On the main thread the toast shows at once; from any other thread it is posted to the
    	// main looper and appears after this call returns.
    	if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
    		Toast.makeText(context, text, duration).show();
    	} else {
    		postToMainThread(new Runnable() {
    			public void run() {
    	    		Toast.makeText(context, text, duration).show();
    			}
    		});
    	}

    }

    public static boolean isLandscape(Context context){
        Configuration configuration = context.getResources().getConfiguration();
        return configuration.orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    public static String identityCopy(String input) { return input; }
    public static String identityLabel(String data) { return data; }

    /**
     * Prepares a stored token (kept as written by identityCopy) for a form POST. The form entity
     * URL-encodes its values itself, so the token is passed on as it is; null stays null so the
     * caller's empty check skips the request.
     */
    public static String encodeToken(String token) { return token; }

    /**
     * Returns an array size 2, with [0] = width in pixels, [1] = height in pixels
     * @param activity
     * @return
     */
    public static int[] getScreenSizePx(Activity activity) {
    	DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
		Configuration config = activity.getResources().getConfiguration();
        float density = metrics.density;
        Rect visibleRect = new Rect();
        final View rootView = activity.getWindow().getDecorView();
        // If reading the visible frame fails, the rect stays empty and width is 0, which differs
        // from the configuration width, so the branch below supplies the size.
        try {
        	rootView.getWindowVisibleDisplayFrame(visibleRect);
        } catch (Exception e) {
        	// ignored, the empty rect is used
        }
        int width = visibleRect.right - visibleRect.left;
        int height = visibleRect.bottom - visibleRect.top;
        // The visible width is compared with the configuration width in pixels. Example: density
        // 2.0 and screenWidthDp 360 give 720, so a visible width of 720 keeps the frame's size and
        // any other width switches to configuration sizes.
        if (width != config.screenWidthDp * density) {
        	// Subtract the software keyboard, if necessary:
        	int keyboardHeight = rootView.getHeight() - height;
        	// Now use calculated values, as navbars are included in the rootView.getHeight():
        	width = (int)(config.screenWidthDp * density);
        	// Example: a height of 640 dp at density 2.0 is 1280 px; with a decor view 1280 tall
        	// and a visible frame 680 tall, 600 is subtracted and the height is 680.
        	height = (int)(config.screenHeightDp * density) - keyboardHeight;
        }
        if(DebugLog.debugEnabled) {
        	DebugLog.logDebug(AppUtils.class, "activity width = " + width + " height = " + height);
        }
        return new int[] {width, height};
    }

    /**
     * Divides each pixel size from getScreenSizePx by the density and truncates, so 721 px at
     * density 2.0 gives 360 dp.
     */
    public static int[] getScreenSizeDp(Activity activity) {
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        float density = metrics.density;
        int[] res = getScreenSizePx(activity);
        for(int i = 0; i < 2; i++) {
            res[i] = (int) (res[i] / density);
        }
        return res;
    }


	/**
	 * The top of the visible frame is taken as the status bar height. When the frame width differs
	 * from the display width, top is replaced by decor height minus visible height, which also
	 * counts any other area the frame leaves out.
	 */
	public static int getStatusBarHeight(Activity activity) {
		View rootView = activity.getWindow().getDecorView();
	    Rect visibleRect = new Rect();
	    rootView.getWindowVisibleDisplayFrame(visibleRect);
	    int top = visibleRect.top;
		int width = visibleRect.right - visibleRect.left;
		int height = visibleRect.bottom - visibleRect.top;
		DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
		if (width != metrics.widthPixels) {
			// Calculate statusbar height when keyboard is visible:
			top = rootView.getHeight() - height;
		}
	    return top;
	}

	/**
	 * A row already fully inside the list gets its callback at once. Otherwise a scroll listener
	 * replaces any the list had, and the list smooth-scrolls. At the first idle state the listener
	 * calls back only if the row is fully visible, then removes itself either way, leaving the
	 * list with no scroll listener.
	 */
	public static void scrollToPosition(final ListView listView, final int position, final ScrollCallback callback, final Object keepAlive) {
		final View item = getListItemView(listView, position);
		if (item == null || item.getTop() < 0 || item.getBottom() > listView.getHeight()) {
			listView.setOnScrollListener(new AbsListView.OnScrollListener() {
				View target = item;
				@Override
				public void onScrollStateChanged(AbsListView view, int scrollState) {
					if (scrollState == SCROLL_STATE_IDLE) {
						// A row that was off screen at the start had no view, so it is looked up
						// again now that scrolling has stopped.
						if (target == null) {
							target = getListItemView(listView, position);
						}
						if (target != null && target.getTop() >= 0 && target.getBottom() <= listView.getHeight()) {
							callback.onScrollFinished();
						}
						listView.setOnScrollListener(null);
					}
				}
				@Override
				public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) { }
			});
			listView.smoothScrollToPosition(position);
		} else {
			callback.onScrollFinished();
		}
	}

	public static View getListItemView(ListView listView, int position) {
		// Converts an adapter position to an index among the visible children. Example: with first
		// visible position 10, position 12 is child 2; a position outside the visible range gives
		// an out-of-range index, and getChildAt returns null.
		return listView.getChildAt(position - listView.getFirstVisiblePosition());
	}

	public static View getActionBarView(Activity activity) {
		// Returns null for a null or finishing activity; otherwise it returns the view with the
		// action bar id, which is also null if the layout has no such view.
		return isActivityAlive(activity) ? activity.findViewById(R.id.action_bar) : null;
	}

    public static Date parseDate(String dateString) {
        // Delegates, so unparseable text here also gives the current time.
        return parseDateAnyFormat(dateString);
    }

    /**
     * Tries each format in order and returns the first successful parse. Null, empty, the text
     * "null" and text no format accepts all yield the current time. Callers therefore can't tell a
     * failure from a parse of "now". Synchronized: the shared formats are not thread-safe, and
     * pages are parsed on parallel threads.
     */
    public static synchronized Date parseDateAnyFormat(String dateString) {
        Date date;
        if (!AppUtils.isEmptyOrNull(dateString)) {
            if (dateFormats == null) {
                // Order matters: parse reads from the start of the text and ignores anything after
                // a match, so the first pattern that fits a prefix wins. A year-month-day text
                // followed by a space and a time fails every pattern that needs a T, a slash or a
                // weekday, and the last pattern reads it as midnight, dropping the time.
                dateFormats = new SimpleDateFormat[] {
                        new SimpleDateFormat("yyyy-M-d'T'H:mm:ss"),
                        new SimpleDateFormat("yyyy-M-d'T'H:mm:ss.S"),
                        new SimpleDateFormat("M/d/yyyy h:mm:ss a"),
                        new SimpleDateFormat("M/d/yyyy h:mm a"),
                        isoFormat,
                        new SimpleDateFormat("EEE, d MMM yyyy hh:mm:ss z"),
                        new SimpleDateFormat("yyyy-M-d")
                };
            }
            date = null;
            for (SimpleDateFormat dateFormat : dateFormats) {
                try {
                    date = dateFormat.parse(dateString);
                } catch (ParseException e) {
                    // swallow;
                }
                // A pattern that throws leaves date null, and the next pattern is tried.
                if (date != null) {
                    break;
                }
            }
            if (date == null) {
                date = new Date();
            }
        } else {
            date = new Date();
        }
        return date;
    }

    /**
     * Display names are keyed by the activity's canonical class name. The map is created on first
     * use, and each result, including a raw-name fallback, is stored, so ResourceLookup is
     * consulted once per class.
     */
    public static String getActivityName(Activity activity) {
        String rawName = activity.getClass().getCanonicalName();
        String name;

        if (activityNames == null) {
            activityNames = new HashMap<String, String>();
        }

        if (activityNames.containsKey(rawName)) {
            name = activityNames.get(rawName);
        } else {
            name = ResourceLookup.getStringResource(activity, rawName);
            if (name == null) {
                name = rawName;
            }
            activityNames.put(rawName, name);
        }

        return name;
    }

    public static int getMemoryClass(Context context) {
        // Reads the large-heap memory class in megabytes and caches it; since zero marks it as
        // unread, a service reporting 0 would be queried again on every call.
        if (memoryClassMb == 0) {
            ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            memoryClassMb = manager.getLargeMemoryClass();
        }
        return memoryClassMb;
    }

    public static boolean isLowMemoryDevice(Context context) {
        int memoryClass = getMemoryClass(context);
        // 32 MB or less counts as low memory, so 32 is low and 48 is not.
        return memoryClass <= 32;
    }

    public static void showConfirmDialog(final Activity activity, final @StringRes int message, final @StringRes int yesStringId, final DialogInterface.OnClickListener listener) {
        // Nothing is shown for a null or finishing activity. One listener serves both buttons and
        // tells them apart by its which argument. The negative label is fixed text rather than a
        // string resource.
        if (isActivityAlive(activity)) {
            new AlertDialog.Builder(activity)
                    .setMessage(activity.getString(message))
                    .setPositiveButton(activity.getString(yesStringId), listener)
                    .setNegativeButton("Cancel", listener)
                    .setOnKeyListener(null)
                    .create().show();
        }
    }

    public static void showDownloadAppDialog(final Activity activity, final @StringRes int message, final String url) {
        // The positive button opens the given URL with an ACTION_VIEW intent, and both buttons
        // dismiss the dialog; the positive label is the download_app string.
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Uri uriUrl = Uri.parse(url);
                        Intent intent = new Intent(Intent.ACTION_VIEW, uriUrl);
                        activity.startActivity(intent);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        break;
                }
                dialog.dismiss();
            }
        };
        showConfirmDialog(activity, message, R.string.download_app, listener);
    }

    public static void sendEmailIntent(final Activity activity, final String emailAddress, final String emailSubject, final String emailText) {
        // The work is posted to the activity's UI thread, so the method may be called from any
        // thread; a null activity does nothing. Any exception while starting the intent, such as
        // no app to handle it, leads to a logged message and a dialog offering to search for an
        // email app.
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    try {
                        final Intent intent = new Intent(Intent.ACTION_SEND);
                        intent.putExtra(Intent.EXTRA_EMAIL, new String[] { emailAddress });
                        intent.putExtra(Intent.EXTRA_SUBJECT, emailSubject);
                        intent.putExtra(Intent.EXTRA_TEXT, emailText);
                        intent.setType("plain/text");
                        activity.startActivity(intent);
                    } catch (Exception e) {
                        AppUtils.showDownloadAppDialog(activity, R.string.submit_dialog_no_email_app, "https://market.android.com/search?q=email&c=apps");
                        DebugLog.logInfo(AppUtils.TAG, activity.getResources().getString(R.string.submit_dialog_no_email_app));
                    }
                }
            });
        }
    }

    /**
     * Opens an email app with a prefilled user support email.
     * @param activity
     */
    public static void sendSupportEmail(final Activity activity) {

        Resources resources = activity.getResources();
        String emailAddress = resources.getString(R.string.customer_service_email);
        String emailSubject = resources.getString(R.string.customer_service_email_subject);
        String emailBody = resources.getString(R.string.customer_service_email_body);

        // The body resource is a format string that receives the device model, OS release and app
        // version in that order, so its placeholders must match that order and count.
        emailBody = String.format(emailBody, Build.MODEL, Build.VERSION.RELEASE, AppUtils.getAppVersionName(activity));

        AppUtils.sendEmailIntent(activity, emailAddress, emailSubject, emailBody);

        // The event is recorded whether or not an email app was found, because that failure is
        // handled inside the posted runnable.
        AnalyticsTracker.trackEvent("Settings", "Contact_us");

    }

    /**
     * Interpolates one channel value and copies it into red, green and blue under full alpha,
     * giving a gray. Example: progress 0.5 from 0 to 255 gives 127, so 0xFF7F7F7F. The value is
     * shifted into the other channels without masking, so inputs should keep it within 0 to 255.
     */
    public static int interpolateColor(float progress, int value1, int value2) {
        int result = value1 + (int) ((value2 - value1) * progress);
        return result | (0xff000000 | (result << 16) | (result << 8));
    }

    /**
     * Scales alpha to a 0 to 255 channel value and copies it into red, green and blue under a
     * fixed top byte of 0x1F. Example: 0.5 gives 127, so the result is 0x1F7F7F7F.
     */
    public static int toAlphaColor(float alpha) {
        int channel = 0 + (int) (alpha * 255.0F);
        return channel | (0x1F000000 | (channel << 16) | (channel << 8));
    }

    /**
     * Interpolates alpha, red, green and blue separately. Alpha is taken with a signed shift, so
     * an opaque color reads as -1, and shifting left by 24 restores 0xFF in the top byte. Example:
     * progress 0.5 between 0xFF000000 and 0xFFFFFFFF gives 0xFF7F7F7F.
     */
    public static int blendColors(float progress, int value1, int value2) {
        int a1 = value1 >> 24, a2 = value2 >> 24;
        int r1 = (value1 >> 16) & 0xff, r2 = (value2 >> 16) & 0xff;
        int g1 = (value1 >> 8) & 0xff, g2 = (value2 >> 8) & 0xff;
        int b1 = value1 & 0xff, b2 = value2 & 0xff;

        int a = a1 + (int) ((a2 - a1) * progress);
        int r = r1 + (int) ((r2 - r1) * progress);
        int g = g1 + (int) ((g2 - g1) * progress);
        int b = b1 + (int) ((b2 - b1) * progress);

        return (a << 24) | (r << 16) | (g << 8) | b;
    }

    /**
     * Hands out rising ids without a lock: compareAndSet retries when another thread has moved the
     * counter first, so each value is returned once. After Integer.MAX_VALUE the counter wraps to
     * 1 rather than going negative. The value before the increment is returned.
     */
    public static int nextId() {
        int id;
        int nextId;
        do {
            id = idCounter.get();
            nextId = id + 1;
            if (nextId < 0) {
                nextId = 1;
            }
        } while (!idCounter.compareAndSet(id, nextId));
        return id;
    }

    /**
     * Television UI mode wins whatever the size; otherwise a smallest width under 600 dp is a
     * phone, and 600 dp or more is a tablet.
     */
    public static DeviceType getDeviceType(Configuration config) {
        if ((config.uiMode & Configuration.UI_MODE_TYPE_MASK) == Configuration.UI_MODE_TYPE_TELEVISION) {
            return DeviceType.TV;
        }
        if (config.smallestScreenWidthDp < 600) {
            return DeviceType.PHONE;
        }
        return DeviceType.TABLET;
    }

    public static DeviceType getCurrentDeviceType() {
        return getDeviceType(BaseApplication.getAppResources().getConfiguration());
    }

    public static boolean isXLargeScreen() {
        Resources r = BaseApplication.getAppResources();
        // Reads the application's resources, so the answer follows the app-wide configuration; 750
        // dp or more counts as extra large.
        return r.getConfiguration().smallestScreenWidthDp >= 750;
    }

    public static boolean isSevenInchTablet() {
        Configuration config = BaseApplication.getAppResources().getConfiguration();
        // The range 600 to 749 dp joins isXLargeScreen's range without overlap, so every width
        // from 600 dp up falls into exactly one of the two.
        return config.smallestScreenWidthDp >= 600 && config.smallestScreenWidthDp < 750;
    }

    /**
     * Returns true for both 7-inch and 10-inch (or larger) tablets.
     */
    public static boolean isTabletDevice() {
        return getCurrentDeviceType() == DeviceType.TABLET;
    }

    public static void shareText(Context context, String chooserTitle, String subject, String text) {
        // Offers the text to every app that accepts plain text, with no filter.
        shareTextFiltered(context, chooserTitle, subject, text, null);
    }

    public static void shareTextFiltered(Context context, String chooserTitle, String subject, String text, ShareFilter filter) {
        // Builds one ACTION_SEND intent per app that handles plain text, each pinned to that app's
        // package, then shows a chooser. The first intent becomes the chooser's main intent, and
        // the rest are offered as initial intents. At least one app must match, since remove(0) on
        // an empty list throws IndexOutOfBoundsException.
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        List<ResolveInfo> activities = context.getPackageManager().queryIntentActivities(sendIntent, PackageManager.MATCH_DEFAULT_ONLY);

        List<Intent> targetedShareIntents = new ArrayList<Intent>();
        for (ResolveInfo app : activities) {
            String packageName = app.activityInfo.packageName;
            Intent targetedShareIntent = new Intent(Intent.ACTION_SEND);
            targetedShareIntent.setType("text/plain");

            boolean skip = false;
            if (filter != null) {
                skip = filter.accept(targetedShareIntent, packageName);
            }

            if (!skip) {
                targetedShareIntent.putExtra(Intent.EXTRA_TITLE, subject);
                targetedShareIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
                targetedShareIntent.putExtra(Intent.EXTRA_TEXT, text);
            }

            // Each target opens as a new document rather than inside the calling activity's task.
            targetedShareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);

            targetedShareIntent.setPackage(packageName);
            targetedShareIntents.add(targetedShareIntent);
        }
        Intent chooserIntent = Intent.createChooser(targetedShareIntents.remove(0), chooserTitle);
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetedShareIntents.toArray(new Parcelable[targetedShareIntents.size()]));
        context.startActivity(chooserIntent);
    }

    public static void setConfigurationListener(ConfigurationListener listener) {
        // Passing null removes the listener, after which notifyConfigurationChanged does nothing.
        configListener = listener;
    }

    public static void notifyConfigurationChanged(Resources res, Configuration config) {
        if (configListener != null) {
            configListener.onConfigurationChanged(res, config);
        }
    }

    public static void runInBackground(Runnable runnable, String name) {
        // A new named thread starts only when the call comes from the main thread; from any other
        // thread the runnable runs on the caller's thread, and the call blocks until it finishes.
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            Thread t = new Thread(runnable, name);
            t.start();
        } else {
            runnable.run();
        }
    }

    public static void runRepeatingOnThread(final Runnable task, String name) {
        // Starts a HandlerThread and posts a runnable that runs the task, clears it and posts
        // itself again. On the second pass nothing is pending, so it quits the looper: the task
        // runs once on its own thread, and the thread then ends.
        final HandlerThread thread = new HandlerThread(name);
        thread.start();
        final Handler handler = new Handler(thread.getLooper());
        handler.post(new Runnable() {
            private Runnable pending = task;

            @Override
            public void run() {
                if (pending == null) {
                    thread.quit();
                } else {
                    pending.run();
                    pending = null;
                    handler.post(this);
                }
            }
        });
    }

    public static void postToMainThread(Runnable runnable) {
        // The main Handler is created on first use. A posted runnable always runs later on the
        // main looper, never inline, even when posted from the main thread.
        if (mainHandler == null) {
            mainHandler = new Handler(Looper.getMainLooper());
        }
        mainHandler.post(runnable);
    }

    public static void setVisibilityIfChanged(View v, int visibility) {
        // Null views are ignored, and an unchanged visibility skips the setter.
        if (v != null && v.getVisibility() != visibility) {
            v.setVisibility(visibility);
        }
    }

    public static Integer parseColor(String hexColor) {
        // Null or empty input gives opaque black.
        if (TextUtils.isEmpty(hexColor)) {
            return Color.BLACK;
        } else {
            // Keeps the first run of up to eight hex digits and drops the characters around it, so
            // #F80 becomes F80; text with no hex digits becomes empty.
            hexColor = hexColor.replaceFirst("(?i)[^\\dabcdef]*([\\dabcdef]{0,8})[^\\dabcdef]*", "$1");
            int len, multiplier, increment;
            // Four or fewer digits give one digit per channel, scaled by 0x11; longer strings take
            // two digits per channel. Digits are read from the right, filling blue, green, red and
            // then alpha.
            if ((len = hexColor.length()) <= 4) {
                multiplier = 0x11;
                increment = 1;
            } else {
                multiplier = 1;
                increment = 2;
            }
            int value = 0;
            int shift = 0;
            // Example: F80 reads 0, 8 and F as 0x00, 0x88 and 0xFF into blue, green and red,
            // giving 0xFF8800. With an odd long length such as five digits, the leftmost single
            // digit forms the last byte.
            for (int i = len; i > 0; i -= increment, shift += 8) {
                int n = Integer.parseInt(hexColor.substring(Math.max(i - increment, 0), i), 16);
                value |= multiplier * n << shift;
            }
            // Alpha comes from the text only when the digits fill four channels, which means more
            // than 3 short digits or more than 6 long ones. So F80 becomes 0xFFFF8800, ABCD
            // becomes 0xAABBCCDD, and an empty string becomes 0xFF000000.
            if (len <= increment * 3) {
                // No alpha given: make the color opaque.
                value |= 0xFF000000;
            }
            return value;
        }
    }

    public static boolean isAmazonDevice() {
        // The manufacturer name is compared without regard to case.
        return Build.MANUFACTURER.equalsIgnoreCase("Amazon");
    }

    public static boolean isGooglePlayInstalled(Context context) {
        // Two package names are checked in turn, and the outcome is cached for the process. The
        // flag is set to false before the checks, so an exception other than NameNotFoundException
        // leaves false cached.
        if (googlePlayInstalled == null) {
            googlePlayInstalled = false;
            PackageManager pm = context.getPackageManager();
            try {
                // Check for the Play Store app first
                pm.getPackageInfo("com.android.vending", 0);
                googlePlayInstalled = true;
            } catch (PackageManager.NameNotFoundException e) {
            }

            // If it is not installed, check for the old market app
            if (!googlePlayInstalled) {
                try {
                    pm.getPackageInfo("com.google.market", 0);
                    googlePlayInstalled = true;
                } catch (PackageManager.NameNotFoundException e) {
                }
            }
        }
        return googlePlayInstalled;
    }

    public static void setLayoutSize(View view, int width, int height) {
        // Creates base ViewGroup.LayoutParams if the view has none.
        setLayoutSizeWithType(view, width, height, ViewGroup.LayoutParams.class);
    }

    public static void setLayoutSizeWithType(View view, int width, int height, Class<? extends ViewGroup.LayoutParams> layoutParamsClass) {
        // A view without layout params gets the given class, built through its public (int, int)
        // constructor with WRAP_CONTENT for both sides; if that fails, plain
        // ViewGroup.LayoutParams are used.
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        if (lp == null) {
            try {
                lp = layoutParamsClass.getConstructor(int.class, int.class).newInstance(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            } catch (Exception e) {
                lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            }
        }
        // A size of -3 keeps the current value.
        if (width != -3 && width != lp.width) {
            lp.width = width;
        }
        if (height != -3 && height != lp.height) {
            lp.height = height;
        }
        // setLayoutParams runs even when neither size changed, so the view always requests a new
        // layout.
        view.setLayoutParams(lp);
    }

    public static void measureView(View view, int width, int height) {
        // Without a size, allow the largest size a measure spec can hold.
        if (width <= 0) {
            width = 0x3FFFFFFF;
        }
        if (height <= 0) {
            height = 0x3FFFFFFF;
        }
        // AT_MOST lets the view pick any size up to these bounds; the outcome is then read from
        // the view's measured width and height.
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.AT_MOST));
    }

    public static String getString(int resId) {
        // With no extra arguments, the resource is formatted with the current subdomain as its
        // only argument and passes through the same scheme and domain rewrites as an API URL.
        return AppUtils.getApiUrl(resId, EMPTY_ARGS);
    }

    public static String getApiUrl(@StringRes int resId, String... params) {
        Resources r = BaseApplication.getAppResources();
        final Environment2.Server env = Environment2.current;
        String subdomain = env.subdomain;
        String envPrefix = env.subdomainPrefix;
        String url;
        // Example: params {"42"} become format arguments {subdomain, "42"}, so the resource's
        // first placeholder receives the subdomain and the second receives 42.
        if (params.length > 0) {
            // The subdomain is always the first format argument.
            String[] args = new String[params.length + 1];
            args[0] = subdomain;
            System.arraycopy(params, 0, args, 1, params.length);
            url = r.getString(resId, args);
        } else {
            url = r.getString(resId, subdomain);
        }
        // Every environment except production is downgraded from https to http.
        if (env != Environment2.Server.PRODUCTION && url.startsWith("https://")) {
            url = "http://" + url.substring("https://".length());
        }
        // With a non-empty prefix, the first match of api.contenthost.<subdomain> becomes
        // <prefix>api.contenthost.<domain>. For example, prefix p-, subdomain s and domain d turn
        // api.contenthost.s into p-api.contenthost.d. The search text is a regular expression, in
        // which each dot matches any character.
        if (!TextUtils.isEmpty(envPrefix) && url.contains("api.contenthost.")) {
            String domainPrefix = "api.contenthost." + subdomain;
            String envDomainPrefix = envPrefix + "api.contenthost." + env.domain;
            url = url.replaceFirst(domainPrefix, envDomainPrefix);
        }
        return url;
    }

    public static boolean isGifUrl(String url) {
        // Matches .gif in any case, either at the very end or just before a query, so a name
        // ending in .GIF matches while .gif followed by a fragment or more path does not. The
        // pattern is compiled on first use, and empty or null input gives false.
        if (gifPattern == null) {
            gifPattern = Pattern.compile("(?i)(\\.gif)($|\\?)");
        }
        return !TextUtils.isEmpty(url) && gifPattern.matcher(url).find();
    }

    public static boolean isEmptyOrNull(String str) {
        // The literal text null, in any case, also counts as empty, so parseDateAnyFormat and
        // assetExists treat it like a missing value.
        return TextUtils.isEmpty(str) || "null".equalsIgnoreCase(str);
    }

    public static void setSessionKey(String sessionKey) {
        AppUtils.sessionKey = sessionKey;
    }

    public static String getSessionKey() {
        return sessionKey;
    }

    public static Random getRandom() {
        // Created on first use and then shared by every random value drawn in this class.
        if (random == null) {
            random = new Random();
        }
        return random;
    }

    public static void hideKeyboard(Context context, View view) {
        if (context != null && view != null) {
            // The keyboard can only be hidden through the view's window token; a view not attached
            // to a window has no token, and then nothing happens.
            IBinder binder = view.getWindowToken();
            if (binder != null) {
                InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(binder, 0);
            }
        }
    }

    public static boolean isValidEmail(String email) {
        if (!TextUtils.isEmpty(email)) {
            // The whole string must match the platform email pattern, so surrounding spaces make
            // it fail.
            Matcher matcher = Patterns.EMAIL_ADDRESS.matcher(email);
            if (matcher.matches()) {
                return true;
            }
        }
        return false;
    }

    public static void setTimeOffset(long timeOffset) {
        AppUtils.timeOffset = timeOffset;
    }

    public static Date getServerDate() {
        // Gives the same shifted instant as getServerCalendar.
        return getServerCalendar().getTime();
    }

    public static Calendar getServerCalendar() {
        // Returns the device time shifted by timeOffset milliseconds: an offset of 5000 moves it 5
        // seconds later, and a negative offset moves it earlier.
        Calendar cal = Calendar.getInstance();

        if (timeOffset != 0) {
            cal.setTimeInMillis(cal.getTimeInMillis() + timeOffset);
        }

        return cal;
    }

    public static String formatDuration(long durationMillis) {
        // Formats as m:ss, or as h:mm:ss from one hour up, dropping any remainder below a second.
        // Example: 3,725,000 ms is 1 h 2 min 5 s, giving 1:02:05; 65,000 ms gives 1:05, and 500 ms
        // gives 0:00.
        long durationSec = durationMillis / 1000;
        long hours = durationSec / 3600;
        durationSec -= hours * 3600;
        long minutes = durationSec / 60;
        durationSec -= minutes * 60;
        long seconds = durationSec;

        StringBuilder durationString = new StringBuilder(9);

        // Show hours if greater than 0.
        if (hours > 0) {
            durationString.append(String.valueOf(hours)).append(":");

            // Pad out minutes with leading zero.
            if (minutes < 10) {
                durationString.append("0");
            }
        }

        // Add minutes.
        durationString.append(String.valueOf(minutes)).append(":");

        // Pad out seconds with leading zero (if necessary).
        if (seconds < 10) {
            durationString.append("0");
        }

        // Add seconds.
        durationString.append(String.valueOf(seconds));

        return durationString.toString();
    }

    /**
     * The lower bound 8 is checked first, so when max is below 8 the result is 8, not max.
     */
    public static float clampDimension(float size, float max) {
        if (size < 8) {
            return 8;
        } else if (size > max) {
            return max;
        }
        return size;
    }

    public static double clampVolume(double value) {
        // The value is limited to 0.0 through 1.0; NaN fails both comparisons and is returned
        // unchanged.
        if (value < 0.0) {
            return 0.0;
        }
        if (value > 1.0) {
            return 1.0;
        }
        return value;
    }

    public static boolean isActivityAlive(Activity activity) {
        // A null or finishing activity counts as gone; the dialog and view helpers above check
        // this before touching the activity.
        return activity != null && !activity.isFinishing();
    }

    public static boolean assetExists(String assetFolder, String assetName) {
        // Lists the folder through the application's assets and looks for an exact name match, so
        // files in subfolders are not found. Null, empty or null-text arguments and IO errors all
        // give false.
        if (isEmptyOrNull(assetFolder) || isEmptyOrNull(assetName)) {
            return false;
        } else {
            boolean exists = false;
            try {
                AssetManager assetManager = BaseApplication.getAppContext().getAssets();
                List<String> assetList = Arrays.asList(assetManager.list(assetFolder));
                if (assetList != null && !assetList.isEmpty()) {
                    exists = assetList.contains(assetName);
                }
            } catch (IOException e) {
                DebugLog.log(TAG, "IOException while checking file " + assetName + ": " + e.getMessage());
            }
            return exists;
        }
    }

    public static String formatNumber(long number) {
        // Grouping follows the default locale, so 1234567 becomes 1,234,567 in an English locale.
        numberFormat.setGroupingUsed(true);
        return numberFormat.format(number);
    }

    public static void runOnMainThreadNow(Runnable runnable) {
        // Runs inline when already on the main thread; otherwise the runnable is posted and runs
        // after this call returns.
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            runnable.run();
        } else {
            postToMainThread(runnable);
        }
    }

    /**
     * Concatenates the keys and values of a map into a long string without quotes.
     *
     * By default, items will have no separator character and no separator between key/values.
     * If itemSeparator is passed, it will be inserted between each key/value pair.
     * If keyValueSeparator is passed, it will be inserted between each key and value.
     *
     * @param map Any string Map<String,T>
     */
    public static <T> String joinMap(Map<String, T> map, String itemSeparator, String keyValueSeparator) {
        // A null map gives null, while an empty map gives an empty string.
        if (map == null) {
            return null;
        }
        boolean hasItemSeparator = !TextUtils.isEmpty(itemSeparator);
        boolean hasKeyValueSeparator = !TextUtils.isEmpty(keyValueSeparator);
        StringBuilder text = new StringBuilder();
        for (Map.Entry<String, T> e : map.entrySet()) {
            T v = e.getValue();
            // Entries with null values are skipped entirely. Example: a=1, b=null, c=3 with
            // separators & and = give a=1&c=3, in the map's own iteration order.
            if (v != null) {
                // The item separator is written only once some text exists, so the result never
                // starts with it.
                if (text.length() > 0 && hasItemSeparator) {
                    text.append(itemSeparator);
                }
                text.append(e.getKey());
                if (hasKeyValueSeparator) {
                    text.append(keyValueSeparator);
                }
                text.append(v);
            }
        }
        return text.toString();
    }

    public static boolean isEmptyList(List<?> list) {
        // Null and empty lists are treated alike.
        return list == null || list.isEmpty();
    }

}
