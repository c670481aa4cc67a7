package com.sellalia.common.catalog.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;

import com.sellalia.common.catalog.LoginDialogTest;
import com.sellalia.common.catalog.tracking.DailyTracker;
import com.sellalia.smosh.AppStart;
import com.smosh.standin.StandInServers;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;

/** After the splash, the release notes, the rule-driven notification, then the YouTube prompt. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class CatalogNotifierTest {

	/** The texts of the dialog on top, dismissing it, or "none". */
	private static String closeTop(Activity activity) {
		Dialog d = ShadowDialog.getLatestDialog();
		if (d == null || !d.isShowing()) {
			return "none";
		}
		String texts = LoginDialogTest.texts(d).toString();
		d.dismiss();
		AppStart.settle(activity, 1000);
		return texts;
	}

	private static boolean click(android.view.View v, String text) {
		if (v instanceof android.widget.TextView && text.equals(((android.widget.TextView) v).getText().toString())) {
			for (android.view.View c = v; c != null; c = c.getParent() instanceof android.view.View ? (android.view.View) c.getParent() : null) {
				if (c.isClickable()) {
					return c.performClick();
				}
			}
		}
		if (v instanceof android.view.ViewGroup) {
			for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
				if (click(((android.view.ViewGroup) v).getChildAt(i), text)) {
					return true;
				}
			}
		}
		return false;
	}

	@Test
	public void startupDialogsInTurnThenRulesDrivenNotifications() {
		// The app was updated to version 2: its release notes are due once.
		StandInServers.start();
		String pkg = RuntimeEnvironment.getApplication().getPackageName();
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).getInternalMutablePackageInfo(pkg).versionCode = 2;
		Activity activity = AppStart.launch(null);
		// Tag Manager's appLaunch function-call tag hands its app_launch_url to the notifier.
		CatalogNotifier.getInstance().onEvent(Collections.<String, Object>singletonMap("app_launch_url",
				"https://api.contenthost.dev/v2/notifications/inapp"));
		AppStart.settle(activity, 2000);

		assertTrue(closeTop(activity).startsWith("[What's new, What's new in this version:"));
		assertEquals("[Welcome!, New sketches every week.]", closeTop(activity));
		assertEquals("[YouTube update needed, Update the YouTube app to play this video., Cancel, Update]", closeTop(activity));
		assertEquals("none", closeTop(activity));

		// "every-2" on the Games page view: the 1st and 3rd views; its one shown button (the app link
		// before it is not shown) opens its page.
		DailyTracker.trackPageView(activity, "Games");
		AppStart.settle(activity, 500);
		Dialog games = ShadowDialog.getLatestDialog();
		assertEquals("[Games Night, New episode is up., Open]", LoginDialogTest.texts(games).toString());
		click(games.getWindow().getDecorView(), "Open");
		AppStart.settle(activity, 500);
		assertEquals("https://www.smosh.com/games", String.valueOf(shadowOf(activity).getNextStartedActivity().getData()));
		assertEquals(false, games.isShowing());
		DailyTracker.trackPageView(activity, "Games");
		AppStart.settle(activity, 500);
		assertEquals("none", closeTop(activity));
		DailyTracker.trackPageView(activity, "Games");
		AppStart.settle(activity, 500);
		assertEquals("[Games Night, New episode is up., Open]", closeTop(activity));
		// The launch notification was "once": a new launch trigger shows nothing.
		CatalogNotifier.getInstance().showNotification(activity, com.sellalia.common.catalog.content.InAppNotification.TriggerType.APP_LAUNCH, "", null);
		AppStart.settle(activity, 500);
		assertEquals("none", closeTop(activity));
	}
}
