/*
 * Presents a login dialog whose frame holds one of three pages (login, forgot password, sign up),
 * inflates each page on demand, swaps them with fade animations, and sends credential,
 * registration, Facebook and password-reset requests from them. createDialog builds the window,
 * registers the object with a LifecycleHost and attaches the login page. Clicks, editor actions
 * and Enter keys route into submitLogin, submitRegistration or submitPasswordReset, which check
 * the fields (showing a toast on a failed check) before sending a LoginRequest or
 * PasswordResetRequest. Results return through onLoginSuccess, onLoginFailure and onResult, which
 * close the wait dialog and report on the UI thread. pageState and the field references shared
 * between pages track which page is attached. onDismiss reports the outcome to the listener and
 * unregisters from the lifecycle.
 */
package com.sellalia.common.catalog;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.StringRes;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.InputType;
import android.text.Selection;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.sellalia.common.activities.lifecycle.ComponentLifecycleListener;
import com.sellalia.common.activities.lifecycle.LifecycleHost;
import com.sellalia.common.analytics.StatsPixel;
import com.sellalia.common.catalog.activity.MainActivity;
import com.sellalia.common.catalog.facebook.FacebookSession;
import com.sellalia.common.catalog.feed.AccountManager;
import com.sellalia.common.catalog.feed.LoginRequest;
import com.sellalia.common.catalog.feed.PasswordResetRequest;
import com.sellalia.common.catalog.tracking.DailyTracker;
import com.sellalia.common.catalog.util.CatalogUtils;
import com.sellalia.common.util.AppUtils;
import com.sellalia.common.util.DebugLog;
import com.sellalia.common.util.ThemedDialog;
import com.sellalia.common.view.DatePickerFragment;
import com.sellalia.common.view.GlobalKeyDispatchDialog;
import com.sellalia.common.view.ModifiedConfigLayoutInflater;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * Login dialog with three pages (login, forgot password, sign up) swapped inside pageFrame. The
 * same object is the listener for clicks, keys, animations, network results and lifecycle events.
 * It stays registered with a LifecycleHost from creation until it is dismissed.
 */
public class LoginDialog implements DatePickerDialog.OnDateSetListener,
	DialogInterface.OnCancelListener, DialogInterface.OnDismissListener,
	DialogInterface.OnKeyListener, View.OnClickListener, View.OnKeyListener,
	Animation.AnimationListener, TextView.OnEditorActionListener,
	ComponentLifecycleListener, LoginRequest.LoginListener,
	PasswordResetRequest.PasswordResetCallback, FacebookSession.LoginCallback {
	/**
	 * Runtime class rather than LoginDialog.class, so log lines from a subclass carry the subclass
	 * name.
	 */
	public final Class<?> logTag = this.getClass();

	/**
	 * Assigned at the end of createDialog and cleared in onDismiss after this object removes
	 * itself as a listener.
	 */
	protected LifecycleHost lifecycle;
	
	protected Context appContext;
	/**
	 * Set to null in onDismiss, which is why the later network callbacks check isActivityAlive
	 * before they touch it.
	 */
	public Activity activity;
	/**
	 * Set to null in onDismiss; onDestroy dismisses it only while it is still set.
	 */
	public GlobalKeyDispatchDialog dialog;

	/**
	 * onDismiss calls exactly one of these methods, picked from loginSucceeded, and only when a
	 * listener was set.
	 */
	public interface LoginDialogListener {
		/**
		 * Called when login succeeds.
		 */
		void onDismissedWithToken(String token);
		/**
		 * Called when login dialog is dismissed.
		 */
		void onDismissed();
	}
	
	/**
	 * Each constant carries a label string. setSource stores one as the dialog's source, but no
	 * method in this class reads source.
	 */
	public enum PageType {
		NAV("nav"),
		POLL("Poll"),
		VIDEO_CDP("video-cdp"),
		AUDIO_CDP("audio-cdp"),
		OVERFLOW("overflow"),
		SETTING("setting");
		
		public final String value;
		
		private PageType(String value) {
			this.value = value;
		}
	}
	/** The source of the login dialog */
	protected PageType source;
	/**
	 * When it stays null, onDismiss reports nothing about the outcome.
	 */
	protected LoginDialogListener listener = null;

	/**
	 * Create a new login dialog.
	 * @param activity The activity on which the dialog is based.
	 */
	public LoginDialog(Activity activity) {
		this.activity = activity;
		// The application context outlives the activity reference, which onDismiss clears, so
		// toasts and the Facebook session still have a context after dismissal.
		this.appContext = activity.getApplicationContext();
	}
	
	/**
	 * Rebuilds the dialog only when the saved bundle holds a non-null "loginDlgTitle", which
	 * onSaveInstanceState writes. isNew is false, so the dialog uses the instant animation and no
	 * show event is tracked; the saved page and field values are then applied.
	 */
	public static void restoreDialog(Bundle savedState, MainActivity mainActivity,
		LifecycleHost atLifecycle) {
		String title = savedState.getString("loginDlgTitle");
    	if (title != null) {
    		createDialog(mainActivity, atLifecycle, title, false)
    		.onRestoreInstanceState(mainActivity, null, savedState);
    	}
	}
	
	/**
	 * Show login dialog with default title.
	 */
	public static LoginDialog show(MainActivity mainActivity) {
		// The activity itself acts as the lifecycle host.
		return createDialog(mainActivity, mainActivity,
			mainActivity.getString(R.string.login_title), true);
	}	
	
	/**
	 * Show login dialog.
	 * @param title Dialog title
	 */
	public static LoginDialog show(MainActivity mainActivity, LifecycleHost atLifecycle,
		String title) {
    	return createDialog(mainActivity, atLifecycle, title, true);	
	}

	private static LoginDialog createDialog(MainActivity mainActivity,
		LifecycleHost atLifecycle, String title, boolean isNew) {
		// The instance comes from the activity's createLoginDialog rather than this constructor, so
		// callers get whatever LoginDialog type the activity builds.
		LoginDialog loginDialog = mainActivity.createLoginDialog(mainActivity);
		
		// Registers before the dialog is shown, so onSaveInstanceState and onDestroy reach this
		// object while it is on screen.
		atLifecycle.addListener(loginDialog);
		
		// Only fresh shows are tracked, so a dialog rebuilt from saved state is not counted twice.
		if (isNew) {
			DailyTracker.trackEventWithValue("Account",
        		"login_dialog", "show");
		}
    	loginDialog.title = title;
		loginDialog.dialog =
			new GlobalKeyDispatchDialog(loginDialog.activity,
				R.style.Theme_Notification);
		Window w = loginDialog.dialog.getWindow();
		w.setBackgroundDrawable(null);
    	// A restored dialog appears without the slide-in, so it seems to have stayed on screen
    	// across recreation.
    	if (isNew) {
			w.setWindowAnimations(R.style.BottomDrawerAnimation);
		} else {
			w.setWindowAnimations(R.style.InstantAnimation);
		}
		// The content view must be set before any findViewById call below, or those lookups return
		// null.
		loginDialog.dialog.setContentView(R.layout.login_dialog);
		loginDialog.dialog.setTitle(title);
		loginDialog.dialog.setOnKeyListener(loginDialog);
		loginDialog.setTitle(title);
		loginDialog.dialog.findViewById(R.id.cancel_login_button).setOnClickListener(loginDialog);
		// pageFrame and inflater must be assigned before the toggle below, because ensureLoginPage
		// inflates into pageFrame with this inflater.
		loginDialog.pageFrame = (ViewGroup) loginDialog.dialog.findViewById(R.id.page_frame);
		loginDialog.inflater = ModifiedConfigLayoutInflater.from(loginDialog.activity);
		// Non-animated switch to the login page: the forgot page is not attached yet, so removing
		// it is harmless, and ensureLoginPage then sets pageState to LOGIN_PAGE.
		loginDialog.toggleForgotPassword(false, false);
		// Focus goes to the frame rather than to the first input field when the dialog opens.
		loginDialog.pageFrame.setFocusableInTouchMode(true);
		loginDialog.pageFrame.requestFocus();
		loginDialog.dialog.setOnDismissListener(loginDialog);
		loginDialog.dialog.show();
		// Assigned after show(); onDismiss checks it for null before unregistering.
		loginDialog.lifecycle = atLifecycle;
		return loginDialog;
	}
	
	public final void setListener(LoginDialogListener listener) {
		this.listener = listener;
	}

	public final void setSource(PageType source) {
		this.source = source;
	}
	
	@Override
	public void onStart(Activity activity, Fragment fragment) {
	}

	@Override
	public void onResume(Activity activity, Fragment fragment) {
	}

	@Override
	public void onRestart(Activity activity, Fragment fragment) {
	}

	@Override
	public void onConfigurationChanged(Activity activity, Fragment fragment, Configuration newConfig) {
	}

	@Override
	public void onPause(Activity activity, Fragment fragment) {
	}

	@Override
	public void onStop(Activity activity, Fragment fragment) {
		// The transition override is applied only while the activity is still alive.
		if (CatalogUtils.isActivityAlive(activity)) {
       	 // disable window change animation
			activity.overridePendingTransition(0, 0);
		}
	}

	@Override
	public void onDestroy(Activity activity, Fragment fragment) {
		// Dismissing fires onDismiss, which reports to the listener and unregisters from the
		// lifecycle.
		if (this.dialog != null) dialog.dismiss();
	}

	@Override
	public void onCreate(Activity activity, Fragment fragment, Bundle savedInstanceState) {
	}

	@Override
	public Object onRetainNonConfigurationInstance(Activity activity, Object fragmentResult) {
		// Passes the value through unchanged; this dialog retains nothing of its own.
		return fragmentResult;
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		DebugLog.logTrace(logTag, "Closing login dialog");
		// loginSucceeded is null when no result arrived and false after a failure, and both cases
		// report a plain dismissal. Only true passes the token.
		if (this.listener != null) {
			if (this.loginSucceeded == null) {
				listener.onDismissed();
			} else if (!this.loginSucceeded) {
				listener.onDismissed();
			} else {
				listener.onDismissedWithToken(authToken);
			}
		}
		// Dropping these references lets the activity and window be collected after dismissal.
		this.dialog = null;
    	this.activity = null;
    	if (this.lifecycle != null) {
    		this.lifecycle.removeListener(this);
    		this.lifecycle = null;
    	}
	}
	
	/**
	 * Submits login request to server.
	 */
	private void submitLogin() {
		// Guards against being reached while the login page is not attached. passwordField may
		// then belong to the sign-up page, so the loginPage check is what matters.
		if (this.loginPage == null || this.loginUsernameField == null
			|| this.passwordField == null) return;
        Editable accountName = this.loginUsernameField.getText();
        Editable password = this.passwordField.getText();

        // Checks the trimmed text and stops at the first empty field with a single toast.
        if (TextUtils.isEmpty(accountName.toString().trim())) {
        	Toast.makeText(this.activity,
        		R.string.login_empty_username_prompt,
        		Toast.LENGTH_LONG).show();
        } else if (TextUtils.isEmpty(password.toString().trim())) {
        	Toast.makeText(this.activity,
        		R.string.login_empty_password_prompt,
        		Toast.LENGTH_LONG).show();
        } else {
        	String accountNameStr = accountName.toString().trim();
        	String passwordStr = password.toString().trim();
        	String uuid = CatalogUtils.getDeviceId(this.activity);
        	// The wait dialog goes up before the request; showWaitDialog does nothing if one is
        	// already showing.
        	showWaitDialog(R.string.login_in_progress);
        	DailyTracker.trackEventWithValue("Account",
        		"login_start", "Defy");
    		
        LoginRequest loginToServerRequest = new LoginRequest(this);

        if (!TextUtils.isEmpty(accountNameStr) && !TextUtils.isEmpty(passwordStr)) {
            // Capacity for the uuid, username and password pairs. uuid is included only when a
            // device id is available.
            List<NameValuePair> paramList = new ArrayList<NameValuePair>(3);
            if (!TextUtils.isEmpty(uuid)) {
                paramList.add(new BasicNameValuePair("uuid", uuid));
            }
            paramList.add(new BasicNameValuePair("username",
                    accountNameStr));
            paramList.add(new BasicNameValuePair("password", passwordStr));

            // The outcome arrives through onLoginSuccess or onLoginFailure on this object.
            loginToServerRequest.sendRequest(R.string.api_login_site_credentials, paramList,
                    LoginRequest.LoginType.DEFY);
        }
       }
	}
	
	/**
	 * Submits password reset request to server.
	 */
	private void submitPasswordReset() {
		int invalidEmailResId = R.string.register_invalid_email;
		int messageResId = R.string.forgot_password_dialog_message;
		Editable email = this.emailField == null ? null : this.emailField.getText();
		// Checks the untrimmed text, so an address with surrounding spaces is rejected here.
		if (!CatalogUtils.isValidEmail(email.toString())) {
    		Toast.makeText(this.activity, invalidEmailResId, Toast.LENGTH_LONG).show();
		} else {
    		// The message is the resource text followed directly by the typed email.
    		String message =
    			this.activity.getString(messageResId) + email;
			ProgressDialog pd = ProgressDialog.show(this.activity,
    			this.activity.getString(R.string.forgot_password_dialog_title), message);
    		DailyTracker.trackEventWithValue("Account",
        		"login_reset", "click");
			// The progress dialog is handed along so that onResult can close it once the server
			// answers.
			requestPasswordReset(email.toString(), pd);
		}
	}
	
	private void submitRegistration() {
		// Checks run in a fixed order, and the first failing check shows one toast and stops.
		// Birthday checks apply only when the sign-up layout has a birthday button.
		Resources res = BaseApplication.getAppResources();
		int minRegisterAge =
			res.getInteger(R.integer.minimum_register_age);
		Editable username = this.signUpUsername.getText();
		Editable email = this.emailField.getText();
		Editable password = this.passwordField.getText();
		Editable confirmPassword = this.confirmPasswordField == null
			? null : this.confirmPasswordField.getText();		
        if (TextUtils.isEmpty(username.toString().trim())) {
    		Toast.makeText(this.activity,
    			this.activity.getString(R.string.register_invalid_username),
    			Toast.LENGTH_LONG).show();
        } else if (!CatalogUtils.isValidEmail(email.toString().trim())) {
    		Toast.makeText(this.activity,
    			this.activity.getString(R.string.register_invalid_email),
    			Toast.LENGTH_LONG).show();
        } else if (this.birthdayButton != null
        	&& TextUtils.isEmpty(this.birthdayButton.getText())) {
    		Toast.makeText(this.activity,
    			this.activity.getString(R.string.register_invalid_birthday),
    			Toast.LENGTH_LONG).show();
        } else if (this.birthdayButton != null
        	&& !CatalogUtils.isOldEnough(this.birthday, minRegisterAge)) {
        	String siteName =
        		res.getString(R.string.page_builder_site_name);
        	String message = res.getString(
        		R.string.register_age_restriction,
        		minRegisterAge, siteName);
    		Toast.makeText(this.activity, message, Toast.LENGTH_LONG).show();
    		// Besides the toast, the birthday button is marked so the user can see which input
    		// blocked registration.
    		CatalogUtils.highlightField(this.birthdayButton);
        } else if (TextUtils.isEmpty(password.toString())
        	|| (this.confirmPasswordField != null &&
        	TextUtils.isEmpty(confirmPassword.toString()))) {
        		Toast.makeText(this.activity,
        			this.activity.getString(R.string.register_invalid_password),
        			Toast.LENGTH_LONG).show();
        } else if (this.confirmPasswordField != null &&
        	!password.toString().equals(confirmPassword.toString())) {
    		Toast.makeText(this.activity,
    			this.activity.getString(R.string.register_password_mismatch),
    			Toast.LENGTH_LONG).show();
		} else {
			showWaitDialog(R.string.register_in_progress);
        	DailyTracker.trackEventWithValue("Account",
        		"login_register_start", "Defy");
    		
	        LoginRequest registerRequest = new LoginRequest(this);
	        
	        String uuid = CatalogUtils.getDeviceId(activity);
	        GregorianCalendar birthday = this.birthday;
	        String usernameStr = username.toString().trim();
	        String emailStr = email.toString().trim();
	        String passwordStr = password.toString().trim();

	        // Pair order sent: uuid (always present, even if empty), dob when a birthday exists,
	        // then email, username and password.
	        List<NameValuePair> paramList = new ArrayList<NameValuePair>(5);
	        paramList.add(new BasicNameValuePair("uuid", uuid));
	        if (birthday != null) {
		        // US locale keeps the digits ASCII, so the default date is sent as "2000-01-01".
		        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
		        paramList.add(new BasicNameValuePair("dob", sdf.format(birthday.getTime())));
	        }
	        paramList.add(new BasicNameValuePair("email", emailStr));
	        paramList.add(new BasicNameValuePair("username", usernameStr));
	        paramList.add(new BasicNameValuePair("password", passwordStr));
	
	        registerRequest.sendRequest(R.string.api_registration_site, paramList,
	                LoginRequest.LoginType.REGISTER);
		}
	}
	
	/**
	 * Holds the progress dialog of the latest reset; each call to requestPasswordReset replaces
	 * it, and onResult closes it.
	 */
	private ProgressDialog resetDialog;
	/**
	 * Created lazily on the first reset and reused for every later reset.
	 */
	private PasswordResetRequest resetRequest;
	
	/**
	 * The email goes into the URL as an "email" query parameter, which Uri.Builder
	 * percent-encodes. An address that fails the check is answered at once through the request's
	 * callback, with no network call.
	 */
	public void requestPasswordReset(String email, ProgressDialog pd) {
		if (this.resetRequest == null) {
			this.resetRequest = new PasswordResetRequest(this);
		}

		this.resetDialog = pd;

		PasswordResetRequest request = this.resetRequest;

		JSONObject jsonObj = null;
		if (CatalogUtils.isValidEmail(email)) {
			String url = Uri.parse(CatalogUtils.getApiUrl(R.string.api_reset_password)).buildUpon().
					appendQueryParameter("email", email).
					build().toString();
			// No JSON body and no extra argument are sent; the server reads the address from the
			// query.
			request.sendRequest(url, jsonObj, null);
		} else {
			request.callback.onResult(false, request.invalidEmailMessage);
		}
	}

	@Override
	public final void onResult(boolean success, String message) {
        if (!success) {
            DebugLog.logInfo(logTag, "Reset password failed: " + message);
        }
        showResetResult(success, this.resetDialog);
	}
	
	/**
	 * Runs the UI work on the main thread only while the activity is alive. Otherwise nothing
	 * happens, and the progress dialog is not closed here. Exceptions in both places are caught
	 * and discarded.
	 */
	public final void showResetResult(final boolean success, final ProgressDialog dialog) {
		try {
			if (CatalogUtils.isActivityAlive(this.activity)) {
				this.activity.runOnUiThread(new Runnable() {
					@Override
					public final void run ()
					{
						try {
							if (dialog.isShowing()) dialog.dismiss();
							if (success) {
			            		ThemedDialog.create(LoginDialog.this.activity,
			            			"Account", "reset_password_success")
			            			.setTitle(R.string.success)
			            			.setDescription(R.string.reset_password_success_message)
			            			.addPrimaryButton(android.R.string.ok, "ok").show();
			    				// After a successful reset the dialog fades back to the login
			    				// page.
			    				toggleForgotPassword(false, true);
							} else {
			            		ThemedDialog.create(LoginDialog.this.activity,
			            			"Account", "reset_password_failed")
				    			.setTitle(R.string.failed)
				    			.setDescription(R.string.reset_password_failed_message)
			    				.addPrimaryButton(android.R.string.ok, "ok").show();
							}
						} catch (Exception e) {
						}
					}
				});
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Allows at most one wait dialog at a time. The activity is read into a local first because
	 * onDismiss may null the field.
	 */
	private void showWaitDialog(@StringRes int messageResId) {
		Context c = this.activity; // temporary strong reference
		if (this.waitDialog != null || c == null) return;
		Resources res = c.getResources();
		// Indeterminate and not cancelable, with this object registered as the cancel listener.
		this.waitDialog = ProgressDialog.show(
			c,
			res.getString(R.string.login_wait),
			res.getString(messageResId),
			true, false, this);
		this.waitDialog.setCanceledOnTouchOutside(false);	
	}
	
	@Override
	public void onCancel(DialogInterface dialog) {
		this.waitDialog = null;
	}

	@Override
	public final void onSuccess() {
		FacebookSession fbSession = FacebookSession.getInstance(this.appContext);
		synchronized (this) {
	        // If Facebook session...
	        if (fbSession.facebook.isSessionValid() &&
	        		!AccountManager.isLoggedIn()) {
	        	// Captured before showWaitDialog, so only the first call while no wait dialog
	        	// exists sends a request. Repeated callbacks during sign-in just return.
	        	boolean signInInProgress = (this.waitDialog != null);
	        	showWaitDialog(R.string.login_in_progress);
	        	if (!signInInProgress) {
	        		DebugLog.logDebug(this.logTag, "Login using Facebook ID");
	        		String uuid = CatalogUtils.getDeviceId(this.activity);
	        		// The Facebook access token is read from the "facebook-session" preferences
	        		// and encoded before sending.
	        		String accessToken = AppUtils.encodeToken(fbSession.context
	        				.getSharedPreferences("facebook-session", Context.MODE_PRIVATE).getString("access_token", null));
	        		LoginRequest facebookLoginRequest = new LoginRequest(this);
	        		// Proceed with using stored Facebook access token to authenticate the user
	
	        		//make sure accessToken is not empty, we may get that case if access_token is null
	        		if (!TextUtils.isEmpty(accessToken)) {
	        			List<NameValuePair> paramList = new ArrayList<NameValuePair>(2);
	        			if (!TextUtils.isEmpty(uuid)) {
	        				paramList.add(new BasicNameValuePair("uuid", uuid));
	        			}
	        			paramList.add(new BasicNameValuePair("version", 
	        					"2"));
	        			paramList.add(new BasicNameValuePair("accessToken", accessToken));


	        			facebookLoginRequest.sendRequest(R.string.api_login_facebook, paramList,
	        					LoginRequest.LoginType.FACEBOOK);
	        		} else {
	        			// A missing token goes down the failure path with -33, the same code
	        			// onLoginSuccess uses for a missing auth token.
	        			onLoginFailure(LoginRequest.LoginType.FACEBOOK, "Access token missing", -33);
	        		}
	        	}
	        }
		}
	}

	/**
	 * Three states: null before any result, true after a token arrives, false after a failure.
	 * onDismiss reads it to choose the listener call.
	 */
	private Boolean loginSucceeded;
	private String authToken;
	
	@Override
	public final void onLoginSuccess(final LoginRequest.LoginType loginType, String token) {
		if (DebugLog.debugEnabled) {
			DebugLog.logDebug(this.logTag,
				"onLoginSuccess(" + loginType + ")");
		}
		if (!TextUtils.isEmpty(token)) {
			this.loginSucceeded = true;
			this.authToken = token;
	        CatalogUtils.runOnMainThreadNow(new Runnable() {
				@Override
				public final void run() {
					synchronized (this) {
						// Registration and login show different success texts.
						int messageId = loginType == LoginRequest.LoginType.REGISTER
								? R.string.register_success : R.string.login_success;
						Toast.makeText(appContext, messageId, Toast.LENGTH_LONG).show();
						if (LoginDialog.this.waitDialog != null) {
							try {
								LoginDialog.this.waitDialog.dismiss();
							} catch (IllegalArgumentException e) { /* window closed */ }
						}
					}
					DailyTracker.trackEventWithValue("Account",
			    		"login_success", loginType.label);
					AccountManager.notifyListeners(true);
					//Send stats pixel for login
					StatsPixel.StatsPixelBuilder statPixs;
					Resources resources = BaseApplication.getAppResources();
					// The site id is parsed from a string resource, so a non-numeric value there
					// throws NumberFormatException.
					statPixs = new StatsPixel.StatsPixelBuilder().includeDeviceInfo()
							.setSiteId(
									Integer.parseInt(resources
											.getString(R.string.page_builder_site_id)));

					statPixs.params.eventName = resources.getString(R.string.stats_pixel_login_event);
					statPixs.build().setType(StatsPixel.StatsType.LOGIN).send();
					if (!AccountManager.hasUserProfile()) {
						CatalogUtils.isActivityAlive(LoginDialog.this.activity);
	              	}
					// Dismissing triggers onDismiss, which hands authToken to the listener.
					if (LoginDialog.this.dialog != null) {
						try {
							LoginDialog.this.dialog.dismiss();
						} catch (IllegalArgumentException e) { /* window closed */ }
					}
				}
	        });
		} else {
			this.onLoginFailure(loginType, "Auth token missing", -33);
		}
	}
	
	@Override
	public final void onLoginFailure(LoginRequest.LoginType loginType,
			String errorMessage, int statusCode) {
        // Any failure logs out the Facebook session and closes the wait dialog, so a retry can
        // open a new one. The user then sees one of three responses: status 1502 gets the
        // verify-email dialog, a Facebook login gets the sign-up offer, and anything else gets a
        // toast.
        DebugLog.logInfo(logTag, "Login failed: " + errorMessage);
        this.loginSucceeded = false;
		synchronized (this) {
			FacebookSession.getInstance(appContext).logout();
			
	        if (this.waitDialog != null) {
	        	try {
	        		this.waitDialog.dismiss();
	        	} catch (IllegalArgumentException e) { /* window closed */ }
	        }
	
	        this.waitDialog = null;
	        // If email not verified...
	        if (CatalogUtils.isActivityAlive(this.activity)
	        		&& statusCode == 1502) {
				this.activity.runOnUiThread(new Runnable() {
					@Override
					public final void run()
					{
						if (CatalogUtils.isActivityAlive(LoginDialog.this.activity)) {
		            		ThemedDialog.create(LoginDialog.this.activity,
		            			"Account", "login_email_unverified")
			    			.setTitle(R.string.login_verify_email_title)
			    			.setDescription(R.string.login_verify_email_message)
		    				.addPrimaryButton(android.R.string.ok, "ok").show();
						}
					}
				});

	        	// Only notify user of Facebook failures (ignore server connection problems, etc.)
	        } else if (CatalogUtils.isActivityAlive(this.activity)
	        	&& LoginRequest.LoginType.FACEBOOK == loginType) {
				this.activity.runOnUiThread(new Runnable() {
					@Override
					public final void run()
					{
						if (CatalogUtils.isActivityAlive(LoginDialog.this.activity)) {
							ThemedDialog dialog = ThemedDialog.create(LoginDialog.this.activity,
		            			"Account", "login_facebook_fail")
			    				.setTitle(R.string.login_facebook_fail_prompt_title)
			    				.setDescription(R.string.login_facebook_fail_prompt);
							dialog.stacked = true;
		                	ThemedDialog buttonsDialog = dialog.addSecondaryButton(android.R.string.cancel, "cancel")
	            				.addPrimaryButton(R.string.login_facebook_fail_yes_button,
			                	"sign_up");
		                	// Every button dismisses the dialog; button value 1 also switches to
		                	// the sign-up page.
		                	buttonsDialog.buttonClickFilter = new ThemedDialog.ButtonClickFilter() {
			                		@Override
			                		public final boolean shouldDismiss(int button) {
			                			if (button == 1) {
			                				showSignUpPage();
			                			}
			                			return true;
			                		}
			                    };
		                	buttonsDialog.show();
						}
					}
				});
			} else {
				// Only registration failures with a server status show the server's own message.
				// Local failures (-33) and other login types show the generic text.
				String toastMessage = loginType == LoginRequest.LoginType.REGISTER && statusCode != -33
					? errorMessage
					: BaseApplication.getAppResources().getString(R.string.login_fail);
				CatalogUtils.showToast(this.appContext, toastMessage,
					Toast.LENGTH_LONG);
			}
		}
        DailyTracker.trackEventWithValue("Account",
    		"login_failed_" + loginType, errorMessage);
	}
	
	/**
	 * Switches to the sign-up page with animation.
	 */
	protected final void showSignUpPage() {
		toggleSignUp(true, true);
	}

   @Override
   public void onClick(View view) {
	   // Clicks are ignored while a page transition is running, so a second switch cannot start
	   // midway.
	   if (this.animating) return;
       int viewId = view.getId();

        if (viewId == R.id.facebook_button) {
        	DailyTracker.trackEventWithValue("Account",
        		"login_start", "Facebook");
    		// Authorize Facebook login
    		FacebookSession fbSession = FacebookSession.getInstance(this.activity);
    		// The session is the authorize listener; the weak reference lets it call onSuccess
    		// here without keeping the dialog alive.
    		fbSession.facebook.authorize(this.activity, fbSession.permissions, fbSession);
    		if (this != null) {
    			fbSession.loginCallback = new WeakReference<>(this);
    		} else {
    			fbSession.loginCallback = null;
    		}
        } else if (viewId == R.id.login_button) {
			DebugLog.logTrace(this.logTag, "Submitting login dialog");
        	submitLogin();
        } else if (viewId == R.id.cancel_login_button) {
        	DailyTracker.trackEventWithValue("Account",
        		"login_dialog", "cancel");
			DebugLog.logTrace(this.logTag, "Canceling login dialog");
            if (this.dialog != null) {
            	try {
            		this.dialog.dismiss();
            	} catch (IllegalArgumentException e) { /* window closed */ }
            }
        } else if (viewId == R.id.login_forgot_button) {
        	DailyTracker.trackEvent("Account",
        		"login_forgot_password");
        	toggleForgotPassword(true, true);
        } else if (viewId == R.id.forgot_password_button) {
        	submitPasswordReset();
        } else if (viewId == R.id.login_sign_up_button) {
        	DailyTracker.trackEvent("Account",
        		"login_sign_up");
        	toggleSignUp(true, true);
        } else if (viewId == R.id.sign_up_register) {
        	submitRegistration();
        } else if (viewId == R.id.sign_up_birthday) {
        	DatePickerFragment datePickerFragment = new DatePickerFragment();
        	// The picker opens on the current birthday, which defaults to January 1, 2000.
        	datePickerFragment.setDate(this.birthday);
        	datePickerFragment.setOnDateSetListener(this);
        	datePickerFragment.show(this.activity.getFragmentManager(), "datePicker");
        } else if (viewId == R.id.login_password_view_toggle
            || viewId == R.id.register_password_view_toggle) {
			this.passwordVisible = !this.passwordVisible;
			// Changing the input type moves the cursor, so the selection end is read first and
			// restored afterwards.
			int selection = this.passwordField.getSelectionEnd();
			if (this.passwordVisible) {
				this.passwordField.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
					| InputType.TYPE_CLASS_TEXT);
				this.passwordToggle.setBackgroundResource(R.drawable.ic_visibility_toggle_hide);
			} else {
				this.passwordField.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD
					| InputType.TYPE_CLASS_TEXT);
				this.passwordToggle.setBackgroundResource(R.drawable.ic_visibility_toggle_show);
			}
			// Restore selection
			Selection.setSelection(this.passwordField.getText(), selection);
        }
    }

	@Override
	public void onDateSet(DatePicker view, int year, int month, int day) {
		// For example, year 1990, month 4 and day 9 store May 9 and display "5/9/1990". Focus then
		// moves on to the password field.
		this.birthday.set(year, month, day);
		// The picker's month is zero-based, the displayed month starts from 1.
		this.birthdayButton.setText(month + 1 + "/" + day + "/" + year);
		this.passwordField.requestFocus();
	}

    /**
     * passwordField is shared by the login and sign-up pages, and emailField by the
     * forgot-password and sign-up pages. clearPageFields nulls whichever the current page does not
     * use.
     */
    protected EditText passwordField;
    protected ProgressDialog waitDialog;
	protected View loginPage;
    private EditText loginUsernameField;
    private View forgotPasswordPage;
    protected EditText emailField;
    protected View signUpPage;
    protected EditText signUpUsername;
    private Button birthdayButton;
    private View passwordToggle;
    private EditText confirmPasswordField;
	protected ViewGroup pageFrame;
	protected LayoutInflater inflater;
	
	/**
	 * Values of pageState. Each ensure method sets pageState to its page after attaching it.
	 */
	protected static final int LOGIN_PAGE = 0, FORGOT_PASSWORD_PAGE = 1, SIGN_UP_PAGE = 2;
	/** Dialog title, kept for saving the instance state. */
	protected String title;
	/** Login page, forgot password page, or sign up page */
	protected int pageState;
	
	/**
	 * True from the start of an animated switch until onAnimationEnd. Clicks and editor actions
	 * are ignored meanwhile.
	 */
	protected boolean animating;
	/**
	 * Records which page sign-up was entered from, so going back returns there. Saved and restored
	 * with the instance state.
	 */
	private boolean signUpFromLogin = false;
	
	/**
	 * The animated path attaches the incoming page first (which sets pageState) and fades both
	 * pages. onAnimationEnd then removes the outgoing one. The listener is set only on the
	 * fade-in, so the end handler runs once per switch.
	 */
	protected final void toggleForgotPassword(boolean show, boolean animated) {
		if (animated) {
			Animation fadeOutAnim = AnimationUtils.loadAnimation(this.activity, R.anim.fade_out);
			Animation fadeInAnim = AnimationUtils.loadAnimation(this.activity, R.anim.fade_in_delayed);
			fadeInAnim.setAnimationListener(this);
			this.animating = true;
			if (show) {
				ensureForgotPasswordPage();
				this.loginPage.startAnimation(fadeOutAnim);
				this.forgotPasswordPage.startAnimation(fadeInAnim);
			} else {
				ensureLoginPage();
				this.forgotPasswordPage.startAnimation(fadeOutAnim);
				this.loginPage.startAnimation(fadeInAnim);
			}
		} else {
			// The outgoing page is removed before the new one is attached. clearPageFields then
			// runs under the old pageState and cannot null fields the incoming page has just set.
			if (show) {
				removeLoginPage();
				ensureForgotPasswordPage();
			} else {
				removeForgotPasswordPage();
				ensureLoginPage();
			}
		}
	}
	
	/**
	 * Entering sign-up copies the login username into the sign-up form; leaving copies it back.
	 * The non-animated branch is used when restoring state and relies on signUpFromLogin being
	 * restored first.
	 */
	private void toggleSignUp(boolean show, boolean animated) {
		if (animated) {
			Animation fadeOutAnim = AnimationUtils.loadAnimation(this.activity, R.anim.fade_out);
			Animation fadeInAnim = AnimationUtils.loadAnimation(this.activity, R.anim.fade_in_delayed);
			fadeInAnim.setAnimationListener(this);
			this.animating = true;
			if (show) {
				// Read before ensureSignUpPage changes pageState to SIGN_UP_PAGE.
				this.signUpFromLogin = pageState == LOGIN_PAGE;
				ensureSignUpPage();
				Editable username = this.loginUsernameField.getText();
				this.signUpUsername.setText(username);
				if (this.signUpFromLogin) {
					this.loginPage.startAnimation(fadeOutAnim);
				} else {
					this.forgotPasswordPage.startAnimation(fadeOutAnim);	
				}
				this.signUpPage.startAnimation(fadeInAnim);
			} else {
				if (this.signUpFromLogin) {
					ensureLoginPage();
				} else {
					ensureForgotPasswordPage();
				}
				Editable username = this.signUpUsername.getText();
				this.loginUsernameField.setText(username);
				this.signUpPage.startAnimation(fadeOutAnim);
				if (this.signUpFromLogin) {
					this.loginPage.startAnimation(fadeInAnim);
				} else {
					this.forgotPasswordPage.startAnimation(fadeInAnim);
				}
			}
		} else {
			if (show) {
				if (this.signUpFromLogin) {
					removeLoginPage();
				} else {
					removeForgotPasswordPage();
				}
				ensureSignUpPage();
			} else {
				removeSignUpPage();
				if (this.signUpFromLogin) {
					ensureLoginPage();
				} else {
					ensureForgotPasswordPage();
				}
			}
		}
	}

	@Override
	public void onAnimationEnd(Animation animation) {
		// Removes every attached page other than the current one. Each removal clears the shared
		// fields the current page does not use.
		if (this.loginPage != null && this.pageState != LOGIN_PAGE) {
			removeLoginPage();
		}
		if (this.forgotPasswordPage != null && this.pageState != FORGOT_PASSWORD_PAGE) {
			removeForgotPasswordPage();
		}
		if (this.signUpPage != null && this.pageState != SIGN_UP_PAGE) {
			removeSignUpPage();
		}
		this.animating = false;
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
	}

	@Override
	public void onAnimationStart(Animation animation) {
		// Keep the incoming page visible during the animation, to make the animation visible
		if (this.pageState == FORGOT_PASSWORD_PAGE) {
			this.forgotPasswordPage.setVisibility(View.VISIBLE);
		} else if (this.pageState == SIGN_UP_PAGE) {
			this.signUpPage.setVisibility(View.VISIBLE);
		} else {
			this.loginPage.setVisibility(View.VISIBLE);
		}
	}
	
	private boolean passwordVisible;
	private GregorianCalendar birthday;

	/**
	 * The keys written depend on the visible page, and restoreDialog decides from "loginDlgTitle"
	 * whether to rebuild at all.
	 */
	@Override
	public void onSaveInstanceState(Activity activity,
		Fragment fragment, Bundle outState) {
		outState.putString("loginDlgTitle", this.title);
		outState.putInt("loginDlgState", pageState);
		outState.putBoolean("loginDlgSignUpFromLoginPage", signUpFromLogin);
		if (this.pageState == FORGOT_PASSWORD_PAGE) {
			outState.putString("loginDlgEmail", this.emailField.getText().toString());
		} else if (this.pageState == SIGN_UP_PAGE) {
			outState.putString("loginDlgUsername", this.signUpUsername.getText().toString());
			outState.putString("loginDlgEmail", this.emailField.getText().toString());
			if (this.birthday != null) {
				outState.putSerializable("loginDlgBirthday", this.birthday);
			}
			outState.putString("loginDlgPassword", this.passwordField.getText().toString());
			if (this.confirmPasswordField != null) {
				outState.putString("loginDlgConfirmPassword", this.confirmPasswordField.getText().toString());
			}
		} else {
			if (this.loginUsernameField != null) {
				outState.putString("loginDlgUsername", this.loginUsernameField.getText().toString());
			}
			if (this.passwordField != null) {
				outState.putString("loginDlgPassword", this.passwordField.getText().toString());
			}
		}
	}
	
	@Override
	public void onRestoreInstanceState(Activity activity,
		Fragment fragment, Bundle savedState) {
		// createDialog has already attached the login page by the time this runs, so only the
		// other two states need a switch.
		this.pageState = savedState.getInt("loginDlgState");
		this.signUpFromLogin = savedState.getBoolean("loginDlgSignUpFromLoginPage");
		
		if (this.pageState == FORGOT_PASSWORD_PAGE) {
			toggleForgotPassword(true, false);
		} else if (this.pageState == SIGN_UP_PAGE) {
			toggleSignUp(true, false);
			// Coming from the forgot page, toggleSignUp removed only that page, so the login page
			// created by createDialog is still attached and is removed here.
			if (!this.signUpFromLogin) removeLoginPage();
		}
		if (this.loginUsernameField != null) {
			// The same "loginDlgUsername" key fills both username fields, since only one of them
			// was saved.
			this.loginUsernameField.setText(savedState.getString("loginDlgUsername"));
		}
		if (this.signUpUsername != null) {
			this.signUpUsername.setText(savedState.getString("loginDlgUsername"));
		}
		if (this.passwordField != null) {
			this.passwordField.setText(savedState.getString("loginDlgPassword"));
		}
		if (this.emailField != null) {
			this.emailField.setText(savedState.getString("loginDlgEmail"));
		}
		if (birthdayButton != null) {
			this.birthday = (GregorianCalendar) savedState.getSerializable("loginDlgBirthday");
			// Shows the date as, for example, "1-1-2000" for the default birthday.
			SimpleDateFormat sdf = new SimpleDateFormat("M-d-yyyy", Locale.US);
			this.birthdayButton.setText(sdf.format(this.birthday.getTime()));
		}
		if (this.confirmPasswordField != null) {
			this.confirmPasswordField.setText(savedState.getString("loginDlgConfirmPassword"));
		}
	}

	/**
	 * Does nothing if the page is already attached. The view is inflated without attaching and
	 * then added to pageFrame explicitly. The sign-up button is optional in this layout.
	 */
	private void ensureLoginPage() {
		if (this.loginPage != null) return;
		this.loginPage = this.inflater.inflate(R.layout.login_page, this.pageFrame, false);
		this.loginPage.findViewById(R.id.facebook_button).setOnClickListener(this);
		this.loginUsernameField = (EditText) this.loginPage.findViewById(R.id.login_account_name);
		this.passwordField = (EditText) this.loginPage.findViewById(R.id.login_password);
		View signUpButton = this.loginPage.findViewById(R.id.login_sign_up_button);
		if (signUpButton != null) signUpButton.setOnClickListener(this);
		this.loginPage.findViewById(R.id.login_button).setOnClickListener(this);
		this.loginPage.findViewById(R.id.login_forgot_button).setOnClickListener(this);
		this.passwordToggle = this.loginPage.findViewById(R.id.login_password_view_toggle);
		if (this.passwordToggle != null) {
			this.passwordVisible = false;
			this.passwordToggle.setOnClickListener(this);
		}
		// Keeps the password field in the default typeface, like the other text fields.
		this.passwordField.setTypeface(Typeface.DEFAULT);
		this.passwordField.setOnEditorActionListener(this);
		this.passwordField.setOnKeyListener(this);
		this.pageFrame.addView(this.loginPage);
		setTitle(this.activity.getString(R.string.login_title));
		this.pageState = LOGIN_PAGE;
	}
	
	private void removeLoginPage() {
		// clearPageFields runs under the current pageState, so during an animated switch it keeps
		// the fields of the page that replaced this one.
		this.pageFrame.removeView(this.loginPage);
		this.loginPage = null;
		clearPageFields();
	}
	
	private void ensureForgotPasswordPage() {
		// Does nothing if the page is already attached; a sign-up button is wired only when the
		// layout has one.
		if (this.forgotPasswordPage != null) return;
		this.forgotPasswordPage = this.inflater.inflate(R.layout.forgot_password_page, this.pageFrame, false);
		this.emailField = (EditText) this.forgotPasswordPage.findViewById(R.id.forgot_password_email);
		this.forgotPasswordPage.findViewById(R.id.forgot_password_button).setOnClickListener(this);
		View signUpButton = this.forgotPasswordPage.findViewById(R.id.login_sign_up_button);
		if (signUpButton != null) signUpButton.setOnClickListener(this);
		this.emailField.setOnEditorActionListener(this);
		this.emailField.setOnKeyListener(this);
		this.pageFrame.addView(this.forgotPasswordPage);
		setTitle(this.activity.getString(R.string.forgot_password_prompt_title));
		this.pageState = FORGOT_PASSWORD_PAGE;
	}
	
	private void removeForgotPasswordPage() {
		this.pageFrame.removeView(this.forgotPasswordPage);
		this.forgotPasswordPage = null;
		clearPageFields();
	}
	
	private void ensureSignUpPage() {
		// The birthday, password toggle and confirmation field are each optional in this layout.
		// Enter on the last password field submits registration.
		if (this.signUpPage != null) return;
		this.signUpPage = this.inflater.inflate(R.layout.sign_up_page, this.pageFrame, false);
		this.signUpPage.findViewById(R.id.facebook_button).setOnClickListener(this);
		this.signUpPage.findViewById(R.id.sign_up_register).setOnClickListener(this);
		this.signUpUsername = (EditText) this.signUpPage.findViewById(R.id.sign_up_username);
		this.emailField = (EditText) this.signUpPage.findViewById(R.id.sign_up_email);
		this.birthdayButton = (Button) this.signUpPage.findViewById(R.id.sign_up_birthday);
		this.passwordField = (EditText) this.signUpPage.findViewById(R.id.sign_up_password);
		this.confirmPasswordField = (EditText) this.signUpPage.findViewById(R.id.sign_up_confirm_password);
		this.passwordToggle = this.signUpPage.findViewById(R.id.register_password_view_toggle);
		if (this.passwordToggle != null) {
			this.passwordVisible = false;
			this.passwordToggle.setOnClickListener(this);
		}
		if (this.birthdayButton != null) {
			// Default birthday used when the user never opens the picker.
			this.birthday = new GregorianCalendar(2000, Calendar.JANUARY, 1);
			this.birthdayButton.setOnClickListener(this);
			this.birthdayButton.setFocusable(true);
			this.birthdayButton.setFocusableInTouchMode(true);
		}
		this.passwordField.setTypeface(Typeface.DEFAULT);
		if (this.confirmPasswordField != null) {
			this.confirmPasswordField.setTypeface(Typeface.DEFAULT);
			this.confirmPasswordField.setOnEditorActionListener(this);
			this.confirmPasswordField.setOnKeyListener(this);
		} else {
			this.passwordField.setOnEditorActionListener(this);
			this.passwordField.setOnKeyListener(this);
		}
		this.pageFrame.addView(this.signUpPage);
		setTitle(this.activity.getString(R.string.sign_up_title));
		this.pageState = SIGN_UP_PAGE;
	}
	
	private void removeSignUpPage() {
		this.pageFrame.removeView(this.signUpPage);
		this.signUpPage = null;
		clearPageFields();
	}
	
	private void clearPageFields() {
		// Keyed on the page that remains. Login keeps its username and password, the
		// forgot-password page keeps only emailField, and sign-up keeps everything because it uses
		// all the shared fields.
		if (this.pageState == LOGIN_PAGE) {
			this.emailField = null;
			this.birthdayButton = null;
			this.confirmPasswordField = null;
		} else if (this.pageState == FORGOT_PASSWORD_PAGE) {
			this.signUpUsername = null;
			this.birthdayButton = null;
			this.passwordField = null;
			this.confirmPasswordField = null;
		}
	}
	
	/**
	 * Hook called on every page switch and from createDialog; here it does nothing.
	 */
	public void setTitle(String title) {
		// To be implemented by subclass if needed
	}

	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		// Submit password dialog on enter; works on regular keyboards and Bluetooth keyboards
		if (event.getAction() != KeyEvent.ACTION_UP
			|| !(keyCode == KeyEvent.KEYCODE_ENTER
			|| keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER)) {
			return false;
		}
        return onEditorAction((TextView) v, event.getAction(), event);
	}

	@Override
	public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
		// Goto login page upon back pressed
		if (event.getAction() != KeyEvent.ACTION_UP || keyCode != KeyEvent.KEYCODE_BACK) return false;
		if (this.pageState == LOGIN_PAGE) {
			// If we are in login page, allow canceling
			DailyTracker.trackEventWithValue("Account",
        		"login_dialog", "cancel_back");
			return false;
		} else if (this.pageState == FORGOT_PASSWORD_PAGE) {
			DailyTracker.trackEventWithValue("Account",
        		"return_login", "forgot_password");
			toggleForgotPassword(false, true);
			return true;
		} else if (this.pageState == SIGN_UP_PAGE) {
			if (this.signUpFromLogin) {
				DailyTracker.trackEventWithValue("Account",
	        		"return_login", "sign_up");
			}
			toggleSignUp(false, true);
			return true;
		} else {
			return false;
		}
	}
	
	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		// Returning true while animating consumes the action without submitting.
		if (this.animating) return true;
		int viewId = v.getId();
		if (viewId == R.id.login_password) {
			submitLogin();
		} else if (viewId == R.id.forgot_password_email) {
			submitPasswordReset();
		} else if (viewId == R.id.sign_up_password
			|| viewId == R.id.sign_up_confirm_password) {
			submitRegistration();
		} else {
			return false;
		}
		return true;
	}
}
