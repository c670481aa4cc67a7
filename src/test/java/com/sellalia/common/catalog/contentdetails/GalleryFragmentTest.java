/*
 * Drives GalleryFragment through deep links, openGallery and direct calls, and reads its adapter,
 * pager, header texts, saved preferences and recorded requests. Each test launches the app and
 * takes the top fragment of the content view worker as the gallery. It then pages with goToPage
 * and settles the looper so loads and page changes finish before the checks. Page positions are
 * zero-based while the header index shows position plus one, so goToPage(3) reads "4 of 6". The
 * saving test grants the storage permission through Robolectric shadows and checks the MediaStore
 * insert.
 */
package com.sellalia.common.catalog.contentdetails;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.sellalia.common.catalog.activity.MainActivity;
import com.sellalia.common.catalog.content.CatalogContent;
import com.sellalia.common.network.content.Content;
import com.sellalia.common.util.AppUtils;
import com.sellalia.common.util.Preferences;
import com.sellalia.smosh.AppStart;
import com.smosh.android.R;
import com.smosh.standin.StandInServers;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Galleries from deep links and lists, their pages, end page, next gallery; saving an image. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class GalleryFragmentTest {

	/**
	 * Casts whatever fragment is on top, so a test that reaches this with another fragment on top
	 * fails with a ClassCastException.
	 */
	private static GalleryFragment top(Activity activity) {
		return (GalleryFragment) ((MainActivity) activity).getContentViewWorker().getTopFragment();
	}

	/**
	 * Reads a TextView of the top gallery's view by id, as a String so that an empty text compares
	 * equal to "".
	 */
	private static String text(Activity activity, int id) {
		return String.valueOf(((TextView) top(activity).getView().findViewById(id)).getText());
	}

	/**
	 * Matches the exact request path only and ignores the query, so any fetch of that file counts.
	 */
	private static boolean requested(String path) {
		for (Map<String, String> r : StandInServers.recorded("request")) {
			if (r.get("path").equals(path)) {
				return true;
			}
		}
		return false;
	}

	/** Two fingers spread apart on the view, as a person zooms in. */
	private static void pinch(View view) {
		// Each step row is {offset of pointer 0 left of centre, offset of pointer 1 right of
		// centre, or -1 when only one finger is down}; both fingers stay on the centre line.
		float cx = view.getWidth() / 2f, cy = view.getHeight() / 2f;
		float[][] steps = {{30, -1}, {30, 30}, {120, 120}, {120, 120}, {120, -1}};
		// The sequence is: first finger down at -30, second down at +30 (pointer index 1 shifted
		// into the action), both spread to ±120, second up, first up. The fingers go from 60 px
		// apart to 240 px, four times wider.
		int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
				MotionEvent.ACTION_MOVE, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
				MotionEvent.ACTION_UP};
		long t = SystemClock.uptimeMillis();
		for (int i = 0; i < actions.length; i++) {
			int n = steps[i][1] < 0 ? 1 : 2;
			MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
			MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
			for (int p = 0; p < n; p++) {
				props[p] = new MotionEvent.PointerProperties();
				props[p].id = p;
				props[p].toolType = MotionEvent.TOOL_TYPE_FINGER;
				coords[p] = new MotionEvent.PointerCoords();
				coords[p].x = cx + (p == 0 ? -steps[i][0] : steps[i][1]);
				coords[p].y = cy;
			}
			// Each event comes 50 ms after the last and shares the first down time t; it is
			// recycled after dispatch because obtain takes it from a pool.
			MotionEvent e = MotionEvent.obtain(t, t + i * 50, actions[i], n, props, coords, 0, 0, 1f, 1f, 0, 0, 0, 0);
			view.dispatchTouchEvent(e);
			e.recycle();
		}
	}

	@Test
	public void galleryDeepLinkSwipesThroughImagesAndZooms() {
		Activity activity = AppStart.launch("smosh://gallery/301");
		GalleryFragment gallery = top(activity);
		// 7 images, the adult one left out (allowAdult false): 6 pages of images
		assertEquals(6, gallery.adapter.getContentCount());
		assertEquals("Round one", text(activity, R.id.header_text));
		assertEquals("1 of 6", text(activity, R.id.header_index));

		// a pinch zooms the first image; a tap then only resets the zoom, without going fullscreen
		pinch(gallery.adapter.getViewAt(0).findViewById(R.id.image));
		// Half a second lets the zoom settle before the pager's child-drag flag is read.
		AppStart.settle(activity, 500);
		assertTrue(gallery.pager.isChildDragEnabled());
		gallery.adapter.getViewAt(0).performClick();
		assertFalse(gallery.pager.isChildDragEnabled());
		assertEquals(View.VISIBLE, gallery.getView().findViewById(R.id.header).getVisibility());

		gallery.goToPage(3);
		AppStart.settle(activity, 1500);
		assertEquals("4 of 6", text(activity, R.id.header_index));
		// the GIF page shows its image, not the network error
		View page = gallery.adapter.getViewAt(3);
		assertEquals(View.VISIBLE, page.findViewById(R.id.image).getVisibility());
		assertTrue(requested("/pub/gallery/404.gif"));

		// a tap on the image goes fullscreen: the header goes; another tap brings it back
		gallery.onPageClick(3);
		assertEquals(View.GONE, gallery.getView().findViewById(R.id.header).getVisibility());
		gallery.onPageClick(3);
		assertEquals(View.VISIBLE, gallery.getView().findViewById(R.id.header).getVisibility());
	}

	@Test
	public void imageLinkShowsTheImageAsAOneImageGallery() {
		Activity activity = AppStart.launch("smosh://image/402");
		GalleryFragment gallery = top(activity);
		// A single-image link still builds a gallery adapter, which holds just that image's data
		// at index 0.
		assertEquals(1, gallery.adapter.getContentCount());
		assertEquals("The sauce", ((CatalogContent) gallery.adapter.getImageData(0)).title);
		assertEquals(View.VISIBLE, gallery.adapter.getViewAt(0).findViewById(R.id.image).getVisibility());
		assertTrue(requested("/pub/gallery/402.jpg"));
		// one image: no index
		assertEquals("", text(activity, R.id.header_index));
	}

	@Test
	@Config(qualifiers = "w540dp-h960dp-xhdpi")
	public void smallHeapPhoneShowsAnImageTooWideForOneScaledRead() {
		// The app is launched without a link first, so the heap settings below can be changed
		// before the image link arrives through newIntent.
		Activity activity = AppStart.launch(null);
		// a phone with a small heap (memory class under 20): the gallery reads images scaled to the pager (about 1080 px wide)
		ShadowSystemProperties.override("dalvik.vm.heapsize", "16m");
		ReflectionHelpers.setStaticField(AppUtils.class, "memoryClassMb", 0);
		// newIntent followed by pause and resume delivers the image link to the already running
		// activity.
		AppStart.launched.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("smosh://image/412"))).pause().resume();
		AppStart.settle(activity, 3000);
		// the 4100 px wide image read at a sample of 2 is 2050 wide, over the 2048 limit: it is read once more at 4
		ImageView image = (ImageView) top(activity).adapter.getViewAt(0).findViewById(R.id.image);
		assertNotNull("no image shown", image.getDrawable());
		// 4100 px read at a sample of 4 gives 4100 / 4 = 1025 px, the width asserted.
		assertEquals(1025, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
		// Counts every recorded request for the image's file, repeats included.
		int fetched = 0;
		for (Map<String, String> r : StandInServers.recorded("request")) {
			if (r.get("path").equals("/pub/gallery/412.jpg")) {
				fetched++;
			}
		}
		// its size, then at a sample of 2, then at 4
		assertEquals(3, fetched);
	}

	@Test
	public void embeddedInterstitialIsAskedForAfterHalfTheIntervalAndTheGalleryGoesOnWithoutIt() {
		Activity activity = AppStart.launch("smosh://gallery/301");
		GalleryFragment gallery = top(activity);
		SharedPreferences prefs = Preferences.getPrefs(activity);
		// the stand-in's gallery interval is 12: an embedded ad is due on the 6th image seen
		for (int page = 1; page <= 4; page++) {
			gallery.goToPage(page);
			AppStart.settle(activity, 300);
		}
		// The first image, page 0, counts when the gallery opens, so pages 0 to 4 make five images
		// seen.
		assertEquals(5, prefs.getInt("DfpGalleryPages", -1));
		// going back and forth again counts nothing
		gallery.goToPage(3);
		AppStart.settle(activity, 300);
		gallery.goToPage(4);
		AppStart.settle(activity, 300);
		assertEquals(5, prefs.getInt("DfpGalleryPages", -1));

		gallery.goToPage(5);
		// The longer settle gives the embedded ad request time to come back before the pages are
		// read.
		AppStart.settle(activity, 1500);
		// the ad came back unfilled: no ad page, the count starts again, the image shows
		assertEquals(0, prefs.getInt("DfpGalleryPages", -1));
		assertEquals(0, gallery.adapter.getAdCount());
		assertEquals("6 of 6", text(activity, R.id.header_index));
	}

	@Test
	public void turningThePhoneMakesTheImageFullscreen() {
		Activity activity = AppStart.launch("smosh://gallery/302");
		GalleryFragment gallery = top(activity);
		// The qualifiers change the configuration and configurationChange applies it to the
		// running activity. The gallery reference taken before is checked after, so the same
		// fragment must survive the turn.
		RuntimeEnvironment.setQualifiers("+land");
		AppStart.launched.configurationChange();
		AppStart.settle(activity, 500);
		assertEquals(View.GONE, gallery.getView().findViewById(R.id.header).getVisibility());
		RuntimeEnvironment.setQualifiers("+port");
		AppStart.launched.configurationChange();
		AppStart.settle(activity, 500);
		assertEquals(View.VISIBLE, gallery.getView().findViewById(R.id.header).getVisibility());
	}

	@Test
	public void endPagePreviewsNextGalleryAndOpensIt() {
		Activity activity = AppStart.launch(null);
		ArrayList<CatalogContent> galleries = new ArrayList<CatalogContent>();
		for (int id : new int[] {302, 301}) {
			CatalogContent c = new CatalogContent();
			c.id = id;
			c.type = Content.ContentType2.GALLERY;
			c.title = id == 301 ? "Food Battle in Pictures" : "Set Photos: Haunted Apartment";
			galleries.add(c);
		}
		// as a related-galleries tap does
		((MainActivity) activity).openGallery(galleries.get(0), null, null, galleries, 0, null, 0, false, false);
		// Gallery 302 is position 0 of the two-item list, so the end page offers 301 as the next
		// gallery.
		AppStart.settle(activity, 3000);
		GalleryFragment gallery = top(activity);
		assertEquals(4, gallery.adapter.getContentCount());
		// the end page follows the images
		assertEquals(5, gallery.adapter.getCount());

		// Position 4 is the end page, since the four images fill positions 0 to 3.
		gallery.goToPage(4);
		AppStart.settle(activity, 1500);
		View end = gallery.adapter.getViewAt(4);
		assertEquals("Food Battle in Pictures", String.valueOf(((TextView) end.findViewById(R.id.next_title)).getText()));

		// the replay item starts the gallery again
		end.findViewById(R.id.next_replay_item).performClick();
		AppStart.settle(activity, 1500);
		assertEquals("1 of 4", text(activity, R.id.header_index));
		// After the replay, the test goes back to the end page and fetches its view again before
		// the next tap.
		gallery.goToPage(4);
		AppStart.settle(activity, 1500);
		end = gallery.adapter.getViewAt(4);

		end.findViewById(R.id.next_content_frame).performClick();
		AppStart.settle(activity, 3000);
		// Opening the next gallery replaces the top fragment, so top is asked for again; it shows
		// 301's six images from the start.
		assertEquals(301, top(activity).getContentId());
		assertEquals("1 of 6", text(activity, R.id.header_index));
	}

	@Test
	public void missingGalleryShowsNetworkError() {
		Activity activity = AppStart.launch("smosh://gallery/999");
		GalleryFragment gallery = top(activity);
		// For gallery 999 the pager is hidden and the error view's Retry text is on screen.
		assertEquals(View.GONE, gallery.pager.getVisibility());
		assertTrue(AppStart.screenTexts(activity).contains("Retry"));
	}

	@Test
	public void downloadAsksForStorageThenSavesImageToPictures() throws Exception {
		// External storage is reported mounted before the launch.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Activity activity = AppStart.launch("smosh://gallery/302");
		// Page 1 of gallery 302 is the image saved below, fetched as 409.jpg and titled "The
		// ghost".
		top(activity).goToPage(1);
		AppStart.settle(activity, 1500);

		((MainActivity) activity).downloadImage();
		AppStart.settle(activity, 500);
		// the support fragment adds its own index above the low 16 bits of the request code
		assertEquals(201, shadowOf(activity).getLastRequestedPermission().requestCode & 0xffff);

		// The permission is granted on the application shadow, and the result is handed to the
		// fragment directly with the same code 201 because no system dialog answers in the test.
		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		top(activity).onRequestPermissionsResult(201, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
				new int[] {PackageManager.PERMISSION_GRANTED});
		List<ShadowContentResolver.InsertStatement> inserts = null;
		// Polls up to 50 times with 100 ms settles, about 5 s in all, until an insert is recorded
		// and the image file has been fetched.
		for (int i = 0; i < 50; i++) {
			AppStart.settle(activity, 100);
			inserts = shadowOf(activity.getContentResolver()).getInsertStatements();
			if (!inserts.isEmpty() && requested("/pub/gallery/409.jpg")) {
				break;
			}
		}
		// Only the last insert is checked, so earlier inserts by the app do not matter.
		ContentValues saved = inserts.get(inserts.size() - 1).getContentValues();
		assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, inserts.get(inserts.size() - 1).getUri());
		String path = saved.getAsString(MediaStore.MediaColumns.DATA);
		assertTrue(path, path.contains("/" + Environment.DIRECTORY_PICTURES + "/mediasite.example/"));
		assertEquals("The ghost", saved.getAsString(MediaStore.Images.Media.TITLE));
		assertEquals("image/jpeg", saved.getAsString(MediaStore.Images.Media.MIME_TYPE));
		assertTrue(requested("/pub/gallery/409.jpg"));
	}
}
