package com.sellalia.common.network.ads;

import android.content.Context;
import android.content.SharedPreferences;

import com.sellalia.common.util.Preferences;

/**
 * Manages ad frequency and caps.
 */
public final class AdFrequencyManager {
    /**
     * A value of -1 means the pager interval has not been read yet. Once a non-negative value is
     * read, it is kept for the rest of the process.
     */
    private static int pageInterval = -1;
    /**
     * One-shot skip flags. The next due check clears them, whether or not they suppressed an ad.
     */
    private static boolean skipPageFlag = false;
    private static boolean skipGalleryFlag = false;
    /**
     * Held in memory only, so pending preroll requests do not survive a process restart.
     */
    private static int pendingPrerolls;
    private static PrerollListener callback;
    private static boolean prerollEnabled = true;

    /**
     * Listener notified when the preroll count is reset.
     */
    public interface PrerollListener {
        /** Callback method for when preroll count is reset. */
        void onPrerollReset();
    }

    /**
     * Increment the current page count by 1.
     * @param ctx the context to use to access page count
     * @return the new page count
     */
    public static int incrementPageCount(Context ctx) {
        SharedPreferences pref = Preferences.getPrefs(ctx);
        // A missing count reads as 0, so the first call stores and returns 1.
        int pageCount = pref.getInt("DfpPages", 0) + 1;
        SharedPreferences.Editor editor = pref.edit();
        editor.putInt("DfpPages", pageCount);
        editor.apply();
        return pageCount;
    }

    public static void skipNextPage() {
        skipPageFlag = true;
    }

    /**
     * @param pageNumber the page number to check
     * @param ctx the context to use to access the ad interval rule
     * @return true if an ad should be or is served on the page indicated by pageNumber
     */
    public static boolean isPageAdDue(int pageNumber, Context ctx) {
        // The interval is read lazily on the first check instead of at class load, because reading
        // it needs a Context.
        if (pageInterval < 0) {
            pageInterval = AdRulesFetcher.getPagerInterval(ctx);
        }

        // Pages at or after the interval are due. With an interval of 3, page 2 is not due and
        // pages 3, 4 and so on are.
        boolean retVal = (pageNumber >= pageInterval && !skipPageFlag);

        // Cleared on every check, so a skip applies to exactly one check.
        skipPageFlag = false;

        return retVal;
    }

    /**
     * Reset the page count.
     * @param ctx the context to use to access the page count
     */
    public static void resetPageCount(Context ctx) {
        SharedPreferences.Editor editor = Preferences.getPrefs(ctx).edit();
        editor.putInt("DfpPages", 0);
        editor.apply();
    }
    
    /**
     * Increment the current gallery page count by 1.
     * @param ctx the context to use to access gallery page count
     * @return the new gallery page count
     */
    public static int incrementGalleryCount(Context ctx) {
        SharedPreferences pref = Preferences.getPrefs(ctx);
        int galleryCount = pref.getInt("DfpGalleryPages", 0) + 1;
        SharedPreferences.Editor editor = pref.edit();
        editor.putInt("DfpGalleryPages", galleryCount);
        editor.apply();
        return galleryCount;
    }
    
    public static void skipNextGallery() {
        skipGalleryFlag = true;
    }
    
    /**
     * @param pageNumber the page number to check
     * @param ctx the context to use to access the ad interval rule
     * @return true if an ad should be or is served on the page indicated by pageNumber
     */
    public static boolean isGalleryAdDue(int pageNumber, Context ctx) {
        // Uses the full interval and honours a pending gallery skip. The skip flag is cleared
        // either way.
        return isInterstitialDue(pageNumber, ctx, false);
    }

    /**
     * @param ctx the context to use to access the gallery count and interstitial interval
     * @return the number of gallery pages until the next interstitial ad. If the current gallery 
     * page is due for an interstitial the return value will be 0.
     */
    public static int getGalleryPagesUntilAd(Context ctx) {
        // Reads the count without changing the skip flag, so calling this does not consume a
        // pending skip.
        int galleryCount = Preferences.getPrefs(ctx).getInt("DfpGalleryPages", 0);
        int galleryInterval = AdRulesFetcher.getGalleryInterval(ctx);

        int retVal = 0;
        // With no pending skip, this is interval minus count, floored at 0. An interval of 20 with
        // a count of 5 gives 15, and a count of 25 gives 0. A pending skip makes the result 1.
        if (galleryInterval >= 0 && !skipGalleryFlag) {
            retVal = Math.max(galleryInterval - galleryCount, 0);
        }
        
        if (skipGalleryFlag) {
            retVal++;
        }
        
        return retVal;
    }
    
    /**
     * @param pageNumber the page number to check
     * @param ctx the context to use to access the ad interval rule
     * @param half whether to use half the gallery interval and ignore a pending skip
     * @return true if an interstitial is due on the page indicated by pageNumber
     */
    public static boolean isInterstitialDue(int pageNumber, Context ctx, boolean half) {
        boolean enoughPages = false;
        int galleryInterval = AdRulesFetcher.getGalleryInterval(ctx);
        // With half set, a pending skip is ignored. A negative interval never makes an
        // interstitial due.
        if (galleryInterval >= 0 && (!skipGalleryFlag || half)) {
            // Integer division: an interval of 20 gives 10, and 5 gives 2.
            int min = half ? galleryInterval / 2 : galleryInterval;
            enoughPages = pageNumber >= min;
        }
        
        // Cleared even when half ignored the flag, so a half check also consumes a pending skip.
        skipGalleryFlag = false;
        
        return enoughPages;
    }

    /**
     * Reset the gallery page count.
     * @param ctx the context to use to access the gallery count
     */
    public static void resetGalleryCount(Context ctx) {
        SharedPreferences.Editor editor = Preferences.getPrefs(ctx).edit();
        editor.putInt("DfpGalleryPages", 0);
        editor.apply();
    }

    public static void setCallback(PrerollListener callback) {
        AdFrequencyManager.callback = callback;
    }

    /**
     * Reset preroll count and notify the listener, if any.
     * @param ctx the context to use to access the state
     */
    public static void resetPrerollCount(Context ctx) {
        SharedPreferences.Editor editor = Preferences.getPrefs(ctx).edit();
        // A reset stores 0, while reads of a missing count default to 1.
        editor.putInt("DfpPrerollVideos", 0);
        editor.apply();
        if (callback != null) {
            callback.onPrerollReset();
        }
    }
    
    /**
     * Decrement the pending preroll requests and increment the count of prerolls.
     * @param ctx the context to use to access the state
     */
    public static void recordPrerollVideo(Context ctx) {
        // Never drops below zero, even when more videos are recorded than were requested.
        if (pendingPrerolls > 0) {
            pendingPrerolls--;
        }
        
        SharedPreferences prefs = Preferences.getPrefs(ctx);
        // A missing count reads as 1, so the first recorded video stores 2.
        int prerollCount = prefs.getInt("DfpPrerollVideos", 1) + 1;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("DfpPrerollVideos", prerollCount);
        editor.apply();
    }

    /**
     * Register a new preroll request.
     */
    public static void requestPreroll() {
        requestPrerolls(1);
    }

    public static void requestPrerolls(int count) {
        // Takes the maximum instead of adding. Requesting 2 while 3 are pending leaves 3.
        pendingPrerolls = Math.max(pendingPrerolls, count);
    }

    /**
     * Determine whether the preroll count is sufficient to request a preroll.
     * @param ctx the context to use to access the state
     * @return true if a preroll should be preloaded
     */
    public static boolean isPrerollDue(Context ctx) {
        int prerollInterval = AdRulesFetcher.getPrerollInterval(ctx);
        // While enabled, pending preroll requests hold back the preroll.
        boolean ready = !prerollEnabled || pendingPrerolls <= 0;

        // The preroll count defaults to 1.
        int prerollCount = Preferences.getPrefs(ctx).getInt("DfpPrerollVideos", 1);
        // A negative interval disables prerolls. With an interval of 5, a count of 5 with nothing
        // pending is due.
        return ready && prerollCount >= prerollInterval && prerollInterval >= 0;
    }
}
