package com.sellalia.common.network;

import android.content.Context;
import android.text.TextUtils;

import com.sellalia.common.BaseApplication;
import com.sellalia.common.network.content.Content;
import com.sellalia.common.util.Preferences;
import com.sellalia.common.util.UtilHolder;

/**
 * Manages subscription and session state.
 *
 */
public class MembershipManager extends UtilHolder {
    
    /** Membership levels */
    public static enum MembershipLevel {
        /** A subscriber */
        SUBSCRIBER(10),
        /** A registered, non-subscriber membership */
        REGISTER(5),
        /** Logged out/no membership */
        NONE(0);
        
        /** Level value */
        public int value;
        
        MembershipLevel(int value) {
            this.value = value;
        }
    }
    
    /** Has the member data been loaded? */
    public static boolean loaded = false;
    
    private static int currentPoints;
    
    private static MembershipLevel currentLevel;

    private static String sessionToken;
    
    /**
     * Stores a changed subscription code and a new session token.
     */
    public static synchronized void updateMembership(int points, String token) {
        // Compared with the level value (0, 5 or 10), not the stored points. Stored points of 12
        // are therefore written again each time 12 is passed in. loaded is reset so the next read
        // reloads from preferences.
        if (points >= 0 && points != getLevel().value)
        {
            Preferences.setSubscriptionCode(BaseApplication.getAppContext(), points);
            loaded = false;
        }
        
        // An empty token never replaces or clears the stored one.
        if (!TextUtils.isEmpty(token) && (sessionToken == null || !token.equals(sessionToken)))
        {
            sessionToken = token;
            Preferences.setUserAuthToken(BaseApplication.getAppContext(), token);
        }
    }
    
    /**
     * @return the subscriber status
     */
    public static boolean isSubscriber() {
        return getLevelValue() >= MembershipLevel.SUBSCRIBER.value;
    }
    
    /**
     * Get subscription points. Ensures load.
     * @return subscription points
     */
    private static int getLevelValue() {
        ensureLoaded();
        return currentPoints;
    }
    
    /**
     * Get subscription level. Ensures load.
     * @return subscription level
     */
    public static MembershipLevel getLevel() {
        ensureLoaded();
        return currentLevel;
    }

    /**
     * Read data from storage, if needed.
     */
    private static void ensureLoaded() {
        // Checked again inside the lock, so concurrent callers load only once.
        if (!loaded)
        {
            synchronized (MembershipManager.class)
            {
                if (!loaded)
                {
                    currentPoints = Preferences.getSubscriptionCode(BaseApplication.getAppContext());
                    // Points of 10 or more give SUBSCRIBER, 5 to 9 give REGISTER, and anything
                    // lower gives NONE. For example, 7 gives REGISTER.
                    currentLevel = currentPoints >= MembershipLevel.SUBSCRIBER.value ? MembershipLevel.SUBSCRIBER
                            : (currentPoints >= MembershipLevel.REGISTER.value ? MembershipLevel.REGISTER : MembershipLevel.NONE);
                    loaded = true;
                }
            }
        }
    }


    /**
     * @param content to check
     * @return true if allowed to access this content
     */
    public static boolean canAccess(Content content) {
        // Premium content is allowed by enough points or by remaining free previews. Either one is
        // sufficient.
        return !content.isPremium()
                || getLevelValue() >= content.minimumSubscriptionLevel
                || content.remainingFreePreviewViews > 0;
    }
    
    /**
     * Saves the member and forces a reload of the membership data.
     */
    public static synchronized void saveMember(Context context, String token, MemberInfo info, int subscriptionCode)
    {
        Preferences.saveUser(context, token, info, subscriptionCode);
        loaded = false;
    }
    
    /**
     * @return true if a token is available
     */
    public static boolean hasSession()
    {
        return !TextUtils.isEmpty(Preferences.getUserAuthToken(BaseApplication.getAppContext()));
    }

    /**
     * @return true if the remaining time is not zero
     */
    public static boolean hasRemainingTime()
    {
        return getRemainingTime() != 0l;
    }

    /**
     * @return the stored value if a token is available, else 0
     */
    public static long getRemainingTime()
    {
        // Without a session this is always 0, so hasRemainingTime() is false when logged out.
        return hasSession() ? Preferences.getMemberId() : 0l;
    }
}
