/*
 * Exercises PushReceiver and NotificationActionReceiver without the system delivering anything.
 * push builds a push intent and calls onReceive directly, shown reads the first posted
 * notification, and fire passes a notification's saved pending intent to
 * NotificationActionReceiver, as a tap or dismissal would. The single test runs in order: launch
 * and check the opt-in report, one push and its tap, two pushes collapsed into a summary, then
 * dismissal clearing the stored titles so that the next push stands alone.
 */
package com.sellalia.common.network.gcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.sellalia.common.util.Preferences;
import com.sellalia.smosh.AppStart;
import com.sellalia.smosh.FreshProcess;
import com.smosh.standin.StandInServers;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.List;
import java.util.Map;

/** The opt-in state sent at start, pushes stacked into one notification, its tap and dismissal. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class PushReceiverTest {

	private static void push(Context context, String title, String url) {
		Intent intent = new Intent(PushReceiver.ACTION_RECEIVE).putExtra("title", title).putExtra("message", title + "!")
				.putExtra("url", url);
		new PushReceiver().onReceive(context, intent);
	}

	private static Notification shown(Context context) {
		List<Notification> all = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
		// Only the first notification is read, and null means none was posted.
		return all.isEmpty() ? null : all.get(0);
	}

	/** Sends the notification's pending intent as the system does, to the receiver it names. */
	private static Intent fire(Context context, android.app.PendingIntent pending) {
		// The saved intent is the one the pending intent was built with. It is returned so callers
		// can inspect it.
		Intent intent = shadowOf(pending).getSavedIntent();
		new NotificationActionReceiver().onReceive(context, intent);
		return intent;
	}

	@Test
	public void startSendsOptInAndPushesStackIntoOneNotification() {
		FreshProcess.reset();
		StandInServers.start();
		StandInServers.clearRecorded();
		Activity activity = AppStart.launch(null);
		List<Map<String, String>> sent = StandInServers.recorded("notifications");
		assertFalse(sent.isEmpty());
		// The first notifications report carries the site name and showBadge "false".
		assertEquals("Smosh", sent.get(0).get("siteName"));
		assertEquals("false", sent.get(0).get("showBadge"));

		Context context = RuntimeEnvironment.getApplication();
		push(context, "New sketch", "smosh://video/102");
		Notification one = shown(context);
		assertEquals("New sketch", String.valueOf(one.extras.getCharSequence(Notification.EXTRA_TITLE)));
		// A tap on a single push opens its item.
		fire(context, one.contentIntent);
		// Tapping a single push starts an activity whose data is the push's url, seen on the
		// application's shadow.
		assertEquals("smosh://video/102", String.valueOf(shadowOf(activity.getApplication()).getNextStartedActivity().getData()));

		push(context, "New sketch", "smosh://video/102");
		push(context, "Games night", "smosh://video/105");
		Notification two = shown(context);
		assertEquals("Smosh", String.valueOf(two.extras.getCharSequence(Notification.EXTRA_TITLE)));
		assertEquals("2 new videos", String.valueOf(two.extras.getCharSequence(Notification.EXTRA_TEXT)));
		assertEquals("smosh://shows", shadowOf(two.contentIntent).getSavedIntent().getStringExtra("click_url"));

		// Dismissing it clears the stack: the next push starts a new one.
		fire(context, two.deleteIntent);
		// After the delete intent, no titles remain stored under NOTIFICATION_ID.
		assertNull(Preferences.getNotificationTitles(context, PushReceiver.NOTIFICATION_ID));
		// A push with no url still shows under its own title as a single notification.
		push(context, "Podcast", null);
		assertEquals("Podcast", String.valueOf(shown(context).extras.getCharSequence(Notification.EXTRA_TITLE)));
	}
}
