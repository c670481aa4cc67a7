/*
 * Component owning a lifecycle dispatcher whose listeners it adds and removes.
 */
package com.sellalia.common.activities.lifecycle;

public interface LifecycleHost {
	void addListener(ActivityLifecycleListener listener);
	boolean removeListener(ActivityLifecycleListener listener);

	LifecycleDispatcher getDispatcher();
}
