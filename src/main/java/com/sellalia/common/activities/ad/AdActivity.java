/*
 * Activity base that owns an AdController: ad rules are fetched in onCreate, and the ad frame is
 * looked up after every setContentView and on each attachAd call.
 */
package com.sellalia.common.activities.ad;

import android.os.Bundle;
import android.support.annotation.IdRes;
import android.support.annotation.LayoutRes;
import android.view.View;
import android.view.ViewGroup;

import com.sellalia.common.activities.lifecycle.LifecycleActivity;
import com.sellalia.common.network.ads.AdViewFactory;

/**
 *
 * @see AdController
 */
abstract public class AdActivity extends LifecycleActivity implements AdHost {
	private final AdController adController;

	public AdActivity(boolean trackSession) {
		// Container id 0 leaves the controller unattached, so an activity built this way shows no
		// ad.
		this(trackSession, 0, null);
	}

	public AdActivity(boolean trackSession, @IdRes int adContainerId, AdViewFactory.AdType2 adType) {
		super(trackSession);
		this.adController = new AdController(this, adContainerId, adType);
	}

	// Lifecycle


	@Override public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		adController.initAds();
	}

	/**
	 * If the first lookup finds no frame, the controller gives up, so a later layout that contains
	 * the container gets no ad. Once a frame is held, later calls do nothing.
	 */
	@Override public void setContentView(@LayoutRes int layoutResID) {
		super.setContentView(layoutResID);
		refreshAdView();
	}

	@Override public void setContentView(View view) {
		super.setContentView(view);
		refreshAdView();
	}


	@Override public void setContentView(View view, ViewGroup.LayoutParams params) {
		super.setContentView(view, params);
		refreshAdView();
	}

	public void refreshAdView() {
		adController.attachAdFrame();
	}

	// AdHost


	@Override public final void attachAd() {
		adController.attachAdFrame();
	}

}
