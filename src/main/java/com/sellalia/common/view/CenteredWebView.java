/*
 * WebView subclass that makes the loaded page run its own JavaScript resize() function. Every
 * constructor calls init, which installs a WebViewClient that runs the script when a page finishes
 * loading. onConfigurationChanged hands the same script call to AppUtils.postToMainThread before
 * passing the change to WebView.
 */
package com.sellalia.common.view;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.sellalia.common.util.AppUtils;

/**
 * WebView that calls the page's JavaScript resize() function when the page
 * has finished loading and every time the configuration changes.
 */
public class CenteredWebView extends WebView {

	public CenteredWebView(Context context) {
		super(context);
		init();
	}

	public CenteredWebView(Context context, AttributeSet attrs, int defStyle, boolean privateBrowsing) {
		super(context, attrs, defStyle, privateBrowsing);
		init();
	}

	public CenteredWebView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public CenteredWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		// This client replaces any set earlier. A later setWebViewClient call would drop the
		// resize on page finish.
		setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				// Loading a javascript: URL runs the script in the current page instead of
				// navigating away from it.
				view.loadUrl("javascript:resize()");
			}
		});
	}

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        // Any exception from loadUrl inside the posted Runnable is swallowed, so a failed resize
        // never reaches the caller.
        AppUtils.postToMainThread(new Runnable() {
            @Override
            public void run() {
                try {
                    loadUrl("javascript:resize()");
                }
                catch (Exception e) {
                    // Failures to run the script are ignored
                }
            }
        });

        super.onConfigurationChanged(newConfig);
    }
}
