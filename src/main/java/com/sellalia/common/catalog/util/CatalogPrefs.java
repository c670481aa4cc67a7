/*
 * Keeps small per-install state in the private "Prefs" SharedPreferences file, plus a list of
 * followed feeds read from a serialized file. Most prompt checks compare a stored version code
 * with the installed one from getAppVersionCode, and the matching mark methods store the current
 * code, so a check stays satisfied until the app's version code changes. Counters and flags are
 * read, changed and written back through apply(), which updates the in-memory values at once and
 * persists them in the background. Notification view counts are kept as a single JSON string, and
 * every update reads and rewrites the whole string.
 */
package com.sellalia.common.catalog.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.sellalia.common.BaseApplication;
import com.sellalia.common.catalog.contentdetails.ContentDetailsFragment;
import com.sellalia.common.catalog.content.InAppNotification;
import com.sellalia.common.catalog.content.Tag;
import com.sellalia.common.catalog.tracking.DailyTracker;
import com.sellalia.common.util.DebugLog;
import com.sellalia.common.util.Preferences;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.StreamCorruptedException;
import java.util.ArrayList;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class CatalogPrefs extends Preferences {
	
	/**
	 * Returns "First" only while the ChannelsOpened flag is unset, and sets that flag in the same
	 * call. A second call, even within the same launch, returns an empty string until the app data
	 * is cleared.
	 */
	public static String checkFirstLaunch(Context context) {
		
		String first = "";

	    final SharedPreferences settings = context.getSharedPreferences("Prefs", Context.MODE_PRIVATE);
	    boolean channelsOpened = settings.getBoolean("ChannelsOpened", false);
	    if(!channelsOpened) {
	        SharedPreferences.Editor editor = context.getSharedPreferences("Prefs", Context.MODE_PRIVATE).edit();
	        editor.putBoolean("ChannelsOpened", true);
	        editor.apply();

	        first = "First";
	    }
	    
	    return first;
	    
	}

	/**
	 * Both the lookup fallback and the stored default are 1. With nothing stored, version code 1
	 * reads as shown, while version code 5 compares 5 with 1 and returns false.
	 */
	public static boolean isReleaseNotesShown(Context context) {
		int appVersionCode = getAppVersionCode(context, 1);
		SharedPreferences prefs = context.getSharedPreferences("Prefs", Context.MODE_PRIVATE);
		int releaseNotesVersionCode = prefs.getInt("ReleaseNotesShownVersion", 1);
		return (appVersionCode == releaseNotesVersionCode);
	}
	
	public static void markReleaseNotesShown(Context context) {
		int appVersionCode = getAppVersionCode(context, 1);
		SharedPreferences.Editor editor = context.getSharedPreferences("Prefs", Context.MODE_PRIVATE).edit();
		editor.putInt("ReleaseNotesShownVersion", appVersionCode);
		editor.apply();
	}

	public static boolean isAutoplayNext(Context context) {
		
		final SharedPreferences settings = context.getSharedPreferences("Prefs", Context.MODE_PRIVATE);
	    
		return settings.getBoolean("autoplayNext", true);
	    
	}

	public static void setAutoplayNext(Context context, boolean autoplayNext) {
		
	    SharedPreferences.Editor editor = context.getSharedPreferences("Prefs", Context.MODE_PRIVATE).edit();
	    editor.putBoolean("autoplayNext", autoplayNext);
	    editor.apply();
	    
	    DailyTracker.trackEventWithValue("Settings", "autoplay_next_changed", (autoplayNext ? "enabled" : "disabled"));
	    
	}
	
	
	/**
	 * Returns true whenever RateSuccess is set. Otherwise it is true only when RateShownVersion
	 * equals the installed version code. A stale non-zero value is reset to 0: stored 7 with app 8
	 * returns false and stores 0. Stored 0 with app 8 returns false and writes nothing.
	 */
	public static boolean shouldShowRate(Context context) {
		SharedPreferences prefs = context.getSharedPreferences("Prefs", Context.MODE_PRIVATE);
		
		boolean shouldShowRate = true;
		if (!prefs.getBoolean("RateSuccess", false)) {
			int shownVersionCode = prefs.getInt("RateShownVersion", 0);
			shouldShowRate = (shownVersionCode == getAppVersionCode(context, shownVersionCode));
			if (!shouldShowRate && shownVersionCode != 0) {
				SharedPreferences.Editor editor = prefs.edit();
				editor.putInt("RateShownVersion", 0);
				editor.apply();
			}
		}
		
		return shouldShowRate;
	}
	
	/**
	 * Callers pass the stored value as the default, so a failed package lookup reads as
	 * "unchanged". A stored 0 is the exception: it becomes 1, so 0 against 1 still counts as a
	 * change.
	 */
	private static int getAppVersionCode(Context context, int defaultValue) {
		try {
			return CatalogUtils.getAppVersionFallback(context).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			if (defaultValue == 0) defaultValue = 1;
			return defaultValue;
		}
	}

	/**
	 * Every call counts one end screen and stores the new count. When the version changes, the
	 * count restarts, so the first call after an update stores 1. The result stays true once the
	 * count reaches rateEndScreenThreshold, and the count keeps growing past it.
	 */
	public static boolean shouldShowRateEndScreen(Context context) {
		SharedPreferences prefs = context.getSharedPreferences("Prefs", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		
		int currentVersionCode = prefs.getInt("RateEndScreensVersion", 0);
		int newVersionCode = getAppVersionCode(context, currentVersionCode);
		int count = prefs.getInt("RateEndScreens", 0);
		
		// If the version has updated, reset the count
		if (currentVersionCode != newVersionCode) {
			// Non-positive version codes never reset the count or overwrite the stored version.
			if (newVersionCode > 0) {
				editor.putInt("RateEndScreensVersion", newVersionCode);
				count = 0;
			}
		}
		
		// Increment count
		count++;
		editor.putInt("RateEndScreens", count);
		editor.apply();
		return (count >= ContentDetailsFragment.rateEndScreenThreshold);
	}

	public static void markRateShown(Context context) {
		int appVersionCode = getAppVersionCode(context, 1);
		SharedPreferences.Editor editor = context.getSharedPreferences("Prefs", Context.MODE_PRIVATE).edit();
		editor.putInt("RateShownVersion", appVersionCode);
		editor.apply();
	}
	
	/**
	 * Stores true under any key. The boolean checks in this class, such as RateSuccess and
	 * ShareSuccess, read keys of this shape.
	 */
	public static void setFlag(Context context, String flag) {
		SharedPreferences.Editor editor = context.getSharedPreferences("Prefs", Context.MODE_PRIVATE).edit();
		editor.putBoolean(flag, true);
		editor.apply();
	}
	

	/**
	 * A version change clears ShareSuccess and restarts the count. After that, the count rises
	 * only while no share has succeeded and RateSuccess is set. With RateSuccess unset, the count
	 * stays where it is and no prompt is shown.
	 */
	public static boolean shouldShowShareEndScreen(Context context) {
		SharedPreferences prefs = context.getSharedPreferences("Prefs", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		 
		boolean shareSuccess = prefs.getBoolean("ShareSuccess", false);
		int count = prefs.getInt("ShareEndScreens", 0);
		
		int currentVersionCode = prefs.getInt("ShareEndScreensVersion", 0);
		int newVersionCode = getAppVersionCode(context, currentVersionCode);
	
		// If the version has updated, reset the count
		if (currentVersionCode != newVersionCode) {
			if (newVersionCode > 0) {
				editor.putInt("ShareEndScreensVersion", newVersionCode);
				if (shareSuccess) {
					// reset share success flag if version updated
					shareSuccess = false;
					editor.putBoolean("ShareSuccess", false);
				}
				count = 0;
			}
		}
		
		// A true shareSuccess here means the count is stored unchanged and the result is false.
		if (!shareSuccess) {
			// don't increase count if hits share screen and not yet rated
			if (prefs.getBoolean("RateSuccess", false)) {
				// Increment count
				count++;
			}
		}
		
		editor.putInt("ShareEndScreens", count);
		editor.apply();
		return (!shareSuccess && count >= ContentDetailsFragment.shareEndScreenThreshold);
	}

	/**
	 * Passes the stored value as the fallback, so a failed lookup keeps it. A stored 0 becomes 1
	 * in that case.
	 */
	public static void markYouTubeShown(Context context) {

		SharedPreferences prefs = context.getSharedPreferences("Prefs", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt("YouTubeShownVersion", getAppVersionCode(context, prefs.getInt("YouTubeShownVersion", 0)));
		editor.apply();

	}

	/**
	 * If nothing is stored and the lookup fails, this compares 0 with 1 and returns false.
	 */
	public static boolean isYouTubeShownCurrent(Context context) {
	
		SharedPreferences prefs = context.getSharedPreferences("Prefs", Context.MODE_PRIVATE);
		int currentVersionCode = prefs.getInt("YouTubeShownVersion", 0);
		return (currentVersionCode == getAppVersionCode(context, currentVersionCode));
	
	}

	public static long getTrackSession(Context context) {
		
		SharedPreferences settings = context.getSharedPreferences("Prefs", Context.MODE_PRIVATE);
	    long launchTime = settings.getLong("trackSession", 0);
	
		return launchTime;
	
	}

	public static void setTrackSession(Context context, long launchTime) {
		
	    SharedPreferences.Editor editor = context.getSharedPreferences("Prefs", Context.MODE_PRIVATE).edit();
	    editor.putLong("trackSession", launchTime);
	    editor.apply();
	    
	}
	
	/**
	 * Works on any int key and returns 0 when the key is absent. resetUsageCount stores 0 under
	 * the same key rather than removing it.
	 */
	public static int getUsageCount(Context context, String key) {
		
	    SharedPreferences settings = context.getSharedPreferences("Prefs", Context.MODE_PRIVATE);
	    int count = settings.getInt(key, 0);
	
		return count;
	
	}

	public static void resetUsageCount(Context context, String key) {
		
		try {
			
		    SharedPreferences.Editor editor = context.getSharedPreferences("Prefs", Context.MODE_PRIVATE).edit();
		    editor.putInt(key, 0);
		    editor.apply();
		    
		} catch(Exception e) {

		    // Error while saving
		    DebugLog.logException(CatalogPrefs.class, "Failed while storing usage info", e);
		    
		}
	    
	}

	public static boolean isShowedChannelInterstitialToday(Context context) {
		
	    SharedPreferences settings = context.getSharedPreferences("Prefs", Context.MODE_PRIVATE);
	    boolean showedAdInterstitialToday = settings.getBoolean("showedChannelInterstitialToday", false);
	
		return showedAdInterstitialToday;
	
	}

	public static void setShowedChannelInterstitialToday(Context context, boolean showedChannelInterstitialToday) {
		
	    SharedPreferences.Editor editor = context.getSharedPreferences("Prefs", Context.MODE_PRIVATE).edit();
	    editor.putBoolean("showedChannelInterstitialToday", showedChannelInterstitialToday);
	    editor.apply();
	    
	}
	
	/**
	 * Uses the application context and a per-channel key: id 12 reads "ChannelSelectedFilter12",
	 * defaulting to 0.
	 */
	public static int getChannelSelectedFilter(int id) {
		
		Context context = BaseApplication.getAppContext();
		
		SharedPreferences settings = context.getSharedPreferences("Prefs", Context.MODE_PRIVATE);
		int channelSelectedFilter = settings.getInt("ChannelSelectedFilter" + id, 0);
		
		return channelSelectedFilter;

	}	
	
	/**
	 * Defaults to -1 when no sort has been stored for the channel.
	 */
	public static int getChannelSelectedSort(int id) {
		
		Context context = BaseApplication.getAppContext();
		
		SharedPreferences settings = context.getSharedPreferences("Prefs", Context.MODE_PRIVATE);
		int channelSelectedSort = settings.getInt("ChannelSelectedSort" + id, -1);
		
		return channelSelectedSort;

	}
	
	/**
	 * Returns true only when a non-zero id was already stored and differs from the new one. A new
	 * id is always stored. Stored 0 with 42 stores 42 and returns false; a later call with 50
	 * returns true; a repeat with 50 returns false.
	 */
	public static boolean updateModuleLatestContent(Context context, int moduleId, int latestContentId) {
		
		SharedPreferences prefs = context.getSharedPreferences("Prefs", Context.MODE_PRIVATE);
		String key = "ModuleLatestContent" + moduleId;
		int currentLatestContentId = prefs.getInt(key, 0);
		if (currentLatestContentId != latestContentId) {
			SharedPreferences.Editor editor = prefs.edit();
			editor.putInt(key, latestContentId);
			editor.apply();
		}
		
		return (currentLatestContentId != 0 && currentLatestContentId != latestContentId);
	}
	
	/**
	 * Sets every existing ModuleLatestContent key to 1 instead of removing it. The next
	 * updateModuleLatestContent call with any id other than 1 therefore returns true.
	 */
	public static void resetModuleLatestContent(Context context) {
		SharedPreferences prefs = context.getSharedPreferences("Prefs", Context.MODE_PRIVATE);
		Map<String,?> map = prefs.getAll();
		SharedPreferences.Editor editor = prefs.edit();
		// Iterates the map snapshot from getAll() while the editor collects the changes, which are
		// applied once at the end.
		for (String key : map.keySet()) {
			if (key.startsWith("ModuleLatestContent")) {
				editor.putInt(key, 1);
			}
		}
		editor.apply();
	}
	
	/**
	 * Retrieve the list of followed (subscribed) feeds / channels
	 * @return The stored list, or null if none could be read
	 */
	@SuppressWarnings("unchecked")
	public static ArrayList<Tag> loadFollowedFeeds(Context context) {
		// Reads an object serialized into the app-private file "FollowedFeeds". Returns null for a
		// null context or a missing file. Corrupt data, I/O failures and unknown classes are
		// logged, and null is returned in those cases too.
		ArrayList<Tag> followedFeeds = null;
		
		try {
			
			if (context != null) {
				File file = context.getFileStreamPath("FollowedFeeds");
				if (file != null && file.exists()) {
					FileInputStream fis = new FileInputStream(file);
					try {
				        ObjectInputStream is = new ObjectInputStream(fis);
				        followedFeeds = (ArrayList<Tag>) is.readObject();
				        is.close();
					} finally {
						// Runs even if readObject throws, so the file stream is closed on every
						// path through the try block.
						fis.close();
					}
				}
			}
			
	    } catch(StreamCorruptedException e) {
	        DebugLog.logException(CatalogPrefs.class, "Followed feeds data corrupted", e);
	    } catch(IOException e) {
	    	DebugLog.logException(CatalogPrefs.class, "I/O Error while retrieving followed feeds", e);
	    } catch(ClassNotFoundException e) {
	    	DebugLog.logException(CatalogPrefs.class, "Invalid class when retrieving followed feeds", e);
	    }
		
		return followedFeeds;
	}

	/**
	 * Clear all account-specific stored information
	 */
	public static void clearAccountInfo(Context context) {
		
		// A null context does nothing. Only the plan name and the account creation date are
		// removed.
		if (context != null) {
			
		    SharedPreferences.Editor editor = context.getSharedPreferences("Prefs", Context.MODE_PRIVATE).edit();
		    editor.remove("productPlanName");
		    editor.remove("accountCreateDate");
		    editor.apply();
		    
		}

	}

	/**
	 * The stored JSON maps each notification id to an object of trigger-key counts. optInt yields
	 * 0 when the trigger has no entry.
	 */
	public static int getNotificationViews(Context context, String notificationId, InAppNotification.TriggerType trigger) {
		int views = 0;
		
		JSONObject obj = loadNotificationViews(context);
		JSONObject notification = obj.optJSONObject(notificationId);
		if (notification != null) {
			views = notification.optInt(trigger.key);
		}
		
		return views;
	}
	
	/**
	 * Reads, increments and writes back the whole JSON document. A notification with no entry yet
	 * gets a new object, so an empty store with trigger key k becomes {"id":{"k":1}}. If a
	 * JSONException occurs, it is logged and nothing is saved.
	 */
	public static void incrementNotificationViews(Context context, String notificationId, InAppNotification.TriggerType trigger) {
		if (context == null) context = BaseApplication.getAppContext();
		
		JSONObject obj = loadNotificationViews(context);
		JSONObject notification = obj.optJSONObject(notificationId);
		int views = 0;
		if (notification == null) {
			notification = new JSONObject();
		}
		else {
			views = notification.optInt(trigger.key);
		}
		try {
			notification.put(trigger.key, views + 1);
			obj.put(notificationId, notification);
			SharedPreferences.Editor editor = context.getSharedPreferences("Prefs", Context.MODE_PRIVATE).edit();
			
			editor.putString("ServerNotificationViews", obj.toString());
			editor.apply();
		} catch (JSONException e) {
			DebugLog.log(CatalogPrefs.class, "Error updating app launch notification view count (" + notificationId + "): " + e.getMessage());
		}
	}
	
	/**
	 * Never returns null: if nothing is stored or the text fails to parse, a new empty object is
	 * returned. A null context falls back to the application context.
	 */
	@NonNull
	private static JSONObject loadNotificationViews(Context context) {
		if (context == null) context = BaseApplication.getAppContext();
		
		String viewsString = context.getSharedPreferences("Prefs", Context.MODE_PRIVATE).getString("ServerNotificationViews", null);
		JSONObject obj = null;
		if (!TextUtils.isEmpty(viewsString)) {
			try {
				obj = new JSONObject(viewsString);
			} catch (JSONException e) {
				DebugLog.log(CatalogPrefs.class, "Error parsing app launch notification view count: " + e.getMessage());
			}
		}
		return obj == null ? new JSONObject() : obj;
	}
}
