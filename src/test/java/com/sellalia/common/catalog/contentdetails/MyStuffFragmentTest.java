/*
 * Drives the My Stuff history screen from the running app. Views are recorded by sending the same
 * StatsPixel a video player sends, My Stuff is opened from the options menu, and rows are read
 * from the screen texts after the "History" heading. Before each test the launch helper points
 * HistorySync's static history table at a new HistoryDatabase for this application and clears
 * recorded requests, so only the test's own views and server calls are seen. The tests check
 * order, edit-mode deletion, the clear dialog, the merge with the signed-in server list and a
 * failing server call.
 */
package com.sellalia.common.catalog.contentdetails;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sellalia.common.analytics.StatsPixel;
import com.sellalia.common.catalog.LoginDialogTest;
import com.sellalia.common.catalog.history.HistoryDatabase;
import com.sellalia.common.catalog.history.HistorySync;
import com.sellalia.common.network.content.Content;
import com.sellalia.smosh.AppStart;
import com.smosh.android.R;
import com.smosh.standin.StandInServers;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;

/** Watch history in My Stuff (from the started app). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class MyStuffFragmentTest {

	/** A view tracked as the video player tracks it. */
	private static void watch(Activity activity, int contentId, String title) {
		// The title goes in as the request id; the position is 30 and the site 1.
		new StatsPixel.StatsPixelBuilder().setValid(true).requireContent().setRequestType(Content.ContentType2.VIDEO)
				.setCaptionCount(null).includeDeviceInfo().setType(StatsPixel.StatsType.VIDEO).setSiteId(1)
				.setContentId(contentId).setRequestId(title).setPosition(30).send();
		// Views are told apart by their time.
		AppStart.settle(activity, 300);
	}

	/** The started app, with the history table of its own files (the table is kept in a static). */
	private static Activity launch() throws Exception {
		Activity activity = AppStart.launch(null);
		// The static field historyDb is written through sun.misc.Unsafe: staticFieldBase and
		// staticFieldOffset locate it, and putObject stores a new HistoryDatabase there without
		// going through Field.set.
		Field db = HistorySync.class.getDeclaredField("historyDb");
		Field theUnsafe = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
		theUnsafe.setAccessible(true);
		Object unsafe = theUnsafe.get(null);
		Method base = unsafe.getClass().getMethod("staticFieldBase", Field.class);
		Method offset = unsafe.getClass().getMethod("staticFieldOffset", Field.class);
		unsafe.getClass().getMethod("putObject", Object.class, long.class, Object.class).invoke(unsafe, base.invoke(unsafe, db),
				offset.invoke(unsafe, db), new HistoryDatabase(activity.getApplicationContext()));
		// Cleared after the launch, so requests made during start-up are not counted by the tests.
		StandInServers.clearRecorded();
		return activity;
	}

	/** What My Stuff shows (the channel page behind it left out). */
	private static List<String> myStuff(Activity activity) {
		List<String> screen = AppStart.screenTexts(activity);
		// If "History" is not on screen, indexOf gives -1 and subList throws, which fails the
		// test.
		return screen.subList(screen.indexOf("History"), screen.size());
	}

	private static List<String> openMyStuff(Activity activity) {
		// clickMenuItem returns false when the item is not handled, so the assert fails there; the
		// four-second settle lets the list load.
		assertTrue(shadowOf(activity).clickMenuItem(R.id.menu_my_stuff));
		AppStart.settle(activity, 4000);
		return myStuff(activity);
	}

	/** Taps the button of the latest dialog that has the text. */
	private static void tapInDialog(Activity activity, String text) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		// The whole decor view is searched, so any view in the dialog with that text counts,
		// whether or not it is a button.
		View button = find(dialog.getWindow().getDecorView(), text);
		assertTrue(text, button != null);
		button.performClick();
		AppStart.settle(activity, 2000);
	}

	private static View find(View view, String text) {
		// Text is compared ignoring case, so a label shown in capitals still matches.
		if (view instanceof TextView && text.equalsIgnoreCase(String.valueOf(((TextView) view).getText()))) {
			return view;
		}
		// Searches depth-first over children in order and returns the first match, or null when
		// nothing matches.
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			View found = find(((ViewGroup) view).getChildAt(i), text);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	@Test
	public void historyListsTrackedViewsNewestFirst() throws Exception {
		Activity activity = launch();
		watch(activity, 101, "Food Battle: The Final Round");
		watch(activity, 103, "Sketch: Haunted Apartment");
		watch(activity, 105, "Games Night: Retro Racers");
		List<String> screen = openMyStuff(activity);
		// Every view, the last (oldest) row too.
		assertTrue(screen.toString(), screen.indexOf("Games Night: Retro Racers") < screen.indexOf("Sketch: Haunted Apartment"));
		assertTrue(screen.indexOf("Sketch: Haunted Apartment") < screen.indexOf("Food Battle: The Final Round"));
		assertTrue(screen.contains("Clear history"));
	}

	@Test
	public void editModeDeletesARowAndClearHistoryEmptiesIt() throws Exception {
		Activity activity = launch();
		watch(activity, 101, "Food Battle: The Final Round");
		watch(activity, 103, "Sketch: Haunted Apartment");
		openMyStuff(activity);

		// Edit: each row's share button becomes a delete button; the newest row is deleted.
		assertTrue(shadowOf(activity).clickMenuItem(R.id.menu_edit_my_stuff));
		AppStart.settle(activity, 1000);
		assertFalse(myStuff(activity).contains("Clear history"));
		AppStart.tap(activity, "share_btn");
		List<String> screen = myStuff(activity);
		assertFalse(screen.toString(), screen.contains("Sketch: Haunted Apartment"));
		assertTrue(screen.contains("Food Battle: The Final Round"));
		// The row is gone from the HistoryDatabase too, not only from the list.
		assertTrue(new HistoryDatabase(activity).queryHistories("contentid = ?", new String[] {"103"}).isEmpty());
		AppStart.tap(activity, "edit_done_btn");

		// Clear history asks first; cancel keeps the list, OK empties it.
		AppStart.tap(activity, "Clear history");
		// The dialog buttons are found by the platform's cancel and OK strings.
		tapInDialog(activity, activity.getString(android.R.string.cancel));
		assertTrue(myStuff(activity).contains("Food Battle: The Final Round"));
		AppStart.tap(activity, "Clear history");
		tapInDialog(activity, activity.getString(android.R.string.ok));
		screen = myStuff(activity);
		assertFalse(screen.contains("Food Battle: The Final Round"));
		assertTrue(screen.contains(activity.getString(R.string.my_stuff_history_none)));
		// An empty queryAll shows that OK cleared the table, not only the list.
		assertEquals(0, new HistoryDatabase(activity).queryAll().size());
	}

	@Test
	public void signedInHistoryMergesTheServersListAndDeletesThere() throws Exception {
		Activity activity = launch();
		watch(activity, 101, "Food Battle: The Final Round");
		LoginDialogTest.signIn(activity, LoginDialogTest.openLogin(activity), "alice", "wonderland1");
		// Watched while signed in (the server keeps it too), then gone from this device's list.
		watch(activity, 106, "Games Night: Puzzle Panic");
		// The settle lets the signed-in view reach the server before local row 106 is deleted, so
		// afterwards 106 exists on the server only.
		AppStart.settle(activity, 1000);
		new HistoryDatabase(activity).deleteById("106");
		watch(activity, 103, "Sketch: Haunted Apartment");
		AppStart.settle(activity, 1000);

		List<String> screen = openMyStuff(activity);
		// The merged list puts the server-only 106 between the newer 103 and the older 101.
		assertTrue(screen.toString(), screen.indexOf("Sketch: Haunted Apartment") < screen.indexOf("Games Night: Puzzle Panic"));
		assertTrue(screen.indexOf("Games Night: Puzzle Panic") < screen.indexOf("Food Battle: The Final Round"));

		assertTrue(shadowOf(activity).clickMenuItem(R.id.menu_edit_my_stuff));
		AppStart.settle(activity, 1000);
		AppStart.tap(activity, "share_btn");
		List<Map<String, String>> deleted = StandInServers.recorded("history.delete");
		// While signed in, deleting a row also sends one history.delete call that carries just
		// that row's content id.
		assertEquals(1, deleted.size());
		assertEquals("103", deleted.get(0).get("contentIds"));
		assertFalse(myStuff(activity).contains("Sketch: Haunted Apartment"));

		// The server's history failing: as written, no list is merged, so none is shown (not the local rows).
		AppStart.tap(activity, "edit_done_btn");
		// Edit mode is ended and My Stuff left with back before it is opened again with the
		// failure set.
		AppStart.tap(activity, "back");
		StandInServers.failRequests("/member/history?");
		try {
			screen = openMyStuff(activity);
		} finally {
			// failRequests is called again with no paths in finally, whether or not opening My
			// Stuff throws.
			StandInServers.failRequests();
		}
		assertTrue(screen.toString(), screen.contains(activity.getString(R.string.my_stuff_history_none)));
		assertFalse(screen.contains("Food Battle: The Final Round"));
	}
}
