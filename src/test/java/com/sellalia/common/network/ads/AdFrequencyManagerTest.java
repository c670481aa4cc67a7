/*
 * Checks AdFrequencyManager's page, gallery and pre-roll counters against intervals written to
 * preferences before each test. Each counter is moved by increment, record or skip calls, and then
 * asked whether an ad is due. The tests therefore follow one order: move a counter, then query it.
 */
package com.sellalia.common.network.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.sellalia.common.util.Preferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The display ads' interval rules, read from the saved ad rules (pager 3, gallery 20, pre-roll 5). */
@RunWith(RobolectricTestRunner.class)
public class AdFrequencyManagerTest {
	private Context context;

	@Before
	public void savedRules() {
		context = RuntimeEnvironment.getApplication();
		// commit writes synchronously, so the manager reads these values on its first call.
		Preferences.getPrefs(context).edit().putInt("DfpPagerInterval", 3).putInt("DfpGalleryInterval", 20)
				.putInt("DfpPrerollInterval", 5).commit();
	}

	@Test
	public void pagerAdIsDueFromTheIntervalOnAndASkipTakesOneCheck() {
		assertEquals(1, AdFrequencyManager.incrementPageCount(context));
		assertEquals(2, AdFrequencyManager.incrementPageCount(context));
		// With interval 3, page 2 is not due and page 3 is.
		assertFalse(AdFrequencyManager.isPageAdDue(2, context));
		assertTrue(AdFrequencyManager.isPageAdDue(3, context));
		// The skip takes one check: page 3 is then refused, and page 4 passes.
		AdFrequencyManager.skipNextPage();
		assertFalse(AdFrequencyManager.isPageAdDue(3, context));
		assertTrue(AdFrequencyManager.isPageAdDue(4, context));
		// After the reset the count starts again at 1.
		AdFrequencyManager.resetPageCount(context);
		assertEquals(1, AdFrequencyManager.incrementPageCount(context));
	}

	@Test
	public void galleryAdUsesTheFullIntervalAndEmbeddedAdsHalfOfIt() {
		assertEquals(20, AdFrequencyManager.getGalleryPagesUntilAd(context));
		for (int i = 0; i < 5; i++) {
			AdFrequencyManager.incrementGalleryCount(context);
		}
		// 20 minus the 5 counted pages gives 15.
		assertEquals(15, AdFrequencyManager.getGalleryPagesUntilAd(context));
		assertFalse(AdFrequencyManager.isGalleryAdDue(10, context));
		// At 10 pages, half of 20, the interstitial is due with the true flag, while the gallery
		// ad is not.
		assertTrue(AdFrequencyManager.isInterstitialDue(10, context, true));
		assertTrue(AdFrequencyManager.isGalleryAdDue(20, context));
		// A pending skip holds back the next full-interval check only.
		AdFrequencyManager.skipNextGallery();
		// While a skip is pending, the pages left read 1.
		assertEquals(1, AdFrequencyManager.getGalleryPagesUntilAd(context));
		assertFalse(AdFrequencyManager.isGalleryAdDue(25, context));
		assertTrue(AdFrequencyManager.isGalleryAdDue(25, context));
	}

	@Test
	public void preRollIsDueAtTheIntervalWithNothingPending() {
		// Each of the first five videos finds the pre-roll not due. After the fifth is recorded,
		// interval 5 is reached.
		AdFrequencyManager.resetPrerollCount(context);
		for (int i = 0; i < 5; i++) {
			assertFalse(AdFrequencyManager.isPrerollDue(context));
			AdFrequencyManager.recordPrerollVideo(context);
		}
		assertTrue(AdFrequencyManager.isPrerollDue(context));
		AdFrequencyManager.requestPreroll();
		// A requested pre-roll holds the next check, and one more recorded video makes it due
		// again.
		assertFalse(AdFrequencyManager.isPrerollDue(context));
		AdFrequencyManager.recordPrerollVideo(context);
		assertTrue(AdFrequencyManager.isPrerollDue(context));
	}
}
