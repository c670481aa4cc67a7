/*
 * Shows one article at a time from the base fragment's item list in a WebView, with previous,
 * next, reload and share buttons. setupViews wires the buttons, and onPageReady sets up the
 * WebView and its load callbacks. loadPage fetches the article body on a background thread and
 * wraps it in an HTML page with local stylesheet and script. It then loads that page on the UI
 * thread, but only if the user is still on the same index. updateLoadState stops the loading
 * animation and shows or hides the error view, and tapping the error view retries the load.
 */
package com.sellalia.smosh.detail;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.sellalia.common.catalog.article.ArticleBaseFragment;
import com.sellalia.common.catalog.util.CatalogUtils;
import com.sellalia.common.network.HttpRequest;
import com.sellalia.common.util.DebugLog;
import com.sellalia.smosh.article.Article;
import com.smosh.android.R;

import java.text.MessageFormat;

import org.json.JSONException;
import org.json.JSONObject;

public final class ArticleFragment
		extends ArticleBaseFragment<Article>
		implements View.OnClickListener {
	TextView urlView;
	protected WebView webView;
	private View leftButton;
	private View rightButton;
	private View reloadButton;
	private View shareButton;
	private TextView errorView;
	
	@Override
	public final void setupViews() {
		super.setupViews();
		
		leftButton = rootView.findViewById(R.id.article_left);
		rightButton = rootView.findViewById(R.id.article_right);
		reloadButton = rootView.findViewById(R.id.article_reload);
		shareButton = rootView.findViewById(R.id.article_share);
		urlView = (TextView)rootView.findViewById(R.id.article_url);
		leftButton.setOnClickListener(this);
		rightButton.setOnClickListener(this);
		reloadButton.setOnClickListener(this);
		shareButton.setOnClickListener(this);
		
		// Sets the starting button states when the viewer opens on the first or last article.
		if (this.currentIndex == 0) {
			setEnabledIfChanged(leftButton, false);
		}
		else if (this.currentIndex == this.lastIndex) {
			setEnabledIfChanged(rightButton, false);
		}
	}
	
	@Override
	public final void onPageReady() {
		this.webView = (WebView)this.rootView.findViewById(R.id.article_webview);
		this.errorView = (TextView)this.rootView.findViewById(R.id.load_error);
		this.errorView.setOnClickListener(this);
		this.webView.setHorizontalScrollBarEnabled(false);
		this.webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public final void onProgressChanged(WebView view, int newProgress) {
				super.onProgressChanged(view, newProgress);
				// Progress above 60 already counts as loaded. The visibility check stops repeated
				// progress events from posting the same update again.
				if (newProgress > 60 && ArticleFragment.this.loadingView.getVisibility() == View.VISIBLE) {
					ArticleFragment.this.updateLoadState(true);
				}
			}
		});
		this.webView.setWebViewClient(new WebViewClient() {
			@Override
			public final void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				ArticleFragment.this.loadingView.showAnimation(true);
			}
			
			@Override
			public final void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				if (ArticleFragment.this.loadingView.getVisibility() == View.VISIBLE) {
					ArticleFragment.this.updateLoadState(true);
				}
			}
	
			@Override
			public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				super.onReceivedError(view, errorCode, description, failingUrl);
				// Any load error shows the error view, which reloads the current article when
				// tapped.
				ArticleFragment.this.updateLoadState(false);
			}
		});
		WebSettings settings = this.webView.getSettings();
		settings.setBuiltInZoomControls(true);
		settings.setDisplayZoomControls(false);
		settings.setDefaultZoom(WebSettings.ZoomDensity.FAR);
		settings.setRenderPriority(WebSettings.RenderPriority.HIGH);
		settings.setJavaScriptEnabled(true);
		// Allows 5 * 1024 * 1024 = 5 MiB of app cache, stored in the app's cache directory.
		settings.setAppCacheMaxSize(5 * 1024 * 1024);
		settings.setAppCachePath(this.activity.getApplicationContext().getCacheDir().getAbsolutePath());
		settings.setAllowFileAccess(true);
		settings.setAppCacheEnabled(true);
		settings.setCacheMode(WebSettings.LOAD_DEFAULT);
		settings.setLoadWithOverviewMode(true);
		settings.setUseWideViewPort(false);
		settings.setDomStorageEnabled(true);
	}

	@Override
	public final void onDestroyView() {
		super.onDestroyView();
		// webView stays null if onPageReady never ran. Loading a blank page before destroy stops
		// any running content first.
		if (this.webView != null) {
			this.webView.clearHistory();
			this.webView.clearCache(true);
			this.webView.loadUrl("about:blank");
			this.webView.destroy();
		}
	}
	
	/**
	 * Skips setEnabled when the state already matches and ignores null views.
	 */
	private static void setEnabledIfChanged(View view, boolean enabled) {
		if (view != null
				&& view.isEnabled() != enabled) {
			view.setEnabled(enabled);
		}
	}

	/**
	 * An index outside the item list is ignored with no state change.
	 */
	@Override
	public final void loadPage(int index) {
		if (index >= 0 && index < this.items.size()) {
			final Article article = this.items.get(index);
			// Captured so the UI-thread step can drop the response if the user has since moved to
			// another article.
			final int requestedIndex = index;
			CatalogUtils.runInBackground(new Runnable() {
				@Override
				public final void run() {
					String articleBody = null;
					String url = MessageFormat.format("https://video.publisher.example/api/article?id={0}", String.valueOf(article.id));
					HttpRequest httpRequest = new HttpRequest(url);
					try {
						httpRequest.send(HttpRequest.HttpMethod.GET);
						JSONObject jsonObject = new JSONObject(httpRequest.body);
						// Expects the body under data[0].body. A failed request, bad JSON or a
						// missing field all leave articleBody null, which leads to the error state
						// below.
						articleBody = jsonObject.getJSONArray("data").getJSONObject(0).getString("body");
					}
					catch (JSONException e) {
						DebugLog.logException(fragmentClass, "Error parsing JSON response for article: " + url, e);
					}
					catch (Exception e) {
						DebugLog.logException(fragmentClass, "Error (" + httpRequest.statusCode + ") retrieving article: " + url, e);
					}
					if (!TextUtils.isEmpty(articleBody)) {
						// The title is HTML-encoded, but the body is inserted as received. The
						// trailing script runs fix(document) after the body is in place.
						final String html = "<!DOCTYPE HTML>\n<html><head><meta charset=\"UTF-8\"><link href=\"file:///android_asset/article-style.css\" rel=\"stylesheet\" media=\"all\" /><script type=\"text/javascript\" src=\"file:///android_asset/article-script.js\"></script><script type=\"text/javascript\" src=\"https://platform.twitter.com/widgets.js\"></script></head><body>\n"
								+ "<h1>" + TextUtils.htmlEncode(String.valueOf(article.getTitle())) + "</h1>"
								+ articleBody
								+ "<script>fix(document)</script>"
								+ "</body></html>";
						// strip the scheme and a leading "www." for display
						int ndx = url.indexOf(":");
						if (ndx >= 0) {
							ndx += 3;
							url = url.substring(ndx);
							if (url.startsWith("www.")) {
								url = url.substring(4);
							}
						}
						final String displayUrl = url;
						if (ArticleFragment.this.activity != null
								&& !ArticleFragment.this.activity.isFinishing()) {
							ArticleFragment.this.activity.runOnUiThread(new Runnable() {
								@Override
								public final void run() {
									// Drops a response for an article the user has already
									// navigated away from.
									if (requestedIndex != ArticleFragment.this.currentIndex) {
										return;
									}
									ArticleFragment.this.webView.loadDataWithBaseURL("http://", html, "text/html", "utf-8", null);
									ArticleFragment.this.urlView.setText(displayUrl);
									ArticleFragment.this.headerView.setText(ArticleFragment.this.getPageTitle());
								}
							});
						}
					}
					else {
						// updateLoadState posts to the UI thread itself, so calling it from this
						// background thread is allowed.
						updateLoadState(false);
					}
				}
			}, "LoadArticle");
		}
	}
	
	@Override
	public final String getPageTitle() {
		// Reads the current item, so currentIndex must be within the item list.
		return this.items.get(this.currentIndex).getTitle();
	}
	
	/**
	 * Does nothing once the activity is gone or finishing. Errors while posting to the UI thread
	 * are swallowed.
	 */
	protected final void updateLoadState(final boolean success) {
		if (this.activity != null
				&& !this.activity.isFinishing()) {
			try {
				this.activity.runOnUiThread(new Runnable() {
					@Override
					public final void run() {
						ArticleFragment.this.loadingView.showAnimation(false);
						if (success) {
							CatalogUtils.setVisibilityIfChanged(ArticleFragment.this.errorView, View.GONE);
						}
						else {
							CatalogUtils.setVisibilityIfChanged(ArticleFragment.this.errorView, View.VISIBLE);
						}
					}
				});
			}
			catch (Exception e) {
				// ignored
			}
		}
	}

	/**
	 * Previous and next move currentIndex by one within 0..lastIndex and update both buttons
	 * before loading. Reload and the error view both reload the current article. Share sends the
	 * current article's title and url.
	 */
	@Override
	public final void onClick(View view) {
		switch (view.getId()) {
		case R.id.article_left:
			if (this.currentIndex > 0) {
				this.currentIndex--;
				setEnabledIfChanged(this.rightButton, true);
				if (this.currentIndex <= 0) {
					setEnabledIfChanged(this.leftButton, false);
				}
				loadPage(this.currentIndex);
			}
			break;
		case R.id.article_right:
			if (this.currentIndex < this.lastIndex) {
				this.currentIndex++;
				setEnabledIfChanged(this.leftButton, true);
				if (this.currentIndex >= this.lastIndex) {
					setEnabledIfChanged(this.rightButton, false);
				}
				loadPage(this.currentIndex);
			}
			break;
		case R.id.article_reload:
		case R.id.load_error:
			loadPage(this.currentIndex);
			break;
		case R.id.article_share:
			Article article = this.items.get(this.currentIndex);
			CatalogUtils.shareText(
					this.activity,
					this.getString(R.string.share_chooser_title),
					article.title,
					article.url);
			break;
		default:
			break;
		}
	}
}
