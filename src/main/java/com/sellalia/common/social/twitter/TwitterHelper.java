/*
 * Static helpers that call the Twitter API through twitter4j, each on a new thread, and report the
 * outcome as a Message code to a Handler. Tokens come from SharedPrefsTokenStore, and
 * verifyAccount stores the consumer key and secret in static fields that followUser later reads,
 * so verification has to run first. getHandler builds a main-thread handler that turns the follow
 * codes into a toast or an error dialog.
 */
package com.sellalia.common.social.twitter;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.widget.Toast;

import com.sellalia.common.R;
import com.sellalia.common.activities.OAuthAccessTokenActivity;
import com.sellalia.common.analytics.AnalyticsTracker;
import com.sellalia.common.util.AppUtils;
import com.sellalia.common.util.DebugLog;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;

public class TwitterHelper {
    /**
     * Set only by verifyAccount; loadFollowersCount takes its own key and secret and leaves these
     * unchanged.
     */
    public static String consumerKey;
    public static String consumerSecret;

    /**
     * Sends 3 when the stored tokens pass an account settings call, and 4 when either token is
     * empty or the call fails; the empty case is sent at once on the caller's thread.
     */
    public static void verifyAccount(SharedPreferences sharedPreferences, final Handler resultHandler, String key, String secret) {
        consumerKey = key;
        consumerSecret = secret;
        // One Message is created here; the empty-token branch or the worker thread sets its code
        // and sends it.
        final Message message = new Message();
        String[] tokens = new SharedPrefsTokenStore(sharedPreferences).getTokens();
        if ((TextUtils.isEmpty(tokens[0]) || TextUtils.isEmpty(tokens[1]))) {
            message.what = 4;
            resultHandler.sendMessage(message);
            return;
        }
        AccessToken accessToken = new AccessToken(tokens[0], tokens[1]);
        final Twitter instance = new TwitterFactory().getInstance();
        instance.setOAuthConsumer(consumerKey, consumerSecret);
        instance.setOAuthAccessToken(accessToken);
        new Thread() {
            @Override
            public final void run() {
                try {
                    // Any successful response counts as verified; the settings themselves are not
                    // used.
                    instance.getAccountSettings();
                    message.what = 3;
                    resultHandler.sendMessage(message);
                } catch (TwitterException e) {
                    message.what = 4;
                    resultHandler.sendMessage(message);
                    DebugLog.log(TwitterHelper.class, "Failed to get twitter account settingTwitterException is " + e);
                }
            }
        }.start();
    }

    /**
     * Answers with code 5: arg1 holds the follower count of screenName, or -1 when the lookup
     * fails, which is also tracked as an analytics event.
     */
    public static void loadFollowersCount(SharedPreferences sharedPreferences, final Handler handler, final String screenName, String key, String secret) {
        String[] tokens = new SharedPrefsTokenStore(sharedPreferences).getTokens();
        AccessToken accessToken = new AccessToken(tokens[0], tokens[1]);
        final Twitter instance = new TwitterFactory().getInstance();
        instance.setOAuthConsumer(key, secret);
        instance.setOAuthAccessToken(accessToken);
        new Thread() {
            @Override
            public final void run() {
                try {
                    Message message = new Message();
                    message.what = 5;
                    message.arg1 = instance.showUser(screenName).getFollowersCount();
                    handler.sendMessage(message);
                } catch (TwitterException e) {
                    Message message = new Message();
                    message.what = 5;
                    message.arg1 = -1;
                    handler.sendMessage(message);
                    DebugLog.log(TwitterHelper.class, "Failed to obtain the followers count with " + screenName + "TwitterException is" + e);
                    AnalyticsTracker.trackEvent("Settings", "Follow_us_error", "unable to obtain the followers count with " + screenName + ": " + e.getMessage());
                }
            }
        }.start();
    }

    /**
     * Follows the screen name from the string resources and sends 1 on success or 0 on failure,
     * the two codes getHandler handles.
     */
    public static void followUser(SharedPreferences sharedPreferences, Activity activity, final Handler resultHandler) {
        final String screenName = activity.getString(R.string.twitter_screen_name);
        // An empty resource logs and returns without sending any message, so the handler never
        // hears back.
        if (TextUtils.isEmpty(screenName)) {
            DebugLog.log(TwitterHelper.class, "No string resource named twitter_screen_name. This should be added for tracking the video views.");
            return;
        }
        String[] tokens = new SharedPrefsTokenStore(sharedPreferences).getTokens();
        AccessToken accessToken = new AccessToken(tokens[0], tokens[1]);
        final Twitter instance = new TwitterFactory().getInstance();
        // Uses the consumer key and secret left by the last verifyAccount call; before any such
        // call they are still null.
        instance.setOAuthConsumer(consumerKey, consumerSecret);
        instance.setOAuthAccessToken(accessToken);
        new Thread() {
            @Override
            public final void run() {
                try {
                    // Creating the friendship is the whole operation; a TwitterException becomes
                    // code 0 plus an analytics event.
                    instance.createFriendship(screenName);
                    Message message = new Message();
                    message.what = 1;
                    resultHandler.sendMessage(message);
                } catch (TwitterException e) {
                    Message message = new Message();
                    message.what = 0;
                    resultHandler.sendMessage(message);
                    DebugLog.log(TwitterHelper.class, "Fail to create friendship with " + screenName + "TwitterException is" + e);
                    AnalyticsTracker.trackEvent("Settings", "Follow_us_error", "unable to createFriendship on twitter with " + screenName + ": " + e.getMessage());
                }
            }
        }.start();
    }

    /**
     * A new handler is built on each call and keeps the context passed to that call.
     */
    public static Handler getHandler(final Context context) {
        // Handler has a reference to context in order to show a Toast.
        return new Handler(Looper.getMainLooper()) {
            // Bound to the main looper, so the toast and dialog run on the UI thread even though
            // worker threads post the messages.
            @Override
            public void handleMessage(Message message) {
                super.handleMessage(message);
                if (message.what == 1) {
                    Toast.makeText(context, context.getString(R.string.follow_success), Toast.LENGTH_LONG).show();
                    // Only the access token screen is closed after a successful follow; other
                    // contexts stay open.
                    if (context instanceof OAuthAccessTokenActivity) {
                        ((Activity) context).finish();
                    }
                } else if (message.what == 0) {
                    DialogInterface.OnClickListener dismissListener = new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialogInterface, int which) {
                            dialogInterface.dismiss();
                        }
                    };
                    // Code 0 casts the context to Activity, so the context passed must be
                    // one. Other codes are ignored.
                    AppUtils.showConfirmDialog((Activity) context, R.string.follow_fail, android.R.string.ok, dismissListener);
                }
            }
        };
    }
}
