package com.sellalia.common.catalog.facebook;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.Toast;

import com.sellalia.common.catalog.R;
import com.sellalia.common.util.AppUtils;
import com.sellalia.common.util.DebugLog;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.facebook.android.SessionEvents;

import java.io.IOException;
import java.lang.ref.WeakReference;

/**
 * Manages Facebook session initialization and termination
 */
public final class FacebookSession implements Facebook.DialogListener, SessionEvents.AuthListener,
    SessionEvents.LogoutListener {

  private static FacebookSession instance;

  public final String appId;

  public final Facebook facebook;
  public String[] permissions = { "email", "public_profile" };

  public WeakReference<LoginCallback> loginCallback;

  /**
   * Context of the current application creating the Facebook instance
   */
  public Context context;

  public static interface LoginCallback {
    public void onSuccess();
  }

  /**
   * Creates a new Facebook login session, and checks if a session has been created from previous runs
   *
   * @param context The application creating the Facebook instance
   */
  private FacebookSession(Context context) {
    // The app id comes from resources, so each app supplies its own.
    appId = context.getString(R.string.facebook_app_id);
    facebook = new Facebook(appId);

    this.context = context;
    // When the SDK holds no valid session, the token and expiry saved by onAuthSucceed are
    // restored. A missing entry gives a null token and expiry 0.
    if (!facebook.isSessionValid()) {
      SharedPreferences prefs = this.context.getSharedPreferences("facebook-session", Context.MODE_PRIVATE);
      facebook.setAccessToken(prefs.getString("access_token", null));
      facebook.setAccessExpires(prefs.getLong("expires_in", 0));
    }
    facebook.isSessionValid();

    // Registered once, since getInstance builds at most one instance.
    SessionEvents.addAuthListener(this);
    SessionEvents.addLogoutListener(this);
  }

  /**
   * Returns null if called with a null context before an instance exists. The application context
   * is kept so the singleton does not hold an Activity.
   */
  public static FacebookSession getInstance(Context context) {
    if (instance == null && context != null) {
      instance = new FacebookSession(context.getApplicationContext());
    }
    return instance;
  }

  /**
   * Clears the locally-stored access token
   */
  private void clearSession() {
    // Same preference file as the constructor; clearing it drops both the token and the expiry.
    SharedPreferences.Editor editor = context.getSharedPreferences("facebook-session", Context.MODE_PRIVATE).edit();
    editor.clear();
    editor.apply();
  }

  /**
   * Logs out of the Facebook session
   */
  public void logout() {
    // Local credentials are cleared first, even if the remote logout below fails.
    clearSession();

    //Logs out of Facebook only if it's still logged in
    if (facebook.isSessionValid()) {
      // facebook.logout can throw IOException, so it runs on a background thread.
      new Thread(new Runnable() {

        @Override
        public void run() {
          try {
            facebook.logout(context);
            // The session state is reset only when logout completes without an exception.
            SessionState.instance = null;
          } catch (IOException e) {
            DebugLog.logException(getClass(), "Error logging out", e);
          } catch (IllegalArgumentException e) {
            DebugLog.logWarn(getClass(), "Error logging out");
          }
        }
      }).start();
    }
  }

  /*
   * Callback for when we successfully log in
   */
  @Override
  public void onAuthSucceed() {
    //Store the login for later reference
    SharedPreferences.Editor saveEditor = context.getSharedPreferences("facebook-session", Context.MODE_PRIVATE)
        .edit();
    // Stored under the keys the constructor reads back on the next start.
    saveEditor.putString("access_token", AppUtils.identityCopy(facebook.getAccessToken()));
    saveEditor.putLong("expires_in", facebook.getAccessExpires());
    // commit writes synchronously, unlike the apply used in clearSession.
    saveEditor.commit();
    DebugLog.logTrace(getClass(), "Login successful");

    // The callback is one-shot: it is dropped after this call even if its target was already
    // collected.
    if (loginCallback != null) {
      LoginCallback callback = loginCallback.get();
      if (callback != null) {
        callback.onSuccess();
      }
      loginCallback = null;
    }
  }

  /*
   * Callback for when there's an error while logging in
   */
  @Override
  public void onAuthFail(String error) {
    DebugLog.logInfo(getClass(), "Failed to log in: " + error);
    if (loginCallback != null) {
      // The toast appears only when a login was started with a callback, and that callback is then
      // discarded.
      Toast.makeText(context, "Unable to login", Toast.LENGTH_LONG).show();
      loginCallback = null;
    }
  }

  /*
   * Callback when we are about to log out
   */
  @Override
  public void onLogoutBegin() {
    clearSession();
  }

  /*
   * Callback when the logout is finished
   */
  @Override
  public void onLogoutFinish() {}

  /*
   * Calls to SessionEvents whenever the Facebook class calls into a method that may be a login/logout
   */
  @Override
  public void onComplete(Bundle values) {
    // Dialog results go through SessionEvents so that every registered auth listener, this one
    // included, receives them.
    SessionEvents.onLoginSuccess();
  }

  @Override
  public void onFacebookError(FacebookError e) {
    SessionEvents.onLoginError(e.getMessage());
  }

  @Override
  public void onError(DialogError e) {
    SessionEvents.onLoginError(e.getMessage());
  }

  @Override
  public void onCancel() {
    // A cancelled dialog counts as a login failure.
    SessionEvents.onLoginError("Action Canceled");
  }
}
