/*
 * A WebView that follows a lifecycle host's callbacks. It pauses itself on configuration changes
 * and whenever it is no longer top content, and resumes when it is. On fragment detach it blanks
 * its page and marks itself no longer alive. Its other lifecycle callbacks do nothing, and it
 * retains nothing across configuration changes.
 */
package com.sellalia.common.view;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.AttributeSet;
import android.webkit.WebView;

import com.sellalia.common.activities.lifecycle.ComponentLifecycleListener;
import com.sellalia.common.activities.lifecycle.LifecycleFragment;

public class WebViewLifecycleListener extends WebView implements ComponentLifecycleListener, LifecycleFragment.FragmentCallback {

	/**
	 * Starts true and is set false only by release; isAlive reports it.
	 */
	private boolean alive = true;
	
	public WebViewLifecycleListener(Context context) {
		super(context);
	}

	public WebViewLifecycleListener(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public WebViewLifecycleListener(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public void onCreate(Activity activity, Fragment fragment, Bundle savedInstanceState) {
	}
	
	@Override
	public Object onRetainNonConfigurationInstance(Activity activity, Object previousInstance) {
		return null;
	}

	@Override
	public void onSaveInstanceState(Activity activity, Fragment fragment, Bundle outState) {
	}

	@Override
	public void onRestoreInstanceState(Activity activity, Fragment fragment, Bundle savedInstanceState) {
	}

	@Override
	public void onRestart(Activity activity, Fragment fragment) {
	}

	@Override
	public void onStart(Activity activity, Fragment fragment) {
	}

	@Override
	public void onResume(Activity activity, Fragment fragment) {
	}

	@Override
	public void onPause(Activity activity, Fragment fragment) {
	}

	@Override
	public void onStop(Activity activity, Fragment fragment) {
	}

	@Override
	public void onDestroy(Activity activity, Fragment fragment) {
	}

	@Override
	public void onConfigurationChanged(Activity activity, Fragment fragment, Configuration newConfiguration) {
		// This onPause is the WebView's own pause, not a lifecycle callback.
		onPause();
	}
	
	@SuppressWarnings("deprecation")
	public void release() {
		alive = false;
		// Below JELLY_BEAN_MR2 clearView blanks the page; from that level on, a blank page is
		// loaded instead.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
			clearView(); 
		} else {
			loadUrl("about:blank");
		}
	}
	
	public boolean isAlive() {
		return alive;
	}
	
	@Override
	public void setTopContent(boolean visibleTop) {
		// false pauses the web content and true resumes it.
		if (!visibleTop) {
			onPause();
		} else {
			onResume();
		}
	}

	@Override
	public void onDetach() {
		// Detaching ends this view's use, so its page is blanked and isAlive turns false.
		release();
	}
	
}
