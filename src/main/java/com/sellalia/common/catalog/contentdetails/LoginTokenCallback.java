/*
 * Handles the login dialog closing. After a token arrives, and only while the fragment still has
 * an activity, it logs a trace if AccountManager reports a login and otherwise shows a long
 * "Unable to login" toast. The token itself is not read, and a plain dismissal does nothing.
 */
package com.sellalia.common.catalog.contentdetails;

import android.widget.Toast;

import com.sellalia.common.catalog.LoginDialog;
import com.sellalia.common.catalog.feed.AccountManager;
import com.sellalia.common.util.DebugLog;

final class LoginTokenCallback implements LoginDialog.LoginDialogListener {
	final MyStuffFragment fragment;

	LoginTokenCallback(MyStuffFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public final void onDismissedWithToken(String token) {
		if (fragment.activity != null) {
			if (AccountManager.isLoggedIn()) {
				DebugLog.logTrace(fragment.fragmentClass, "UserAuthToken grabbed");
			} else {
				Toast.makeText(fragment.activity, "Unable to login", Toast.LENGTH_LONG).show();
			}
		}
	}

	@Override
	public final void onDismissed() {
	}

}
