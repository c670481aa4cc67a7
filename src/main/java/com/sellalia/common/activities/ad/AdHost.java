/*
 * Lifecycle host that can be told to attach its ad frame.
 */
package com.sellalia.common.activities.ad;

import com.sellalia.common.activities.lifecycle.LifecycleHost;

/**
 *
 * @see AdController
 */
public interface AdHost extends LifecycleHost {
	void attachAd();
}
