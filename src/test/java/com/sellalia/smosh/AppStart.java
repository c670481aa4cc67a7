package com.sellalia.smosh;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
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

import com.sellalia.smosh.activity.MainActivity;
import com.smosh.standin.StandInServers;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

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

	/** Starts the launcher with the given deep link (or none) and lets the splash finish. */
	public static Activity launch(String link) {
		StandInServers.start();
		// The device's media decoder: every stream the app opens plays for 20 seconds.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(20000, 300));
		Intent intent = link == null || link.isEmpty() ? new Intent(Intent.ACTION_MAIN)
				: new Intent(Intent.ACTION_VIEW, Uri.parse(link));
		Activity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
		settle(activity, 8000);
		return activity;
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

	/** The texts a person sees, in view order. */
	public static List<String> screenTexts(Activity activity) {
		List<String> texts = new ArrayList<String>();
		collect(activity.getWindow().getDecorView(), texts);
		return texts;
	}

	private static void collect(View view, List<String> texts) {
		if (!view.isShown()) {
			return;
		}
		if (view instanceof TextView) {
			CharSequence text = ((TextView) view).getText();
			if (text != null && text.toString().trim().length() > 0) {
				texts.add(text.toString().trim());
			}
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				collect(group.getChildAt(i), texts);
			}
		}
	}

	/** Taps a view found by id name or by its text; "back" presses back. */
	public static void tap(Activity activity, String target) {
		if ("back".equals(target)) {
			activity.onBackPressed();
		} else {
			View view = find(activity, target);
			if (view == null) {
				throw new IllegalArgumentException("Nothing on screen to tap: " + target);
			}
			click(view);
		}
		settle(activity, 3000);
	}

	private static View find(Activity activity, String target) {
		int id = activity.getResources().getIdentifier(target, "id", activity.getPackageName());
		View root = activity.getWindow().getDecorView();
		View view = id != 0 ? root.findViewById(id) : null;
		return view != null ? view : findText(root, target);
	}

	private static View findText(View view, String text) {
		if (!view.isShown()) {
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
