/*
 * Keeps an OAuth token and secret pair in shared preferences under the keys "token" and
 * "token_secret".
 */
package com.sellalia.common.social.twitter;

import android.content.SharedPreferences;

public final class SharedPrefsTokenStore implements TokenStore {
    public SharedPreferences prefs;

    public SharedPrefsTokenStore(SharedPreferences sharedPreferences) {
        prefs = sharedPreferences;
    }

    public final String[] getTokens() {
        // Missing entries come back as empty strings.
        return new String[]{prefs.getString("token", ""), prefs.getString("token_secret", "")};
    }

    @Override
    public final void save(String[] tokens) {
        SharedPreferences.Editor edit = prefs.edit();
        // Index 0 is the token and index 1 the secret, matching getTokens.
        edit.putString("token", tokens[0]);
        edit.putString("token_secret", tokens[1]);
        edit.apply();
    }
}
