/*
 * Turns deep-link URIs into MainActivity screens. handleIntent takes the URI from the intent's
 * data or its "deeplink" extra, at most once per handler. handleUri routes the app's own scheme
 * directly. For http or https links it either sends them to the browser or asks the server, on a
 * background thread, for a "DeepLinkUri" header that maps the web link to an app-scheme path.
 * routePath dispatches on the URI host as an action name: it opens content at once or defers the
 * work through the catalog controller's runWhenReady with this package's Runnable classes. The
 * loading overlay shows while a link resolves, and those runnables check loadingOverlayShown to
 * notice a cancelled link.
 */
package com.sellalia.common.catalog.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;

import com.sellalia.common.catalog.BaseApplication;
import com.sellalia.common.catalog.R;
import com.sellalia.common.catalog.content.CatalogContent;
import com.sellalia.common.catalog.tracking.DailyTracker;
import com.sellalia.common.catalog.util.CatalogUtils;
import com.sellalia.common.network.content.Content;
import com.sellalia.common.util.DebugLog;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;

public class DeepLinkHandler {
	
	/**
	 * This class, used for logging
	 */
	protected static final Class<?> TAG = DeepLinkHandler.class;
	
	final MainActivity activity;
	/**
	 * Scheme read from the deep_link_protocol string resource; URIs with this scheme are routed
	 * without a network lookup.
	 */
	private final String scheme;
	
	/**
	 * Indicates whether the current intent was already handled,
	 * so we can ignore subsequent deep link handling attempts
	 */
	boolean handled;

    public DeepLinkHandler(final MainActivity activity) {
		this.activity = activity;
		this.scheme = BaseApplication.getAppContext().getString(R.string.deep_link_protocol);
	}

	/**
	 * Handles the deep linking URL in the given intent returned to the app, if present
	 * @return true if the intent was already handled or was a deep link, false otherwise
	 */
    public final boolean handleIntent() {
		boolean result = false;
		// handled is set even when the intent carried no link, so a second call after a plain
		// launch returns true without reading the intent.
		if (this.handled) {
			result = true;
		} else {
			final Intent intent = this.activity.getIntent();
			if (intent != null) {
				Uri data = intent.getData();
				if (data == null) {
					// The "deeplink" extra is used only when there is no data URI; if parsing
					// fails, data stays null and handleUri returns false.
					final String deepLink = intent.getStringExtra("deeplink");
					if (deepLink != null) {
						try {
							data = Uri.parse(deepLink);
						} catch (Exception e) {
							DebugLog.logException(TAG, "Error with deep linking: " + deepLink, e);
						}
					}
				}
				result = handleUri(data);
			}
		}
		this.handled = true;
		return result;
	}

	/**
	 * Routes the activity to display the page specified by the given deep linking URL. Must match this app's deep link
	 * scheme, or a web link that is also a deep link
	 */
    public final boolean handleUri(final Uri uri) {
		boolean result = false;
		// A null URI, a null activity or a finishing activity returns false without touching the
		// overlay.
		if (uri != null && this.activity != null && !this.activity.isFinishing()) {
			try {
				final String uriScheme = uri.getScheme();
				// Query parameters are parsed before the scheme check, so both branches share
				// altUrl and the deeplink flag.
				final DeepLinkParams params = new DeepLinkParams(uri);
				if (scheme.equalsIgnoreCase(uriScheme)) {
					activity.showLoadingOverlay(true);
					if (routePath(uri.getHost(), uri.getPathSegments(), params)) {
						DailyTracker.trackEventWithValue("Deeplink", "Launched: " + uriScheme, uri.getHost());
					}
					// Returns true for an app-scheme link even if routePath did not route it; only
					// the tracking event depends on that result.
					result = true;
				} else if ("http".equalsIgnoreCase(uriScheme) || "https".equalsIgnoreCase(uriScheme)) {
					// Boolean.parseBoolean accepts only "true" ignoring case, so ?deeplink=false
					// or ?deeplink=no opens the browser redirect, while ?deeplink=TRUE or no flag
					// at all triggers the header lookup.
					if (params.deepLinkFlag != null && !Boolean.parseBoolean(params.deepLinkFlag)) {
						String url = uri.toString();
						openInBrowser(buildRedirectUrl(url), "No " + scheme + " scheme URI available: " + url);
					} else {
						activity.showLoadingOverlay(true);
						new Thread(new Runnable() {

							@Override
							public void run() {
								String deepLinkUri = null;
								try {
									// Only the response header is read, and the connection is
									// disconnected whether or not reading it succeeds; a header
									// value "video/42" becomes scheme + "://video/42".
									final URL url = new URL(uri.toString());
									final URLConnection urlConnection = url.openConnection();
									try {
										final String deepLinkUriHeader = urlConnection.getHeaderField("DeepLinkUri");
										if (!TextUtils.isEmpty(deepLinkUriHeader)) {
											deepLinkUri = scheme + "://" + deepLinkUriHeader;
										}
									} finally {
										if (urlConnection instanceof HttpURLConnection) {
											((HttpURLConnection) urlConnection).disconnect();
										}
									}
								} catch (Exception e) {
									DebugLog.logException(TAG, "Error trying to get URL headers", e);
								}
								// If the overlay was hidden while the request ran, the link is
								// tracked as cancelled instead of routed.
								if (activity.loadingOverlayShown) {
									final String resolvedUri = deepLinkUri;
									activity.runOnUiThread(new Runnable() {
										@Override
										public void run() {
											if (resolvedUri != null) {
												final Uri deepLinkUri = Uri.parse(resolvedUri);
												// The original web URL becomes the fallback when the
												// link had no altUrl, so a failed route reopens it
												// in the browser.
												if (TextUtils.isEmpty(params.altUrl)) {
													params.altUrl = uri.toString();
												}
												if (routePath(deepLinkUri.getHost(), deepLinkUri.getPathSegments(), params)) {
													DailyTracker.trackEventWithValue("Deeplink",
															"Launched: " + uriScheme, deepLinkUri.getHost());
												}
											} else {
												String url = uri.toString();
												openInBrowser(buildRedirectUrl(url), "No " + scheme
														+ " scheme URI available: " + url);
												activity.showLoadingOverlay(false);
											}
										}
									});
								} else {
									DailyTracker.trackEventWithValue("Deeplink", "Cancelled: " + uriScheme,
											uri.getHost());
								}
							}
						}, "DeepLinkLookup").start();
					}
					result = true;
				}
			} catch (Exception e) {
				// Any exception from parsing or routing on this thread is logged and hides the
				// overlay; result stays false.
				DebugLog.logException(TAG, "Error with deep linking", e);
				activity.showLoadingOverlay(false);
			}
		}
		return result;
	}

	/**
	 * The action is the URI host and segments are the path pieces: "video/42" gives action "video"
	 * and segments ["42"]. Video and image ids are parsed with no catch, so a non-numeric id
	 * throws up to handleUri's handler. Returns true for every recognised action, even one that
	 * fell back to the browser, and false only for an unknown action.
	 */
	public final boolean routePath(final String action, final List<String> segments, final DeepLinkParams deepLinkParams) {
		String altUrl = deepLinkParams.altUrl;
		boolean routed = false;
		final int size;
		if (action.equalsIgnoreCase("video")) {
			size = segments.size();
			if (size <= 0) {
				openInBrowser(altUrl, "Invalid path segment size for video: " + size);
			} else {
				String idSegment = segments.get(0);
				final CatalogContent catalogContent = new CatalogContent();
				catalogContent.id = Integer.parseInt(idSegment);
				catalogContent.type = Content.ContentType2.VIDEO;
				this.activity.openVideoDetail(catalogContent, null, null, null, 0, true);
			}
			this.activity.showLoadingOverlay(false);
			routed = true;
		} else if (action.equalsIgnoreCase("image")) {
			final int size2 = segments.size();
			if (size2 <= 0) {
				openInBrowser(altUrl, "Invalid path segment size for image: " + size2);
			} else {
				String imageIdSegment = segments.get(0);
				final CatalogContent catalogContent = new CatalogContent();
				catalogContent.id = Integer.parseInt(imageIdSegment);
				catalogContent.type = Content.ContentType2.IMAGE;
				this.activity.openGallery(catalogContent, null, null, null, 1, null, 0, false, false);
			}
			this.activity.showLoadingOverlay(false);
			routed = true;
		} else if (action.equalsIgnoreCase("galleries")) {
			// Galleries, featured, channel and gallery work is queued with runWhenReady; those
			// runnables hide the overlay themselves.
			this.activity.catalogController.runWhenReady(new GalleriesRunnable(this, segments, altUrl));
			routed = true;
		} else if (action.equalsIgnoreCase("featured")) {
			this.activity.catalogController.runWhenReady(new FeaturedRunnable(this, segments, altUrl));
			routed = true;
		} else if (action.equalsIgnoreCase("channel")) {
			size = segments.size();
			if (size <= 0) {
				openInBrowser(altUrl, "Invalid path segment size for channel: " + size);
			}
            activity.catalogController.runWhenReady(new ChannelRunnable(this, segments, altUrl));
			routed = true;
		} else if (action.equalsIgnoreCase("gallery")) {
			size = segments.size();
			if (size <= 0) {
				openInBrowser(altUrl, "Invalid path segment size for gallery: " + size);
			}
            activity.catalogController.runWhenReady(new GalleryRunnable(this, segments));
			routed = true;
		} else if (action.equalsIgnoreCase("playlist")) {
			openInBrowser(altUrl, "Playlist not supported");
			this.activity.showLoadingOverlay(false);
			routed = true;
		} else if (action.equalsIgnoreCase("search")) {
			if (segments.size() > 0) {
				if (activity.isTabletLayout()) {
					// On tablet layouts the search waits 2500 ms with the overlay still shown;
					// hiding the overlay in that window stops SearchRunnable from searching.
					new Handler().postDelayed(new SearchRunnable(this, segments), 2500);
				} else {
					activity.searchFor(segments.get(0));
					this.activity.showLoadingOverlay(false);
				}
			} else {
				// With no query segment, the search screen is started with a null query.
				activity.startSearch(null, false, null, false);
				this.activity.showLoadingOverlay(false);
			}
			routed = true;
		} else if (action.equalsIgnoreCase("favorites")) {
			openInBrowser(altUrl, "Favorites not supported");
			this.activity.showLoadingOverlay(false);
			routed = true;
		} else if (action.equalsIgnoreCase("open")) {
			// "open" needs no screen change here; it only hides the overlay.
			this.activity.showLoadingOverlay(false);
			routed = true;
		} else {
			openInBrowser(altUrl, "Error with deep linking: unrecognized action: " + action);
		}
		return routed;
	}

	protected final void openInBrowser(final String altUrl, final String message) {
		DebugLog.log(TAG, "Invalid deep linking URL: " + message);
		// Only http or https fallbacks are launched; other schemes are just logged. The launched
		// URL gets deeplink=false appended, so if it comes back into the app, handleUri sends it
		// to the browser instead of looking it up again.
		if (!TextUtils.isEmpty(altUrl)) {
			final Uri altUri = Uri.parse(altUrl);
			final String altScheme = altUri.getScheme();
			if ("http".equalsIgnoreCase(altScheme) || "https".equalsIgnoreCase(altScheme)) {
				final Intent intent = new Intent(Intent.ACTION_VIEW,
						altUri.buildUpon().appendQueryParameter("deeplink", "false").build());
				this.activity.startActivity(intent);
			} else {
				DebugLog.log(TAG, "Unsupported alternate URL scheme: " + altScheme);
			}
		}
		// The overlay is hidden in every case, including an empty altUrl.
		this.activity.showLoadingOverlay(false);
	}

	public static String buildRedirectUrl(String url) {
		// The whole URL is percent-encoded and appended to the api_browser_redirect string
		// resource.
		return CatalogUtils.getString(R.string.api_browser_redirect) + Uri.encode(url);
	}

	/**
	 * Query parameters of a link: altUrl and deeplink as raw strings, plus contentId and
	 * contentTypeId parsed as integers. A bad contentId stops parsing, so contentType stays unset
	 * as well. An absent contentId stays 0.
	 */
	public static final class DeepLinkParams {
		public String altUrl;
		public int contentId;
		public Content.ContentType2 contentType;
		public String deepLinkFlag;

        public DeepLinkParams(Uri uri) {
            this.altUrl = uri.getQueryParameter("altUrl");
            this.deepLinkFlag = uri.getQueryParameter("deeplink");
            String contentId = uri.getQueryParameter("contentId");
            String contentType = uri.getQueryParameter("contentTypeId");
            try {
                if (!TextUtils.isEmpty(contentId)) {
                    this.contentId = Integer.parseInt(contentId);
                }
                if (!TextUtils.isEmpty(contentType)) {
                    this.contentType = Content.ContentType2.typeById(Integer.parseInt(contentType));
                }
            } catch (NumberFormatException e) {
                DebugLog.log(DeepLinkHandler.TAG, "Error parsing deep link query string: " + uri.toString());
            }
        }
    }
	
}
