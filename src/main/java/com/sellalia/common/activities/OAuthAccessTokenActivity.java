package com.sellalia.common.activities;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.sellalia.common.R;
import com.sellalia.common.social.twitter.QueryParser;
import com.sellalia.common.social.twitter.SharedPrefsTokenStore;
import com.sellalia.common.social.twitter.TwitterHelper;
import com.sellalia.common.util.DebugLog;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;

/**
 * Twitter sign-in screen for following the app's account. It takes a request token with the
 * consumer key and secret that TwitterHelper.verifyAccount stored, shows Twitter's authorization
 * page in a WebView, trades the verifier of the callback for an access token, keeps the token in
 * the "TwitterOAuth" prefs and then follows the account; TwitterHelper's handler finishes this
 * activity once the follow succeeds.
 */
public class OAuthAccessTokenActivity extends Activity {
    /**
     * Never loaded: the WebView stops at this address and reads the verifier from its query.
     */
    static final String CALLBACK_URL = "oauth://twitter-callback";

    private Twitter twitter;
    private RequestToken requestToken;
    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url != null && url.startsWith(CALLBACK_URL)) {
                    onCallback(url);
                    return true;
                }
                return false;
            }
        });
        setContentView(webView);

        twitter = new TwitterFactory().getInstance();
        twitter.setOAuthConsumer(TwitterHelper.consumerKey, TwitterHelper.consumerSecret);
        // Network calls stay off the UI thread; the page is loaded back on it.
        new Thread("TwitterRequestToken") {
            @Override
            public final void run() {
                try {
                    final RequestToken token = twitter.getOAuthRequestToken(CALLBACK_URL);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            requestToken = token;
                            webView.loadUrl(token.getAuthorizationURL());
                        }
                    });
                } catch (TwitterException e) {
                    DebugLog.logException(OAuthAccessTokenActivity.class, "Failed to get twitter request token", e);
                    fail();
                }
            }
        }.start();
    }

    /**
     * The callback carries oauth_verifier, or "denied" when the user refused access.
     */
    private void onCallback(String url) {
        String query = Uri.parse(url).getQuery();
        final String verifier = query != null ? new QueryParser(query).params.get("oauth_verifier") : null;
        if (TextUtils.isEmpty(verifier) || requestToken == null) {
            finish();
            return;
        }
        final RequestToken token = requestToken;
        new Thread("TwitterAccessToken") {
            @Override
            public final void run() {
                try {
                    AccessToken accessToken = twitter.getOAuthAccessToken(token, verifier);
                    // The same mode AboutUsFragment and AboutUsAdapter read these prefs with.
                    SharedPreferences prefs = getSharedPreferences("TwitterOAuth", Context.MODE_PRIVATE);
                    new SharedPrefsTokenStore(prefs).save(new String[]{accessToken.getToken(), accessToken.getTokenSecret()});
                    TwitterHelper.followUser(prefs, OAuthAccessTokenActivity.this,
                            TwitterHelper.getHandler(OAuthAccessTokenActivity.this));
                } catch (TwitterException e) {
                    DebugLog.logException(OAuthAccessTokenActivity.class, "Failed to get twitter access token", e);
                    fail();
                }
            }
        }.start();
    }

    private void fail() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(OAuthAccessTokenActivity.this, R.string.follow_fail, Toast.LENGTH_LONG).show();
                finish();
            }
        });
    }
}
