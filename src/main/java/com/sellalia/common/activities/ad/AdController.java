/*
 * Attaches an AdFrame looked up by id in its owner's activity or fragment view, loads it, and
 * hears the outcome through onAdLoadResult. A successful load makes the holder visible and resumes
 * refresh. A failed banner load on an Amazon device puts an Amazon AdLayout into the holder
 * instead. The owner's lifecycle drives the calls: initAds refreshes ad rules, attachAdFrame runs
 * once a layout exists, and setAdEnabled, showAd and resumeAd gate visibility and refresh through
 * the shared adEnabled, attached and adFrame fields.
 */
package com.sellalia.common.activities.ad;

import android.app.Activity;
import android.content.res.Configuration;
import android.support.annotation.IdRes;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.amazon.device.ads.AdLayout;
import com.amazon.device.ads.AdRegistration;
import com.amazon.device.ads.AdSize;
import com.amazon.device.ads.AdTargetingOptions;
import com.sellalia.common.R;
import com.sellalia.common.network.ads.AdFrame;
import com.sellalia.common.network.ads.AdFrameCallback;
import com.sellalia.common.network.ads.AdRulesFetcher;
import com.sellalia.common.network.ads.AdViewFactory;
import com.sellalia.common.util.AppUtils;

/**
 * Attaches the {@link AdFrame} found in the owner's layout and falls back to an
 * Amazon banner when no ad could be loaded.
 * The owner is one of the following, implementing {@link AdHost}:
 * <ol>
 *     <li>{@link android.app.Activity}</li>
 *     <li>{@link android.support.v4.app.Fragment}</li>
 * </ol>
 *
 * @see AdActivity
 * @see AdFragment
 */
public final class AdController implements AdFrameCallback {
	/**
	 * Package-visible so AdFragment can set it on attach and clear it on detach; for a fragment
	 * owner it is null until then.
	 */
	Activity activity;
	private Fragment fragment;
	private int adContainerId;
	private AdViewFactory.AdType2 adType;
	private AdHost hostListener;
	/**
	 * Starts true only for a non-zero container id, and drops to false for good when the lookup
	 * finds no frame.
	 */
	boolean attached;
	/**
	 * Package-visible so AdFragment can drop it when its view is destroyed, which lets the next
	 * attach find the frame in the new view.
	 */
	AdFrame adFrame;
	/**
	 * Checked before acting on load results and before resuming refresh.
	 */
	private boolean adEnabled = true;

	/*package*/ <A extends Activity & AdHost>
	AdController(A activity, @IdRes int adContainerId, AdViewFactory.AdType2 adType) {
		this.activity = activity;
		this.hostListener = activity;
		this.adContainerId = adContainerId;
		// A null type defaults to BANNER, which is also the only type that gets the fallback
		// banner.
		this.adType = adType==null?AdViewFactory.AdType2.BANNER:adType;
		this.attached = adContainerId != 0;
	}

	/*package*/ <F extends Fragment & AdHost>
	AdController(F fragment, @IdRes int adContainerId, AdViewFactory.AdType2 adType) {
		this.fragment = fragment;
		this.hostListener = fragment;
		this.adContainerId = adContainerId;
		this.adType = adType==null?AdViewFactory.AdType2.BANNER:adType;
		this.attached = adContainerId != 0;
	}

	public final void initAds() {
		if (activity != null) {
			AdRulesFetcher.refreshRules(activity);
		}
	}

	public final void attachAdFrame() {
		// The lookup runs at most once per held frame: there is nothing to do when attaching was
		// given up or a frame is already held.
		if (!attached || adFrame != null) return;
		View root;
		// Inject ad
		if (fragment != null) {
			// A fragment whose view does not exist yet leaves adFrame null, and that also ends
			// further attempts.
			root = fragment.getView();
			if (root != null) adFrame = (AdFrame)root.findViewById(adContainerId);
		} else {
			adFrame = (AdFrame)activity.findViewById(adContainerId);
		}
		if (adFrame == null) {
			attached = false;
		} else {
			// This controller is the callback and adFrame the source, so onAdLoadResult can
			// ignore events from a frame it no longer holds.
			adFrame.load(activity, hostListener, adType, false, this, adFrame);
		}
	}

	public final void setAdEnabled(boolean adEnabled) {
		// The flag is stored even without a frame so that later load results respect it. Only
		// enabling reloads; pausing is left to the caller.
		this.adEnabled = adEnabled;
		AdFrame localAdFrame = adFrame;
		if (!attached || localAdFrame == null) return;
		if (adEnabled) {
			localAdFrame.loadAd();
		}
	}

	public final void showAd() {
		final AdFrame localAdFrame = adFrame;
		if (attached && localAdFrame != null) {
			if (activity != null) {
				// Visibility must change on the UI thread, so this needs the activity; without
				// one, only the refresh is resumed.
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						localAdFrame.getAdHolder().setVisibility(View.VISIBLE);
					}
				});
			}
			// adFrame is read again because it may have been cleared in the meantime.
			AdFrame currentAdFrame = adFrame;
			if (attached && currentAdFrame != null) {
				currentAdFrame.resumeRefresh();
			}
		}
		// Runs even when no frame is held, so ads count as enabled afterwards; when a frame is
		// held, this also calls loadAd on it.
		setAdEnabled(true);
	}

	/**
	 * Restarts the refresh of the held frame; nothing happens while ads are disabled (hidden).
	 */
	public final void resumeAd() {
		final AdFrame localAdFrame = adFrame;
		if (adEnabled && attached && localAdFrame != null) {
			localAdFrame.resumeRefresh();
		}
	}

	@Override
	public final void onAdLoadResult(boolean loaded, Object source) {
		// Results are dropped while ads are disabled (for example after hideAd) and for any frame
		// other than the one held now.
		if (!adEnabled || source != adFrame) return;
		if (loaded) {
			showAd();
		} else {
			// On failure, a fallback is shown only on Amazon devices for BANNER ads; otherwise the
			// holder is left as it is.
			if (AppUtils.isAmazonDevice() && adType == AdViewFactory.AdType2.BANNER) {
				AdRegistration.enableTesting(true);
				AdRegistration.enableLogging(true);
				AdRegistration.setAppKey(activity.getString(R.string.amazon_app_key));
				Configuration config = activity.getResources().getConfiguration();
				// Only a tablet with an extra-large screen gets 300x250. For example, a tablet
				// whose layout is large but not xlarge gets 320x50.
				AdSize adSize = AppUtils.getDeviceType(config) == AppUtils.DeviceType.TABLET
						&& (config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_XLARGE
						? AdSize.SIZE_300x250
						: AdSize.SIZE_320x50;
				AdLayout adView = new AdLayout(activity, adSize);
				// The fallback banner fills the frame's holder view, which is cast to a ViewGroup.
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT,
						LinearLayout.LayoutParams.MATCH_PARENT
				);
				((ViewGroup)adFrame.getAdHolder()).addView(adView, params);
				adView.loadAd(new AdTargetingOptions());
			}
		}
	}
}
