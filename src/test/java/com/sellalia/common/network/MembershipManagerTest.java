/*
 * Feeds MembershipManager.updateMembership a sequence of header values and checks the level and
 * the stored auth token after each call. The calls share the manager's state and the stored
 * preferences, so each check depends on the calls before it.
 */
package com.sellalia.common.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sellalia.common.BaseApplication;
import com.sellalia.common.util.Preferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The membership level and token follow the response headers. */
@RunWith(RobolectricTestRunner.class)
public class MembershipManagerTest {

	@Test
	public void levelFollowsTheSubscriptionHeaderAndAnEmptyTokenKeepsTheStoredOne() {
		// 7 yields REGISTER, which does not count as a subscriber.
		MembershipManager.updateMembership(7, "tok-1");
		assertEquals(MembershipManager.MembershipLevel.REGISTER, MembershipManager.getLevel());
		assertFalse(MembershipManager.isSubscriber());
		assertEquals("tok-1", Preferences.getUserAuthToken(BaseApplication.getAppContext()));

		// An empty token keeps "tok-1" stored while the level moves to SUBSCRIBER.
		MembershipManager.updateMembership(10, "");
		assertEquals(MembershipManager.MembershipLevel.SUBSCRIBER, MembershipManager.getLevel());
		assertTrue(MembershipManager.hasSession());
		assertEquals("tok-1", Preferences.getUserAuthToken(BaseApplication.getAppContext()));

		// -1 leaves the previous level unchanged, while the new token replaces the old one.
		MembershipManager.updateMembership(-1, "tok-2");
		assertEquals(MembershipManager.MembershipLevel.SUBSCRIBER, MembershipManager.getLevel());
		assertEquals("tok-2", Preferences.getUserAuthToken(BaseApplication.getAppContext()));

		// 4 drops the level to NONE with a null token.
		MembershipManager.updateMembership(4, null);
		assertEquals(MembershipManager.MembershipLevel.NONE, MembershipManager.getLevel());
	}
}
