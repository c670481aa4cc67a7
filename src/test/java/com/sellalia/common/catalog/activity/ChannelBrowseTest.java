package com.sellalia.common.catalog.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.sellalia.smosh.AppStart;
import com.sellalia.smosh.FreshProcess;
import com.smosh.android.R;
import com.smosh.standin.StandInServers;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** On a phone: swiping between channel pages, retry after a failure, the endless list, pull to refresh, the saved filter. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ChannelBrowseTest {

	@Before
	public void freshProcess() {
		FreshProcess.reset();
		StandInServers.start();
		StandInServers.clearRecorded();
	}

	@After
	public void serverWorks() {
		StandInServers.failRequests();
	}

	/**
	 * The Music page fails to load: swiping to it retries once, its Retry loads it once the server
	 * answers, with the list of its filter collection and the order saved for the channel.
	 */
	@Test
	public void swipeToAFailedChannelThenRetryLoadsItsSavedFilter() {
		RuntimeEnvironment.getApplication().getSharedPreferences("Prefs", Context.MODE_PRIVATE).edit()
				.putInt("ChannelSelectedFilter2", 222).putInt("ChannelSelectedSort2", 2).commit();
		StandInServers.failRequests("uri=music");
		Activity activity = AppStart.launch(null);
		swipe(activity);
		List<String> screen = AppStart.screenTexts(activity);
		assertTrue(screen.toString(), screen.contains("Music") && screen.contains("Retry"));
		// loaded beside Home at the start, and once more on arriving at the page with its error
		assertEquals("[uri=music, uri=music]", queries("/v2/page", "uri=music").toString());

		StandInServers.failRequests();
		AppStart.tap(activity, "network_error_retry_btn");
		screen = AppStart.screenTexts(activity);
		assertFalse(screen.toString(), screen.contains("Retry"));
		assertTrue(queries("/v2/page/module", "").toString(), queries("/v2/page/module", "").contains("uri=music&pageModuleId=222&pageSize=20&sortType=2"));
		// title order (sort 2) of all music videos (module 222)
		assertEquals(screen.toString(), 1, screen.indexOf("Music Video: Eight Bit Heart"));
		assertEquals(screen.toString(), 2, screen.indexOf("Music Video: Karaoke Disaster"));
	}

	/** Home's content list pages on after its last item; a pull from the top reloads the page. */
	@Test
	public void listPagesOnAfterTheLastItemAndPullReloads() {
		Activity activity = AppStart.launch(null);
		ListView list = (ListView) page(activity, 0).findViewById(R.id.list);
		// The page's list is filled when its answer comes, which may take longer on a busy machine.
		for (int i = 0; i < 20 && (list.getAdapter() == null || list.getAdapter().getCount() == 0); i++) {
			AppStart.settle(activity, 500);
		}
		list.setSelection(list.getAdapter().getCount() - 1);
		AppStart.settle(activity, 3000);
		// 6 of the 9 home videos came with the page; the next page follows the 6th (id 106) and is the last
		assertEquals("[uri=home&pageModuleId=14&pageSize=20&lastContentId=106]", queries("/v2/page/module", "uri=home").toString());
		assertTrue(AppStart.screenTexts(activity).toString(), AppStart.screenTexts(activity).contains("Sketch: Office Olympics (US only)"));

		list.setSelection(0);
		AppStart.settle(activity, 1000);
		StandInServers.clearRecorded();
		SwipeRefreshLayout refresher = (SwipeRefreshLayout) page(activity, 0).findViewById(R.id.pull_to_refresh_layout);
		drag(refresher, refresher.getWidth() / 2f, 10, refresher.getWidth() / 2f, refresher.getHeight() * 0.8f);
		assertTrue("the pull starts a refresh", refresher.isRefreshing());
		// The layout tells its listener at the end of the spinner's move, an animation this host
		// does not finish: its listener is told as the layout would.
		((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(refresher, "mListener")).onRefresh();
		AppStart.settle(activity, 3000);
		assertEquals("[uri=home]", queries("/v2/page", "").toString());
		assertTrue(AppStart.screenTexts(activity).toString(), AppStart.screenTexts(activity).contains("Food Battle: The Final Round"));
	}

	static View page(Activity activity, int channel) {
		return activity.findViewById(R.id.pager).findViewWithTag(channel);
	}

	/** The queries the stand-in got on a path, starting with a text, without the site parameters. */
	static List<String> queries(String path, String start) {
		List<String> l = new ArrayList<String>();
		for (Map<String, String> r : StandInServers.recorded("request")) {
			String query = r.get("query").replaceAll("(siteName|appName|siteId|version)=[^&]*&?", "").replaceAll("&$", "");
			if (r.get("path").equals(path) && query.startsWith(start)) {
				l.add(query);
			}
		}
		return l;
	}

	/** A finger drags across the pager from right to left: the next channel. */
	static void swipe(Activity activity) {
		View pager = activity.findViewById(R.id.pager);
		drag(pager, pager.getWidth() * 0.9f, pager.getHeight() / 2f, pager.getWidth() * 0.1f, pager.getHeight() / 2f);
		AppStart.settle(activity, 3000);
	}

	private static void drag(View view, float x0, float y0, float x1, float y1) {
		long down = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x0, y0, 0));
		for (int i = 1; i <= 10; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
			view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE,
					x0 + (x1 - x0) * i / 10, y0 + (y1 - y0) * i / 10, 0));
		}
		view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x1, y1, 0));
	}
}
