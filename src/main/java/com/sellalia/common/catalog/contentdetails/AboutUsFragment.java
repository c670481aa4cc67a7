package com.sellalia.common.catalog.contentdetails;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.ListView;
import android.widget.TextView;

import com.sellalia.common.activities.OAuthAccessTokenActivity;
import com.sellalia.common.catalog.R;
import com.sellalia.common.catalog.activity.adapters.AboutUsAdapter;
import com.sellalia.common.catalog.tracking.DailyTracker;
import com.sellalia.common.social.twitter.TwitterHelper;
import com.sellalia.common.util.AppUtils;
import com.sellalia.common.util.DebugLog;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.MessageFormat;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows the about-us page with the Facebook like and Twitter follower counts.
 */
public final class AboutUsFragment extends BaseCatalogFragment implements
        AboutUsAdapter.ItemClickListener {

    /**
     * Set in setupViews and cleared in onDestroyView. A null value tells late network results to
     * do nothing.
     */
    private ListView listView;
    private AboutUsAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DailyTracker.trackPageView(activity, "AboutUs");
    }

    @Override
    protected int getLayoutId() {
        return R.layout.about_us;
    }

    @Override
    public int getMenuMode(boolean sideMenuShowing) {
        // Overrides the base default of 0, which the base class documents as the main menu.
        return 1;
    }

    @Override
    protected void setupTabletLayout() {
        setupViews();
    }

    @Override
    protected void setupPhoneLayout() {
        setupViews();
    }

    private void setupViews() {
        listView = (ListView) rootView.findViewById(R.id.about_us_list);
        listView.setDividerHeight(0);

        adapter = new AboutUsAdapter(activity, this);
        listView.setAdapter(adapter);

        TextView copyrightAppVersion = (TextView) rootView
                .findViewById(R.id.copyrightAppVersion);
        copyrightAppVersion.append(" " + AppUtils.getAppVersionName(activity));
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        listView = null;
        adapter = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so coming back to the page fetches both counts again.
        grabFacebookLikesCount();
        grabTwitterFollowersCount();
    }

    @Override
    public void onItemClick(AboutUsAdapter.SettingsItem item) {
        // Any other item value does nothing here.
        switch (item) {
            case CONTACT_US:
                AppUtils.sendSupportEmail(activity);
                break;
            case SERVICE_TERMS:
                SettingsFragment.showTermsOfService(activity);
                break;
            case PRIVACY_POLICY:
                SettingsFragment.showPrivacyPolicy(activity);
                break;
        }
    }

    /**
     * Retrieve the Facebook like count and update the adapter.
     */
    private void grabFacebookLikesCount() {
        // The array arrives as params[0] in doInBackground. Its order (page name, app id, app
        // secret) matches the format arguments {0}, {1} and {2} in fetchLikes.
        new LikesFetchTask().execute(new String[]{
                getString(R.string.facebook_app_name),
                getString(R.string.facebook_app_id),
                getString(R.string.facebook_app_secret)});
    }

    private final class LikesFetchTask extends AsyncTask<String[], String, Integer> {

        /**
         * Log tag for both error paths in fetchLikes.
         */
        private final Class<?> taskClass = getClass();

        @Override
        protected Integer doInBackground(String[]... params) {
            return fetchLikes(params[0]);
        }

        @Override
        protected void onPostExecute(Integer result) {
            if (listView == null) {
                // View already destroyed before the task completed.
                return;
            }

            // Assumes the adapter puts the SocialHeader at position 0. A failed fetch returns -1,
            // and that value is stored as it is.
            AboutUsAdapter.SocialHeader item = (AboutUsAdapter.SocialHeader)
                    listView.getItemAtPosition(0);
            item.facebookCount = result;
            listView.invalidateViews();
        }

        // Using the page name and app access token, fetch the page's like count.
        private Integer fetchLikes(String... params) {
            URL url;
            HttpURLConnection urlConnection = null;
            // Stays -1 if anything fails, because it is only overwritten after getInt succeeds on
            // the parsed reply.
            int likeCount = -1;
            String json = null;
            try {
                String apiCall = "https://graph.facebook.com/{0}?access_token={1}|{2}";
                // MessageFormat puts the page name in the path and joins the app id and secret
                // with a pipe to form the token. For example, params {page, 123, abc} give
                // access_token=123|abc.
                url = new URL(MessageFormat.format(apiCall, params[0], params[1], params[2]));

                urlConnection = (HttpURLConnection) url.openConnection();
                json = AppUtils.readStream(urlConnection.getInputStream());

                // Get the JSON from FB
                JSONObject pageInfo = new JSONObject(json);
                // Get the count
                likeCount = pageInfo.getInt("likes");

            } catch (JSONException e) {
                DebugLog.logException(taskClass, "Error parsing server response: " + json, e);
            } catch (IOException e) {
                DebugLog.logWarn(taskClass, "Error: ");
            } finally {
                // Disconnect runs after both success and failure. urlConnection is still null only
                // if building or opening the URL threw first.
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            }
            return likeCount;
        }
    }

    //////////////////////////////// TWITTER STUFF /////////////////////////////////

    private Handler handler;
    @SuppressLint("HandlerLeak")
    public Handler createHandler(final Context context, final SharedPreferences prefs) {
        // The handler is built once and then reused, so the context and prefs captured on the
        // first call stay in use even if later calls pass different ones.
        if (handler == null) {
            // Bound to the main looper, so handleMessage, and with it the list update, runs on the
            // UI thread whichever thread sends the message.
            handler = new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                    if (listView == null) {
                        // View already destroyed before the message arrived.
                        return;
                    }
                    // Code 3 starts a follow through TwitterHelper and needs context to be an
                    // Activity. Code 5 carries the follower count in arg1. Any other code opens
                    // OAuthAccessTokenActivity.
                    switch (msg.what) {
                        case 3:
                            // Follow the account
                            TwitterHelper.followUser(prefs, (Activity) context,
                                    TwitterHelper.getHandler(context));
                            break;
                        case 5:
                            // FIRST ITEM IN THE ARRAY IS ALWAYS THE FACEBOOK/TWITTER LIKES/FOLLOW COUNT
                            AboutUsAdapter.SocialHeader item = (AboutUsAdapter.SocialHeader)
                                    listView.getItemAtPosition(0);
                            item.twitterCount = msg.arg1;
                            // Redraws the visible rows so the header shows the new count without
                            // rebuilding the adapter.
                            listView.invalidateViews();
                            break;
                        default:
                            context.startActivity(
                                    new Intent().setClass(context, OAuthAccessTokenActivity.class));
                    }
                }
            };
        }
        return handler;
    }

    private void grabTwitterFollowersCount() {
        // The same prefs instance goes to the loader and, on the
        // first call, is captured by the handler.
        final SharedPreferences prefs = activity.getSharedPreferences("TwitterOAuth", Context.MODE_PRIVATE);
        // Load the number of followers; the result is posted back via the handler
        TwitterHelper.loadFollowersCount(prefs, createHandler(activity, prefs),
                getString(R.string.twitter_screen_name),
                getString(R.string.twitter_consumer_key),
                getString(R.string.twitter_consumer_secret));
    }
}
