package com.sellalia.common.catalog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.sellalia.common.catalog.feed.AccountManager;
import com.sellalia.common.network.MembershipManager;
import com.sellalia.common.util.Preferences;
import com.sellalia.smosh.AppStart;
import com.smosh.android.R;
import com.smosh.standin.StandInServers;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Sign in, create an account, reset a password, sign out (from the started app). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class LoginDialogTest {

	/**
	 * Walks the dialog window depth first, in child order. EditText and Button are TextViews too,
	 * so typed text and button labels are collected along with plain labels.
	 */
	public static List<String> texts(Dialog dialog) {
		List<String> out = new ArrayList<String>();
		collect(dialog.getWindow().getDecorView(), out);
		return out;
	}

	private static void collect(View v, List<String> out) {
		// isShown is false when the view or any ancestor is not visible. A hidden group is
		// therefore skipped together with everything under it.
		if (v.isShown() && v instanceof TextView && ((TextView) v).getText().length() > 0) {
			out.add(((TextView) v).getText().toString());
		}
		if (v.isShown() && v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				collect(((ViewGroup) v).getChildAt(i), out);
			}
		}
	}

	/** Opens the login dialog from the action bar's menu. */
	public static Dialog openLogin(Activity activity) {
		// clickMenuItem returns whether the item was clicked. The 1000 ms settle lets the dialog
		// open, and the latest dialog is taken to be the login dialog.
		assertTrue(shadowOf(activity).clickMenuItem(R.id.menu_login));
		AppStart.settle(activity, 1000);
		return ShadowDialog.getLatestDialog();
	}

	/**
	 * Sets the text directly, with no key events. An id missing from the dialog throws
	 * NullPointerException, and an id of a view that is not an EditText throws ClassCastException.
	 */
	static void type(Dialog dialog, int id, String text) {
		((EditText) dialog.findViewById(id)).setText(text);
	}

	/**
	 * performClick runs the click listener at once. The settle then lets posted work and server
	 * replies complete for the given milliseconds.
	 */
	static void tap(Activity activity, Dialog dialog, int id, long settle) {
		dialog.findViewById(id).performClick();
		AppStart.settle(activity, settle);
	}

	/**
	 * The 3000 ms settle covers the login round trip before the caller checks the result.
	 */
	public static void signIn(Activity activity, Dialog login, String user, String password) {
		type(login, R.id.login_account_name, user);
		type(login, R.id.login_password, password);
		tap(activity, login, R.id.login_button, 3000);
	}

	/**
	 * DatePicker months start at 0, so month 5 is June; a year of 1999 gives the 1999-06-01 sent
	 * at registration.
	 */
	private static void pickBirthday(Activity activity, Dialog login, int year) {
		tap(activity, login, R.id.sign_up_birthday, 500);
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		picker.updateDate(year, 5, 1);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppStart.settle(activity, 500);
	}

	@Test
	public void signsInWithUsernameAndPassword() {
		Activity activity = AppStart.launch(null);
		// Records every call, so the later check shows both the number of calls and their values.
		final List<Boolean> told = new ArrayList<Boolean>();
		AccountManager.AccountListener listener = new AccountManager.AccountListener() {
			@Override
			public void onLoginStateChanged(boolean isLoggedIn) {
				told.add(isLoggedIn);
			}
		};
		AccountManager.addListener(listener);
		Dialog login = openLogin(activity);

		// A user name of only spaces is rejected before any request, and the login dialog stays on
		// top.
		signIn(activity, login, "   ", "wonderland1");
		assertEquals("Enter your user name.", ShadowToast.getTextOfLatestToast());
		assertEquals(login, ShadowDialog.getLatestDialog());

		signIn(activity, login, "alice", "not-her-password");
		assertEquals("Log in failed.", ShadowToast.getTextOfLatestToast());
		assertFalse(AccountManager.isLoggedIn());

		// This account gets a "Verify your e-mail" dialog instead of a login. The dialog is
		// dismissed so the next attempt starts again from the login dialog.
		signIn(activity, login, "bob", "builder22");
		assertTrue(texts(ShadowDialog.getLatestDialog()).contains("Verify your e-mail"));
		assertFalse(AccountManager.isLoggedIn());
		ShadowDialog.getLatestDialog().dismiss();

		signIn(activity, login, "alice", "wonderland1");
		assertEquals("You are logged in.", ShadowToast.getTextOfLatestToast());
		assertFalse(login.isShowing());
		assertTrue(AccountManager.isLoggedIn());
		assertEquals("alice", Preferences.getUser(activity).username);
		assertEquals(1L, AccountManager.getMemberId());
		assertEquals(MembershipManager.MembershipLevel.REGISTER, AccountManager.getMembershipLevel());
		// A single true shows the failed attempts before this never called the listener.
		assertEquals("[true]", told.toString());
		// Earlier attempts may be recorded too, so only the last login request is checked.
		List<Map<String, String>> logins = StandInServers.recorded("login");
		assertEquals("alice", logins.get(logins.size() - 1).get("username"));
	}

	@Test
	public void createsAnAccountAfterCheckingItsFields() {
		Activity activity = AppStart.launch(null);
		Dialog login = openLogin(activity);
		// Sign-up opens inside the same dialog, which is why its fields are found on login.
		tap(activity, login, R.id.login_sign_up_button, 1500);
		type(login, R.id.sign_up_username, "dave");
		type(login, R.id.sign_up_email, "dave@example");
		// The rejected e-mail is the first check; password and birthday are still empty at this
		// point.
		tap(activity, login, R.id.sign_up_register, 300);
		assertEquals("Enter a valid e-mail address.", ShadowToast.getTextOfLatestToast());

		type(login, R.id.sign_up_email, "dave@example.com");
		type(login, R.id.sign_up_password, "secret99");
		type(login, R.id.sign_up_confirm_password, "secret98");
		// A 2020 birthday is under the age limit, so registration stops at the age toast.
		pickBirthday(activity, login, 2020);
		tap(activity, login, R.id.sign_up_register, 300);
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("You must be at least 13 years old"));

		pickBirthday(activity, login, 1999);
		tap(activity, login, R.id.sign_up_register, 300);
		assertEquals("The passwords do not match.", ShadowToast.getTextOfLatestToast());
		// None of the three rejected attempts reached the register endpoint.
		assertTrue(StandInServers.recorded("register").isEmpty());

		type(login, R.id.sign_up_confirm_password, "secret99");
		tap(activity, login, R.id.sign_up_register, 3000);
		assertEquals("Your account was created.", ShadowToast.getTextOfLatestToast());
		Map<String, String> sent = StandInServers.recorded("register").get(0);
		assertEquals("dave", sent.get("username"));
		// Year 1999 with month index 5 and day 1, as picked above.
		assertEquals("1999-06-01", sent.get("dob"));
		assertEquals("dave", Preferences.getUser(activity).username);
	}

	@Test
	public void sendsAPasswordResetWithADeviceSession() {
		Activity activity = AppStart.launch(null);
		Dialog login = openLogin(activity);
		tap(activity, login, R.id.login_forgot_button, 1500);
		// The forgot-password view replaces the login fields inside the same dialog.
		assertTrue(texts(login).contains("Send reset link"));

		type(login, R.id.forgot_password_email, "nobody@example.com");
		tap(activity, login, R.id.forgot_password_button, 3000);
		assertTrue(texts(ShadowDialog.getLatestDialog()).contains("Failed"));
		ShadowDialog.getLatestDialog().dismiss();

		type(login, R.id.forgot_password_email, "alice@example.com");
		tap(activity, login, R.id.forgot_password_button, 3000);
		assertTrue(texts(ShadowDialog.getLatestDialog()).contains("We sent you an e-mail to reset your password."));
		// With nobody signed in, two session requests are expected by now, besides the reset
		// itself.
		assertEquals(2, StandInServers.recorded("session").size());
		List<Map<String, String>> resets = StandInServers.recorded("reset");
		assertEquals("alice@example.com", resets.get(resets.size() - 1).get("email"));
	}

	@Test
	public void signsOutFromTheSettingsList() {
		Activity activity = AppStart.launch(null);
		// The subscription is set before sign-in, so the membership read at login is SUBSCRIBER.
		StandInServers.setSubscription("carol", "2030-01-01T00:00:00");
		signIn(activity, openLogin(activity), "carol", "christmas3");
		assertEquals(MembershipManager.MembershipLevel.SUBSCRIBER, AccountManager.getMembershipLevel());
		// The listener is added after sign-in, so only the logout is recorded, as "[false]".
		final List<Boolean> told = new ArrayList<Boolean>();
		AccountManager.AccountListener listener = new AccountManager.AccountListener() {
			@Override
			public void onLoginStateChanged(boolean isLoggedIn) {
				told.add(isLoggedIn);
			}
		};
		AccountManager.addListener(listener);

		((com.sellalia.common.catalog.activity.MainActivity) activity).onStartDrawer();
		AppStart.settle(activity, 2000);
		// Opens the drawer's settings list, then taps its "Log out" row through the settings
		// test's helper.
		com.sellalia.common.catalog.contentdetails.SettingsFragmentTest.tapRow(activity, "Log out");
		assertFalse(AccountManager.isLoggedIn());
		// Logout clears the stored user, resets the member id to 0, and drops the membership level
		// to NONE.
		assertNull(Preferences.getUser(activity));
		assertEquals(0L, AccountManager.getMemberId());
		assertEquals(MembershipManager.MembershipLevel.NONE, AccountManager.getMembershipLevel());
		assertEquals("[false]", told.toString());
	}
}
