/*
 * Exercises the subscription flow from a freshly reset process in each test. Billing must be bound
 * once launch settles, and purchase results fed to onActivityResult under request 1337 are counted
 * by the registration events they log. The premium item's alternate is served below the subscriber
 * level, and the offering screen opens once. Counts are compared before and after, so events
 * logged during launch do not affect them.
 */
package com.sellalia.common.catalog.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.android.vending.billing.IInAppBillingService;
import com.facebook.AppEventsLogger;
import com.sellalia.common.catalog.LoginDialogTest;
import com.sellalia.common.catalog.activity.MainActivity;
import com.sellalia.common.catalog.feed.AccountManager;
import com.sellalia.common.catalog.contentdetails.VideoDetailFragment;
import com.sellalia.common.network.content.Content;
import com.sellalia.smosh.AppStart;
import com.sellalia.smosh.FreshProcess;
import com.smosh.standin.StandInServers;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;


/** Billing after the splash, the purchase result, the premium gate and the offering screen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class SubscriptionJobsTest {

	/**
	 * A purchase whose developerPayload is itself a JSON string, escaped inside the outer JSON,
	 * holding the zuoraId and freeTrialDays fields. The test also sends a purchase without this
	 * payload, which must log nothing.
	 */
	private static final String PURCHASE = "{\"productId\":\"smosh_premium_monthly\",\"purchaseToken\":\"tok-1\","
			+ "\"purchaseState\":0,\"developerPayload\":\"{\\\"zuoraId\\\":\\\"z-9\\\",\\\"freeTrialDays\\\":7}\"}";

	@Before
	public void freshProcess() {
		FreshProcess.reset();
	}

	/**
	 * Counts every fb_mobile_complete_registration entry logged so far; the result is 0 when there
	 * are none.
	 */
	private static int completedRegistrations() {
		int n = 0;
		for (String e : AppEventsLogger.logged()) {
			n += "fb_mobile_complete_registration".equals(e) ? 1 : 0;
		}
		return n;
	}

	/**
	 * Only the extras passed are put in, so a null response or purchaseData leaves that key absent
	 * rather than empty. The result goes to onActivityResult as request 1337.
	 */
	private static void purchaseResult(Activity activity, int resultCode, Integer response, String purchaseData) {
		Intent data = new Intent();
		if (response != null) {
			data.putExtra("RESPONSE_CODE", response.intValue());
		}
		if (purchaseData != null) {
			data.putExtra("INAPP_PURCHASE_DATA", purchaseData);
		}
		shadowOf(activity).callOnActivityResult(1337, resultCode, data);
	}

	@Test
	public void billingBindsAfterTheSplashAndAPurchaseResultIsHandled() {
		Activity activity = AppStart.launch(null);
		SubscriptionManager billing = SubscriptionManager.getInstance();
		assertTrue(billing.connected);
		// The billing service answered for API version 5, and the bound service is the stub.
		assertEquals(5, billing.apiVersion);
		assertTrue(billing.service instanceof IInAppBillingService.Stub);

		// A purchase as Play hands it back to request 1337.
		int before = completedRegistrations();
		purchaseResult(activity, Activity.RESULT_OK, 0, PURCHASE);
		assertEquals(before + 1, completedRegistrations());

		// No purchase data, a purchase without its developer payload, a cancel: no registration.
		purchaseResult(activity, Activity.RESULT_OK, 0, null);
		purchaseResult(activity, Activity.RESULT_OK, 0, "{\"productId\":\"p\",\"purchaseToken\":\"t\"}");
		purchaseResult(activity, Activity.RESULT_CANCELED, 1, null);
		assertEquals(before + 1, completedRegistrations());
	}

	/**
	 * Opens the titled item's detail page, keeps its Content and goes back, so each call starts
	 * from the list again.
	 */
	private static Content openedContent(Activity activity, String title) {
		AppStart.tap(activity, title);
		VideoDetailFragment detail = (VideoDetailFragment) ((MainActivity) activity).getCurrentFragment();
		Content c = detail.getCurrentContent();
		AppStart.tap(activity, "back");
		return c;
	}

	@Test
	public void premiumItemIsTheAlternateBelowItsLevelAndTheItemForASubscriber() {
		Activity activity = AppStart.launch(null);
		Content guest = openedContent(activity, "Premium: Director's Cut");
		// A guest gets the alternate media, item 102.
		assertTrue(guest.alternateMediaUsed);
		assertEquals(102, guest.alternateId);

		LoginDialogTest.signIn(activity, LoginDialogTest.openLogin(activity), "alice", "wonderland1");
		// A signed-in user without a subscription still gets the alternate.
		assertTrue(openedContent(activity, "Premium: Director's Cut").alternateMediaUsed);

		AccountManager.logout(activity);
		AppStart.settle(activity, 1000);
		// The test's own subscription: no account of the stand-in's data is a subscriber.
		StandInServers.setSubscription("carol", "2030-01-01T00:00:00");
		LoginDialogTest.signIn(activity, LoginDialogTest.openLogin(activity), "carol", "christmas3");
		Content subscriber = openedContent(activity, "Premium: Director's Cut");
		assertFalse(subscriber.alternateMediaUsed);
		// The subscriber gets the premium item itself, id 107, not the alternate.
		assertEquals(107, subscriber.id);
	}

	/** The offering's entry as the poll and video views call it: one offering on top, back closes it. */
	@Test
	public void offeringOpensOnceOverTheScreen() {
		MainActivity activity = (MainActivity) AppStart.launch(null);
		// POLL puts an OfferingFragment on top. Asking for VIDEO after that must keep the same
		// instance, checked by identity, and back then leaves no current fragment.
		activity.showSection(ListenerHost.Section.POLL);
		AppStart.settle(activity, 1500);
		Object offering = activity.getCurrentFragment();
		assertTrue(offering instanceof OfferingFragment);
		activity.showSection(ListenerHost.Section.VIDEO);
		AppStart.settle(activity, 1500);
		assertTrue(offering == activity.getCurrentFragment());
		AppStart.tap(activity, "back");
		assertEquals(null, activity.getCurrentFragment());
	}
}
