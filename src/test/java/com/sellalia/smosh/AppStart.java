package com.sellalia.smosh;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AdapterView;
import android.widget.TextView;

import com.android.vending.billing.IInAppBillingService;
import com.sellalia.common.util.AppUtils;
import com.sellalia.smosh.activity.MainActivity;
import com.slidingmenu.lib.SlidingMenu;
import com.smosh.standin.StandInServers;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The host's part of starting the app, as Android would: Robolectric builds the manifest's
 * Application, then the launcher activity through its lifecycle, with the stand-in servers running.
 * It lets the timers run, prints the visible texts of the screen and writes a PNG of it. No app
 * logic here. Run (see README):
 * mvn -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false [-Dapp.link=smosh://video/1]
 * [-Dapp.taps=id_or_text,back,...] [-Dapp.png=target/screen.png]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {

	/** The last launch's activity controller, for a test that pauses or destroys it as Android would. */
	public static ActivityController<MainActivity> launched;

	/** Starts the launcher with the given deep link (or none) and lets the splash finish. */
	public static Activity launch(String link) {
		StandInServers.start();
		installPlayStoreBilling();
		// A phone of today: Robolectric's default memory class (16 MB) would make the app take its
		// low-memory paths (pages of channels not shown are emptied and not filled; a page made
		// after the pager has a current item stays empty). The app reads the large-heap class
		// (getLargeMemoryClass, from dalvik.vm.heapsize) once a process, in Application.onCreate
		// already, so its read is taken again.
		ShadowSystemProperties.override("dalvik.vm.heapsize", "192m");
		ReflectionHelpers.setStaticField(AppUtils.class, "memoryClassMb", 0);
		// The device's media decoder: every stream the app opens plays for 20 seconds.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(20000, 300));
		Intent intent = link == null || link.isEmpty() ? new Intent(Intent.ACTION_MAIN)
				: new Intent(Intent.ACTION_VIEW, Uri.parse(link));
		launched = Robolectric.buildActivity(MainActivity.class, intent).setup();
		Activity activity = launched.get();
		settle(activity, 8000);
		return activity;
	}

	/**
	 * The phone's Play Store: its billing service resolves for the app's bind intent and binds to
	 * the billing stand-in (which answers unpaid).
	 */
	private static void installPlayStoreBilling() {
		Context app = RuntimeEnvironment.getApplication();
		ComponentName billing = new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService");
		String bind = "com.android.vending.billing.InAppBillingService.BIND";
		shadowOf(app.getPackageManager()).addServiceIfNotPresent(billing);
		shadowOf(app.getPackageManager()).addIntentFilterForService(billing, new IntentFilter(bind));
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
				new Intent(bind).setPackage("com.android.vending"), billing, new IInAppBillingService.Stub() {
				});
	}

	/**
	 * Runs the main looper's clock forward, giving background work real time to answer, and draws
	 * the window's frames as a screen does.
	 */
	public static void settle(Activity activity, long millis) {
		for (long t = 0; t < millis; t += 100) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			surfaces(activity.getWindow().getDecorView());
			if (t % 500 == 0) {
				drawFrame(activity);
			}
			try {
				Thread.sleep(15);
			} catch (InterruptedException e) {
				return;
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The texts a person sees, in view order: shown and inside the window (not a pager's neighbour page). */
	public static List<String> screenTexts(Activity activity) {
		List<String> texts = new ArrayList<String>();
		collect(activity.getWindow().getDecorView(), texts, true, false);
		return texts;
	}

	/** The action bar's texts, and the descriptions of its buttons in brackets. */
	public static List<String> actionBarTexts(Activity activity) {
		List<String> texts = new ArrayList<String>();
		View bar = activity.getWindow().getDecorView().findViewById(
				activity.getResources().getIdentifier("action_bar", "id", activity.getPackageName()));
		if (bar != null && bar.isShown()) {
			collect(bar, texts, true, true);
		}
		return texts;
	}

	/** The side drawer's texts, whether it is open or closed. */
	public static List<String> drawerTexts(Activity activity) {
		List<String> texts = new ArrayList<String>();
		SlidingMenu menu = slidingMenu(activity.getWindow().getDecorView());
		if (menu != null && menu.getChildCount() > 0) {
			// The drawer's frame is invisible while it is closed; its views are read all the same.
			ViewGroup behind = (ViewGroup) menu.getChildAt(0);
			for (int i = 0; i < behind.getChildCount(); i++) {
				collect(behind.getChildAt(i), texts, false, false);
			}
		}
		return texts;
	}

	private static SlidingMenu slidingMenu(View view) {
		if (view instanceof SlidingMenu) {
			return (SlidingMenu) view;
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				SlidingMenu found = slidingMenu(group.getChildAt(i));
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	private static void collect(View view, List<String> texts, boolean onScreen, boolean descriptions) {
		if (onScreen ? !view.isShown() || !view.getGlobalVisibleRect(new Rect()) : view.getVisibility() != View.VISIBLE) {
			return;
		}
		CharSequence text = view instanceof TextView ? ((TextView) view).getText() : null;
		if (text != null && text.toString().trim().length() > 0) {
			texts.add(text.toString().trim());
		} else if (descriptions && !(view instanceof ViewGroup) && view.getContentDescription() != null
				&& view.getContentDescription().length() > 0) {
			texts.add("[" + view.getContentDescription() + "]");
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				collect(group.getChildAt(i), texts, onScreen, descriptions);
			}
		}
	}

	/** Taps a view found by id name or by its text; "back" presses back. */
	public static void tap(Activity activity, String target) {
		if ("back".equals(target)) {
			activity.onBackPressed();
		} else {
			View view = find(activity, target);
			// As a person would, it waits a while for what it is to tap to appear. The servers
			// answer in real time, so each round also gives them a quarter of a second.
			for (int i = 0; i < 20 && view == null; i++) {
				settle(activity, 500);
				view = find(activity, target);
				try {
					Thread.sleep(view == null ? 250 : 0);
				} catch (InterruptedException e) {
					break;
				}
			}
			if (view == null) {
				throw new IllegalArgumentException("Nothing on screen to tap: " + target + " in " + screenTexts(activity));
			}
			click(view);
		}
		settle(activity, 3000);
	}

	/** A view on screen (as screenTexts: shown and inside the window) by id name (the app's, else Android's: "home"), else by its text. */
	private static View find(Activity activity, String target) {
		View root = activity.getWindow().getDecorView();
		for (String pkg : new String[] {activity.getPackageName(), "android"}) {
			int id = activity.getResources().getIdentifier(target, "id", pkg);
			View view = id != 0 ? findId(root, id) : null;
			if (view != null) {
				return view;
			}
		}
		return findText(root, target);
	}

	private static View findId(View view, int id) {
		if (!view.isShown() || !view.getGlobalVisibleRect(new Rect())) {
			return null;
		}
		if (view.getId() == id) {
			return view;
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				View found = findId(group.getChildAt(i), id);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	private static View findText(View view, String text) {
		if (!view.isShown() || !view.getGlobalVisibleRect(new Rect())) {
			return null;
		}
		if (view instanceof TextView && text.equals(String.valueOf(((TextView) view).getText()).trim())) {
			return view;
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				View found = findText(group.getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	private static void click(View view) {
		// A list row is tapped through its list, as a finger would.
		for (View child = view; child != null; ) {
			ViewParent parent = child.getParent();
			if (parent instanceof AdapterView) {
				AdapterView<?> list = (AdapterView<?>) parent;
				int position = list.getPositionForView(child);
				if (!view.isClickable() && position != AdapterView.INVALID_POSITION) {
					list.performItemClick(child, position, list.getItemIdAtPosition(position));
					return;
				}
			}
			if (child.isClickable()) {
				child.performClick();
				return;
			}
			child = parent instanceof View ? (View) parent : null;
		}
		view.performClick();
	}

	/** SurfaceViews whose surface the host has created (as a device's compositor does). */
	private static final java.util.Set<View> SURFACES = java.util.Collections.newSetFromMap(new java.util.WeakHashMap<View, Boolean>());

	/** A SurfaceView has a surface while it is shown: created, sized, and destroyed when hidden. */
	private static void surfaces(View view) {
		if (view instanceof SurfaceView) {
			SurfaceHolder holder = ((SurfaceView) view).getHolder();
			boolean shown = view.isShown() && view.isAttachedToWindow();
			if (shown != SURFACES.contains(view)) {
				for (SurfaceHolder.Callback callback : new ArrayList<SurfaceHolder.Callback>(shadowOf((SurfaceView) view).getFakeSurfaceHolder().getCallbacks())) {
					if (shown) {
						callback.surfaceCreated(holder);
						callback.surfaceChanged(holder, PixelFormat.RGBA_8888, view.getWidth(), view.getHeight());
					} else {
						callback.surfaceDestroyed(holder);
					}
				}
				if (shown) {
					SURFACES.add(view);
				} else {
					SURFACES.remove(view);
				}
			}
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				surfaces(((ViewGroup) view).getChildAt(i));
			}
		}
	}

	private static Bitmap drawFrame(Activity activity) {
		View root = activity.getWindow().getDecorView();
		surfaces(root);
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()),
				Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		return bitmap;
	}

	/** Writes what the screen shows as a PNG. */
	public static void savePng(Activity activity, File file) throws Exception {
		Bitmap bitmap = drawFrame(activity);
		FileOutputStream out = new FileOutputStream(file);
		try {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		} finally {
			out.close();
		}
	}

	private static void print(String heading, Activity activity) {
		System.out.println("== " + heading);
		for (String text : screenTexts(activity)) {
			System.out.println(text);
		}
		System.out.println("-- action bar: " + actionBarTexts(activity));
		SlidingMenu menu = slidingMenu(activity.getWindow().getDecorView());
		System.out.println("-- side drawer (" + (menu != null && menu.isMenuShowing() ? "open" : "closed") + "): "
				+ drawerTexts(activity));
	}

	@Test
	public void start() throws Exception {
		Activity activity = launch(System.getProperty("app.link"));
		print("started" + (System.getProperty("app.link") != null ? " with " + System.getProperty("app.link") : ""), activity);
		String taps = System.getProperty("app.taps", "");
		for (String target : taps.split(",")) {
			if (target.trim().length() > 0) {
				tap(activity, target.trim());
				print("after tapping " + target.trim(), activity);
			}
		}
		File png = new File(System.getProperty("app.png", "target/screen.png"));
		savePng(activity, png);
		System.out.println("== screen saved to " + png.getAbsolutePath());
	}
}
