/*
 * Fragment base that wires an AdController into the fragment lifecycle. The controller gets the
 * activity on attach, fetches ad rules, and by default attaches the ad frame once the activity is
 * created and the view exists. Dropping the frame when the view is destroyed lets a recreated view
 * attach again, and hideAd disables, pauses and hides the ad.
 */
package com.sellalia.common.activities.ad;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.IdRes;
import android.view.View;

import com.sellalia.common.activities.lifecycle.LifecycleFragment;
import com.sellalia.common.network.ads.AdFrame;
import com.sellalia.common.network.ads.AdRulesFetcher;
import com.sellalia.common.network.ads.AdViewFactory;

/**
 * Version of {@link com.sellalia.common.activities.lifecycle.LifecycleFragment} with
 * built in wrapper around {@link AdController}.
 */
abstract public class AdFragment extends LifecycleFragment implements AdHost {
	private final boolean attachOnActivityCreated;
	public final AdController adController;

	/**
	 * Container id 0 means no frame is ever looked up, so a fragment built with this constructor
	 * shows no ad.
	 */
	public AdFragment() {
		this(0, null, true);
	}

	public AdFragment(@IdRes int adContainerId, AdViewFactory.AdType2 adType, boolean attachOnActivityCreated) {
		this.attachOnActivityCreated = attachOnActivityCreated;
		this.adController = new AdController(this, adContainerId, adType);
	}

	// Lifecycle


	@Override public void onAttach(Activity activity) {
		super.onAttach(activity);
		adController.activity = activity;
		AdRulesFetcher.refreshRules(activity);
	}

	@Override public void onDetach() {
		adController.activity = null;
		super.onDetach();
	}

	@Override public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		adController.initAds();
	}

	@Override public void onActivityCreated(Bundle savedInstanceState) {
		// Exceptions from the superclass are discarded so the ad still gets attached.
		try {
			super.onActivityCreated(savedInstanceState);
		} catch (Exception ignored) {}
		if (attachOnActivityCreated) {
			adController.attachAdFrame();
		}
	}

	// AdHost


	@Override public final void attachAd() {
		adController.attachAdFrame();
	}

	/**
	 * attached stays true after a successful lookup, so the next attachAdFrame looks up the frame
	 * in the new view.
	 */
	@Override public void onDestroyView() {
		super.onDestroyView();
		// Clear the host view references
		adController.adFrame = null;
	}


	public final void hideAd() {
		adController.setAdEnabled(false);
		final AdFrame localAdFrame = adController.adFrame;
		// Nothing more is done before a frame is attached, though the disabled flag still makes
		// later load results be ignored.
		if (!adController.attached || localAdFrame == null) return;
		adController.adFrame.pauseRefresh();
		if (adController.activity != null) {
			adController.activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					localAdFrame.getAdHolder().setVisibility(View.GONE);
				}
			});
		}
	}
}
