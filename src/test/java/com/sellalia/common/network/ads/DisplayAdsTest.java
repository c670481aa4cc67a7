package com.sellalia.common.network.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.SharedPreferences;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;

import com.amazon.device.ads.AdLayout;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.sellalia.common.catalog.ChannelPager;
import com.sellalia.common.catalog.contentdetails.VideoDetailFragment;
import com.sellalia.common.util.Preferences;
import com.sellalia.smosh.AppStart;
import com.smosh.standin.StandInServers;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;

/** Ad rules from their endpoint, channel-swipe interstitials, the once-a-day channel interstitial and the detail banner. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DisplayAdsTest {

	private static ChannelPager pager(View view) {
		if (view instanceof ChannelPager) {
			return (ChannelPager) view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				ChannelPager found = pager(((ViewGroup) view).getChildAt(i));
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	private static int swipe(Activity activity, ChannelPager pager) {
		pager.setCurrentItem(pager.getCurrentItem() + 1);
		AppStart.settle(activity, 1500);
		return Preferences.getPrefs(activity).getInt("DfpPages", 0);
	}

	@Test
	public void rulesAreFetchedAndEveryThirdChannelSwipeAsksForAnInterstitial() {
		Activity activity = AppStart.launch(null);
		boolean fetched = false;
		for (Map<String, String> r : StandInServers.recorded("request")) {
			fetched |= "/v2/adrules".equals(r.get("path"));
		}
		assertEquals(true, fetched);
		SharedPreferences prefs = Preferences.getPrefs(activity);
		// The stand-in's gallery interval (12) replaced the default (20); the pager interval stays 3.
		assertEquals(12, prefs.getInt("DfpGalleryInterval", -1));
		assertEquals(3, AdRulesFetcher.getPagerInterval(activity));

		ChannelPager pager = pager(activity.getWindow().getDecorView());
		// The pager's first change (from its setup) is not counted.
		assertEquals(0, swipe(activity, pager));
		assertEquals(1, swipe(activity, pager));
		assertEquals(2, swipe(activity, pager));
		// The third page is due: the interstitial is asked for, gets no fill, and the count starts over.
		assertEquals(0, swipe(activity, pager));
		assertEquals(1, swipe(activity, pager));
	}

	@Test
	public void afterTodaysChannelInterstitialSwipesAreNotCounted() {
		Activity activity = AppStart.launch(null);
		Preferences.getPrefs(activity).edit().putBoolean("showedChannelInterstitialToday", true).commit();
		ChannelPager pager = pager(activity.getWindow().getDecorView());
		assertEquals(0, swipe(activity, pager));
		assertEquals(0, swipe(activity, pager));
		assertFalse(pager.getCurrentItem() == 0);
	}

	/** The video detail's banner frame, once the fragment has attached it. */
	private static AdFrame detailBanner(Activity activity) {
		for (Fragment f : ((FragmentActivity) activity).getSupportFragmentManager().getFragments()) {
			if (f instanceof VideoDetailFragment) {
				return ReflectionHelpers.getField(((VideoDetailFragment) f).adController, "adFrame");
			}
		}
		return null;
	}

	@Test
	public void videoDetailAsksForItsBannerAndKeepsTheFrameEmptyOnNoFill() {
		Activity activity = AppStart.launch("smosh://video/101");
		AdFrame frame = detailBanner(activity);
		assertNotNull(frame);
		// The DFP request went out for the banner zone and got no fill: no ad view is swapped in.
		PublisherAdView asked = ReflectionHelpers.getField(frame, "oldAd");
		assertEquals(activity.getString(com.smosh.android.R.string.dfp_zone_banner), ReflectionHelpers.getField(asked, "adUnitId"));
		assertEquals(0, frame.getChildCount());
	}

	@Test
	public void onAnAmazonDeviceANoFillBannerFallsBackToAmazon() {
		ShadowBuild.setManufacturer("Amazon");
		Activity activity = AppStart.launch("smosh://video/101");
		AdFrame frame = detailBanner(activity);
		assertTrue(frame.getChildCount() > 0 && frame.getChildAt(0) instanceof AdLayout);
	}
}
