/*
 * Sends the Play Store install-referrer broadcast to the app's own package, then reads what the
 * receiver stored under utmSource in the Prefs preferences; one referrer is URL-encoded with a
 * source, the other is plain without one.
 */
package com.sellalia.common.receiver;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The Play referrer broadcast, through the receiver the manifest declares. */
@RunWith(RobolectricTestRunner.class)
public class InstallReceiverTest {

	private static String referred(String referrer) {
		Context context = RuntimeEnvironment.getApplication();
		// setPackage limits delivery to receivers in the app's own package.
		context.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").setPackage(context.getPackageName())
				.putExtra("referrer", referrer));
		// The broadcast is delivered on the main looper, so the looper is run until idle before
		// the preference is read.
		shadowOf(Looper.getMainLooper()).idle();
		// Null means nothing was stored, which the second test expects.
		return context.getSharedPreferences("Prefs", Context.MODE_PRIVATE).getString("utmSource", null);
	}

	@Test
	public void storesTheEncodedReferrersSourceOnly() {
		// Only the ending is checked: the stored value ends with an underscore and the decoded
		// source, newsletter.
		assertTrue(referred("utm_medium%3Dcpc%26utm_source%3Dnewsletter").endsWith("_newsletter"));
	}

	@Test
	public void referrerWithoutSourceStoresNothing() {
		assertNull(referred("utm_medium=cpc"));
	}
}
