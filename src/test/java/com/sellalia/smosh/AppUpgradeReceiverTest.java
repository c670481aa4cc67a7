package com.sellalia.smosh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.sellalia.common.catalog.content.CatalogContent;
import com.sellalia.common.catalog.history.HistoryContent;
import com.sellalia.common.catalog.history.HistoryDatabase;
import com.sellalia.common.catalog.history.StuffDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

/** On package replacement the legacy table moves into history and the view counts are reloaded. */
@RunWith(RobolectricTestRunner.class)
public class AppUpgradeReceiverTest {

	private static CatalogContent legacy(int id, String title) {
		CatalogContent c = new CatalogContent();
		c.id = id;
		c.title = title;
		return c;
	}

	@Test
	public void packageReplacedMigratesLegacyHistoryAndDropsUnreadableViewCounts() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		StuffDatabase stuff = new StuffDatabase(context);
		stuff.insert("101", legacy(101, "Food Battle: The Final Round"));
		stuff.insert("102", legacy(102, "Sketch: The Job Interview"));
		context.getSharedPreferences("Prefs", Context.MODE_PRIVATE).edit()
				.putString("ServerNotificationViews", "{not json").commit();

		// The system's broadcast to the receiver the manifest declares.
		new AppUpgradeReceiver().onReceive(context, new Intent("android.intent.action.PACKAGE_REPLACED",
				Uri.parse("package:" + context.getPackageName())));
		shadowOf(Looper.getMainLooper()).idle();
		// The migration runs on its own thread; a second helper opened beside it would race its
		// schema creation, so the history is read once that thread has ended.
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if ("Migrating thread".equals(thread.getName())) {
				thread.join(10000);
			}
		}
		HistoryDatabase history = new HistoryDatabase(context);

		ArrayList<HistoryContent> rows = history.queryAll();
		assertEquals(2, rows.size());
		assertEquals(0, stuff.count());
		assertFalse(context.getSharedPreferences("Prefs", Context.MODE_PRIVATE).contains("ServerNotificationViews"));
		assertEquals("101 Food Battle: The Final Round", rows.get(0).id + " " + rows.get(0).title);
		assertEquals("102 Sketch: The Job Interview", rows.get(1).id + " " + rows.get(1).title);
	}
}
