/*
 * Pages through a gallery's images, or a single image, in a pager that ends with an end page and
 * then a preview page that opens further content. setupPhoneLayout or setupTabletLayout finds the
 * views and calls setupPager, which builds the GalleryPagerAdapter and either shows images passed
 * in the arguments or requests the first five. API results reach onSuccess and are posted to the
 * main thread; a partial batch goes through showImages, which asks for the full set. The pager
 * callbacks onPageScrolled, onPageSelected and onPageScrollStateChanged keep selectedPage, titles,
 * index text, the comments tab, tracking and the slideshow in step. Fullscreen on tablets is
 * handed to a WindowToggleView, while phones hide the header, the detail controls and the action
 * bar themselves.
 */
package com.sellalia.common.catalog.contentdetails;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.sellalia.common.BaseApplication;
import com.sellalia.common.catalog.R;
import com.sellalia.common.catalog.activity.TabToggleController.Tab;
import com.sellalia.common.catalog.activity.NetworkErrorHelper;
import com.sellalia.common.catalog.activity.adapters.GalleryPagerAdapter;
import com.sellalia.common.catalog.tracking.DailyTracker;
import com.sellalia.common.catalog.feed.ChannelPage;
import com.sellalia.common.catalog.json.ContentApiClient;
import com.sellalia.common.catalog.content.CatalogContent;
import com.sellalia.common.catalog.content.ContentItem;
import com.sellalia.common.catalog.content.GalleryContent;
import com.sellalia.common.catalog.content.ImageContent;
import com.sellalia.common.catalog.content.VideoContent;
import com.sellalia.common.catalog.util.CatalogUtils;
import com.sellalia.common.catalog.view.Countdown;
import com.sellalia.common.network.content.Content;
import com.sellalia.common.network.content.ContentManager;
import com.sellalia.common.analytics.StatsPixel.StatsPixelBuilder;
import com.sellalia.common.analytics.StatsPixel.StatsType;
import com.sellalia.common.util.AppUtils;
import com.sellalia.common.util.Permissions;
import com.sellalia.common.util.ThemedDialog;
import com.sellalia.common.view.LinearDialogFrame;
import com.sellalia.common.view.WindowToggleView;
import com.sellalia.common.view.image.ImagePagerAdapter;
import com.sellalia.common.view.image.ImageViewPager;

import java.util.ArrayList;
import java.util.List;

/**
 * Pager positions below adapter.getContentCount() are content pages (images or ads). The position
 * equal to that count is the end page, and count + 1 is a preview page that opens the cached
 * content once the pager settles on it.
 */
public final class GalleryFragment extends ContentDetailsFragment
	implements ViewPager.OnPageChangeListener, View.OnTouchListener, ContentApiClient.ContentListener,
	Permissions.PermissionCallback, ImagePagerAdapter.OnPageTouchEventListener {

	/**
	 * Pager position last passed to onPageSelected; it starts at 0, matching setCurrentItem(0) in
	 * setupPager.
	 */
	private int selectedPage;
	/**
	 * Id of the image to jump to once the images are loaded, read from imageContentId; 0 or less
	 * keeps the pager on its first page (see selectImage).
	 */
	private int imageId;
	private View rootLayout;
	private View headerView;
	private TextView headerIndex;
	private View detailsControls;
	ViewGroup networkErrorView;
	private Animation fadeOutAnimation;
	private ArrayList<CatalogContent> relatedItems;
	/**
	 * Fullscreen state saved on entering the end page and handed on by openCurrentContent.
	 */
	private boolean restoreFullscreen;

	private boolean isHidden;
	private boolean initialSlideshow;
	private boolean fullscreen;
	private boolean compactLayout;
	/**
	 * Set when a drag begins on the end page; an idle state that directly follows it skips the end
	 * transition and clears the flag, and a settling state also clears it.
	 */
	private boolean reachedEnd;

	private TextView titleView;
	private ImageView slideshowPlayButton;
	private ImageView zoomButton;
	private Countdown countdown;
	private ViewGroup bottomControlBar;
	/**
	 * The live slideshow tick. A tick only keeps rescheduling while it is still this field's
	 * value, so assigning null or a new task stops the older one on its next run.
	 */
	private Runnable slideshowTask;
	/**
	 * Milliseconds left before the slideshow advances, counted down from 5000.
	 */
	private int slideshowRemainingMs;
	private WindowToggleView windowToggle;
	private boolean slideshowActive;
	private boolean landscape;
	private boolean skipTracking;

	public ImageViewPager pager;
	public GalleryPagerAdapter adapter;
	/**
	 * Furthest content page selected so far; showImages resets it to 0.
	 */
	public int maxPosition;
	public boolean hasVideo;
	public boolean isAdPage;

	/**
	 * Last position onPageScrolled acted on; -1 ensures the first scroll callback updates the
	 * titles.
	 */
	private int currentIndex = -1;

	/**
	 * Adds to the base arguments an optional preloaded image list under galImages and the image id
	 * to open under imageContentId; setupPager reads both back.
	 */
	public static Bundle createArguments(Content content, ChannelPage origin,
			ContentManager.ContentList<? extends Content> source, ArrayList<? extends Content> items, int position,
			ArrayList<? extends Content> galleryImages, int imageContentId) {
		Bundle bundle = createArguments(content, origin, source, items, position);
		if (galleryImages != null) {
			bundle.putParcelableArrayList("galImages", galleryImages);
		}
		bundle.putInt("imageContentId", imageContentId);
		return bundle;
	}

	@SuppressLint("ValidFragment")
	public GalleryFragment(boolean slideshow, boolean fullscreen) {
		super(R.layout.gallery, "Gallery", "Galleries");
		// setupTabletLayout applies initialSlideshow once and then clears it.
		this.initialSlideshow = slideshow;
		this.fullscreen = fullscreen;
	}

	public GalleryFragment() {
		this(false, false);
	}

	@Override
	public final int getMenuMode(boolean sideMenuShowing) {
		// Mode 3 (the gallery menu) whether or not the side menu is showing.
		return 3;
	}

	@Override
	public final void setDialogFrame(LinearDialogFrame dialogFrame) {
		super.setDialogFrame(dialogFrame);
		if (windowToggle != null) {
			dialogFrame.setMatrixUpdateListener(windowToggle);
		}
	}

	@Override
	protected final void setupTabletLayout() {
		super.setupTabletLayout();

		LayoutInflater inflater = LayoutInflater.from(activity);
		windowToggle = (WindowToggleView) inflater.inflate(R.layout.gallery_content, null);
		contentContainer.addView(windowToggle);
		windowToggle.setContentWindowed(true);

		if (dialogFrame != null) {
			dialogFrame.setMatrixUpdateListener(windowToggle);
		}

		bottomControlBar = (ViewGroup) contentContainer.findViewById(R.id.bottom_control_bar);

		bottomControlBar.setVisibility(View.VISIBLE);
		titleView = (TextView) bottomControlBar.findViewById(R.id.content_title);

		slideshowPlayButton = (ImageView) bottomControlBar.findViewById(R.id.slideshow_play_btn);
		slideshowPlayButton.setOnClickListener(this);

		countdown = (Countdown) bottomControlBar.findViewById(R.id.slideshow_countdown);
		countdown.setOnClickListener(this);
		// Must follow the lookups of slideshowPlayButton and countdown, because
		// setSlideshowEnabled switches their visibility.
		setSlideshowEnabled(initialSlideshow);
		initialSlideshow = false;

		zoomButton = (ImageView) bottomControlBar.findViewById(R.id.image_zoom_btn);
		zoomButton.setOnClickListener(this);

		networkErrorView = (ViewGroup) contentContainer.findViewById(R.id.network_error);

		pager = (ImageViewPager) contentContainer.findViewById(R.id.pager);
		setupPager();

		// onTouch returns false, so the pager still receives every touch for swiping while the
		// controls are re-shown.
		pager.setOnTouchListener(this);
	}

	/**
	 * Shared by both layouts; pager, activity and arguments must already be set.
	 */
	private void setupPager() {
		if (content instanceof CatalogContent) {
			CatalogContent catalogContent = (CatalogContent) content;
			if (catalogContent.childContentCount > 0) {
				// A positive childContentCount gives the image count up front, so the adapter can size its
				// pages before images arrive.
				imageCount = catalogContent.childContentCount;
			}
		}
		final String thumbnailUrl = content.getThumbnailUrl(activity, false);
		ArrayList<?> images = arguments.getParcelableArrayList("galImages");
		imageId = 0;
		if (arguments != null) {
			imageId = arguments.getInt("imageContentId");
		}

		// imageCount can still be 0 here when no child count is known; the adapter receives the
		// real count later through setImages.
		adapter = new GalleryPagerAdapter(activity, this, pager, imageCount, thumbnailUrl, title);
		adapter.setOnPageTouchEventListener(this);
		adapter.setSeriesContent(getCachedContent());
		pager.setOnPageChangeListener(this);
		pager.setAdapter(adapter);
		pager.setCurrentItem(0);

		pager.enableInterstitial(activity, true);

		updateIndexText(0);

		fadeOutAnimation = AnimationUtils.loadAnimation(activity, R.anim.fade_out_delayed);
		fadeOutAnimation.setAnimationListener(this);

		landscape = CatalogUtils.isLandscape(activity);
		// Preloaded images skip the network request; an empty list is handled the same as no list.
		if (images == null || images.size() == 0) {
			loadGalleryImages();
		} else {
			showImages((ArrayList<CatalogContent>) images);
		}
	}

	@Override
	public final void setupPhoneLayout() {
		super.setupPhoneLayout();

		rootLayout = rootView.findViewById(R.id.root);
		headerView = rootView.findViewById(R.id.header);
		TextView headerText = (TextView) headerView.findViewById(R.id.header_text);
		headerIndex = (TextView) headerView.findViewById(R.id.header_index);
		detailsControls = rootView.findViewById(R.id.content_details_ctrl);
		networkErrorView = (ViewGroup) rootLayout.findViewById(R.id.network_error);
		pager = (ImageViewPager) rootLayout.findViewById(R.id.pager);

		setupPager();

		headerText.setText(title);
		// The comments tab stays disabled until an image's data is known.
		notifyTabChanged(Tab.COMMENTS, false);
	}

	@Override
	public final void onClick(View view) {
		int id = view.getId();
		if (id == R.id.slideshow_play_btn) {
			setSlideshowEnabled(true);
		} else if (id == R.id.slideshow_countdown) {
			setControlsVisible(true, true);
			setSlideshowEnabled(false);
		} else if (id == R.id.image_zoom_btn) {
			setFullscreen(!fullscreen);
		} else {
			super.onClick(view);
		}
	}

	/**
	 * Does nothing when the state is unchanged, so repeated calls don't restart the countdown.
	 * Turning the slideshow off nulls slideshowTask, which makes the pending tick exit on its next
	 * run.
	 */
	private void setSlideshowEnabled(boolean slideshowEnabled) {
		if (this.slideshowActive != slideshowEnabled) {
			this.slideshowActive = slideshowEnabled;
			if (slideshowEnabled) {
				startSlideshow();
			} else {
				slideshowTask = null;
			}
			slideshowPlayButton.setVisibility(slideshowEnabled ? View.GONE : View.VISIBLE);
			countdown.setVisibility(slideshowEnabled ? View.VISIBLE : View.GONE);
			if (windowToggle != null) {
				// In fullscreen, navigation is hidden only while a slideshow runs.
				windowToggle.setHideNavigationInFullscreen(slideshowActive);
			}
		}
	}

	// Counts down five seconds, then advances to the next page.
	private void startSlideshow() {
		// Each call replaces slideshowTask, so any earlier tick sees it is no longer current and
		// stops rescheduling.
		final Countdown countdownView = (Countdown) bottomControlBar.findViewById(R.id.slideshow_countdown);
		slideshowRemainingMs = 5000;
		countdownView.setTotalTime(5000);
		countdownView.setRemainingTime(5000);
		slideshowTask = new Runnable() {
			// Elapsed time is measured between runs rather than assumed from the post delay.
			// Example: ticks at 1020 and 2050 ms after the start leave 3980 and then 2950 ms.
			long lastTime = SystemClock.elapsedRealtime();
			@Override
			public final void run() {
				if (slideshowTask == this) {
					long time = SystemClock.elapsedRealtime();
					slideshowRemainingMs -= time - lastTime;
					countdownView.setRemainingTime(slideshowRemainingMs);
					lastTime = time;
					if (slideshowRemainingMs <= 0) {
						DailyTracker.trackEvent("Gallery", "slideshow_next");
						// Advancing the page can start a new slideshowTask through onPageScrolled,
						// so the field is cleared below only if this tick is still the current
						// one.
						goToPage(selectedPage + 1);
						if (slideshowTask == this) {
							slideshowTask = null;
						}
					} else {
						CatalogUtils.runDelayed(this);
					}
				}
			}
		};
		CatalogUtils.runDelayed(slideshowTask);
	}

	@Override
	public final void onPause() {
		stopSlideshow();
		slideshowTask = null;
		super.onPause();
	}

	@Override
	public final void onResume() {
		super.onResume();
		// An active slideshow on an image page restarts its countdown after a pause.
		if (slideshowActive && slideshowTask == null && adapter != null
			&& selectedPage < adapter.getContentCount()) {
			startSlideshow();
		}
	}

	@Override
	public final void setContentWindowed(boolean visible) {
		if (windowToggle != null) {
			windowToggle.setContentWindowed(visible);
		}
		super.setContentWindowed(visible);
	}

	@Override
	public final void onDestroyView() {
		super.onDestroyView();
		if (windowToggle != null) {
			windowToggle.setContentWindowed(false);
			windowToggle.onDestroy(activity, this);
			windowToggle = null;
		}
		rootLayout = null;
		headerView = null;
		headerIndex = null;
		pager = null;
		adapter = null;

		detailsControls = null;
		networkErrorView = null;

		titleView = null;
		slideshowPlayButton = null;
		zoomButton = null;
		countdown = null;
		bottomControlBar = null;
		slideshowTask = null;
	}

	@Override
	public final void onDetach() {
		// When onDestroyView has already run, windowToggle is null here and in onDestroy, so the
		// teardown is not repeated.
		if (windowToggle != null) {
			windowToggle.setContentWindowed(false);
		}
		super.onDetach();
	}

	@Override
	public final void onDestroy() {
		if (windowToggle != null) {
			windowToggle.setContentWindowed(false);
			windowToggle.onDestroy(activity, this);
			windowToggle = null;
		}
		super.onDestroy();
	}

	/**
	 * Total image count from the server, or childContentCount before that arrives; it drives the
	 * index text and whether a second, full request is made.
	 */
	private int imageCount;
	/** True from a gallery images request until the full set (or an error) has arrived. */
	private boolean loading;

	/**
	 * A single image is fetched through the image detail endpoint and counted as one image.
	 * Galleries fetch their first five images, and showImages asks for the rest when the total is
	 * larger.
	 */
	final void loadGalleryImages() {
		loading = true;
		if (contentType == Content.ContentType2.IMAGE) {
			ContentApiClient contentApiClient = new ContentApiClient();
			contentApiClient.send(new ContentApiClient.ContentRequest(ContentApiClient.Endpoint.IMAGE_DETAIL, contentId, this, null));
			imageCount = 1;
		} else {
			ContentApiClient contentApiClient = new ContentApiClient();
			contentApiClient.loadGalleryImages(contentId, 5, this);
		}
	}

	@Override
	public final void onSuccess(ContentApiClient.Endpoint endpoint, int page, Object args, ContentItem[] items, int totalCount) {
		super.onSuccess(endpoint, page, args, items, totalCount);
		final ArrayList<CatalogContent> images = new ArrayList<CatalogContent>(items.length);
		if (endpoint == ContentApiClient.Endpoint.GALLERY_IMAGES || endpoint == ContentApiClient.Endpoint.IMAGE_DETAIL) {
			for (ContentItem galleryImage : items) {
				// The image detail request answers with the detail parser's VideoContent.
				images.add(galleryImage instanceof VideoContent ? new CatalogContent((VideoContent) galleryImage)
					: new CatalogContent((ImageContent) galleryImage));
			}
			imageCount = totalCount;
			loading = items.length < imageCount;
			if (isActivityAlive()) {
				final boolean isPartial = items.length < imageCount;
				try {
					CatalogUtils.postToMainThread(new Runnable() {
						@Override
						public final void run() {
							if (rootView != null) {
								if (isPartial) {
									if (activity != null) {
										showImages(images);
									}
								} else {
									adapter.setImages(images, imageCount);
									selectImage(imageId);
									// A page at index 5 or beyond lies outside the first
									// five-image batch, so its menu and comments tab are refreshed
									// here from the now loaded data.
									if (selectedPage >= 5) {
										activity.supportInvalidateOptionsMenu();
										CatalogContent imageData =
											(CatalogContent) adapter.getImageData(selectedPage);
										if (imageData == null) {
											notifyTabChanged(Tab.COMMENTS, false);
										} else {
											notifyTabChanged(Tab.COMMENTS, true);
											if (!CatalogUtils.isInlineLayout(activity)) {
												setCommentContent(imageData);
											}
										}
									}
								}
							}
						}
					});
				} catch (Exception e) {
				}
			}
		} else if (endpoint == ContentApiClient.Endpoint.GALLERY_RELATED) {
			// Related galleries are converted and handed to onRelatedLoaded for the end page.
			for (ContentItem item : items) {
				images.add(new CatalogContent((GalleryContent) item));
			}
			onRelatedLoaded(images);
		}
	}

	@Override
	public final void onError(ContentApiClient.Endpoint endpoint, int page, Object args, int responseCode) {
		loading = false;
		CatalogUtils.postToMainThread(new Runnable() {
			@Override
			public final void run() {
				if (rootView != null) {
					pager.setVisibility(View.GONE);
					NetworkErrorHelper.RetryAction onRetry = new NetworkErrorHelper.RetryAction() {
						@Override
						public final void onRetry() {
							CatalogUtils.resetPager(pager, 0);
							loadGalleryImages();
						}
					};
					NetworkErrorHelper.setupNetworkError(networkErrorView, null, activity, onRetry);
				}
			}
		});
	}

	/**
	 * Shows a first batch: fills the adapter, then applies the current page's data, comments tab,
	 * comment count and tracking. Example: imageCount 12 requests all 12, and the jump to imageId
	 * waits for onSuccess; imageCount 4 means this batch is the whole gallery, so it jumps now.
	 */
	private void showImages(ArrayList<CatalogContent> images) {
		maxPosition = 0;

		updateIndexText(selectedPage);
		adapter.setImages(images, imageCount);

		CatalogContent imageData = (CatalogContent) adapter.getImageData(selectedPage);
		if (imageData != null) {
			setContent(imageData, false);
			notifyTabChanged(Tab.COMMENTS, true);
			if (!CatalogUtils.isInlineLayout(activity)) {
				setCommentContent(imageData);
			}
			hasVideo = CatalogUtils.isGifUrl(imageData.getSourceUrl());
			if (CatalogUtils.isInlineLayout(activity)) {
				setCommentCount(imageData.commentCount);
			}
			trackImage(imageData, selectedPage);
		}
		activity.supportInvalidateOptionsMenu();
		if (imageCount > 5) {
			ContentApiClient contentApiClient = new ContentApiClient();
			contentApiClient.loadGalleryImages(contentId, imageCount, this);
		} else {
			selectImage(imageId);
		}
	}

	/**
	 * Linear scan over the content pages for the image with this id; ids of 0 or less, or no
	 * match, leave the pager where it is.
	 */
	private void selectImage(int imageId) {
		if (imageId <= 0) {
			return;
		}
		int total = adapter.getContentCount();
		for (int i = 0; i < total; i++) {
			CatalogContent data = (CatalogContent) adapter.getImageData(i);
			// ad pages carry no image data
			if (data != null && data.id == imageId) {
				goToPage(i);
				break;
			}
		}
	}

	@Override
	protected final void onVisibilityChanged(boolean hidden) {
		// isHidden makes setFullscreen a no-op while the fragment is hidden.
		isHidden = hidden;
		if (CatalogUtils.isInlineLayout(activity)) {
			if (hidden) {
				setCommentContent((CatalogContent) adapter.getImageData(selectedPage));
			}
		}
		super.onVisibilityChanged(hidden);
	}

	@Override
	public final void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (pager != null) {
			GalleryPagerAdapter pagerAdapter = adapter;
			int contentCount = pagerAdapter.getContentCount();
			// Example: with 10 content pages the end page is position 10, so current positions 9
			// to 11 qualify.
			if (Math.abs(pagerAdapter.currentPosition - contentCount) <= 1) {
				ViewGroup endPage = pagerAdapter.getViewAt(contentCount);
				if (endPage != null) {
					View relatedList = endPage.findViewById(R.id.next_related_list);
					if (relatedList != null) {
						View spacer = endPage.findViewById(R.id.gallery_thumbnail_spacer);
						pagerAdapter.updateLayoutWeights(AppUtils.isLandscape(pagerAdapter.activity), relatedList, spacer);
					}
				}
			}
			int orientation = newConfig.orientation;
			landscape = orientation == Configuration.ORIENTATION_LANDSCAPE;
			if (!isTablet) {
				int count = adapter.getContentCount();
				if (selectedPage < count) {
					setFullscreen(landscape);
				} else {
					updateLayoutForOrientation(selectedPage == count);
				}
			}
		}
	}

	/**
	 * Phones only, since headerIndex is never set on tablets. The text is blank on ad pages, for
	 * single images and past the last image. Example: an image index of 2 with 7 images passes 3
	 * and 7 to gallery_index.
	 */
	private void updateIndexText(int position) {
		if (headerIndex != null) {
			int imageIndex = adapter.getImageIndex(position);
			int imageNum = imageIndex + 1;
			if (isAdPage || imageCount <= 1 || imageNum > imageCount) {
				headerIndex.setText("");
			} else {
				headerIndex.setText(getString(R.string.gallery_index, imageNum, imageCount));
			}
		}
	}

	/**
	 * Ignored while hidden or before the pager exists. Tablets log the mode, show the title only
	 * in fullscreen and swap the zoom icon. Phones switch the background, header, detail controls
	 * and action bar, and set the pager's bottom margin to the tabs button height in windowed mode
	 * or to 0 in fullscreen.
	 */
	public final void setFullscreen(boolean fullscreen) {
		if (!isHidden && pager != null) {
			this.fullscreen = fullscreen;
			if (isTablet) {
				DailyTracker.trackEventWithValue("Gallery", "toggle_mode", fullscreen ? "fullscreen" : "windowed");
				int visibility = fullscreen ? View.VISIBLE : View.INVISIBLE;
				titleView.setVisibility(visibility);
				windowToggle.setFullscreen(fullscreen);
				zoomButton.setImageResource(fullscreen ? R.drawable.gallery_btn_minimize : R.drawable.gallery_btn_maximize);
			} else {
				ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) pager.getLayoutParams();
				View actionBar = CatalogUtils.getActionBarView(activity);
				if (fullscreen) {
					rootLayout.setBackgroundColor(Color.BLACK);
					headerView.setVisibility(View.GONE);
					detailsControls.setVisibility(View.GONE);
					lp.setMargins(0, 0, 0, 0);
					if (actionBar != null) {
						actionBar.setVisibility(View.GONE);
						// While the action bar is hidden, the content view worker is told to
						// ignore its inset; windowed mode turns that back off.
						activity.getContentViewWorker().setIgnoreActionBarInset(true);
					}
					setControlsVisible(true, true);
				} else {
					rootLayout.setBackgroundResource(R.drawable.background_primary);
					headerView.setVisibility(View.VISIBLE);
					detailsControls.setVisibility(View.VISIBLE);
					lp.setMargins(0, 0, 0, getResources().getDimensionPixelSize(R.dimen.content_details_tabs_button_height));
					if (actionBar != null) {
						actionBar.setVisibility(View.VISIBLE);
						activity.getContentViewWorker().setIgnoreActionBarInset(false);
					}

					// Windowed mode resets the fade so the controls stay shown instead of fading
					// out.
					fadeOutAnimation.reset();
					setControlsVisible(true, false);
				}
			}
		}
	}

	/**
	 * With animate true, the view is shown and then fades out through fadeOutAnimation, and
	 * onAnimationEnd hides it. Alpha is forced to full before showing.
	 */
	private void setControlsVisible(boolean visible, boolean animate) {
		View current = getCurrentPageView();
		if (current != null) {
			if (visible) {
				current.setAlpha(1.0F);
				current.postInvalidate();
				current.setVisibility(View.VISIBLE);
				if (animate) {
					current.startAnimation(fadeOutAnimation);
				} else {
					current.setAnimation(null);
				}
			} else {
				current.setAnimation(null);
				current.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * The controls that get shown or faded: the bottom bar on tablets, or the current page's title
	 * view on phones; null if that page isn't built.
	 */
	private View getCurrentPageView() {
		if (isTablet) {
			return bottomControlBar;
		}
		View page = pager.getPage(selectedPage);
		return page == null ? null : page.findViewById(R.id.title);
	}

	@Override
	protected final void onRelatedClicked(ArrayList<CatalogContent> items, int position) {
		CatalogContent current = items.get(position);
		activity.openGallery(current, null, null, items, position, null, 0, false, false);
		// The slideshow stops here when another gallery is opened from the related list.
		setSlideshowEnabled(false);
	}

	@Override
	public final void onPageScrollStateChanged(int state) {
		final int total = adapter.getContentCount();
		if (state == ViewPager.SCROLL_STATE_IDLE) {
			if (selectedPage != total) {
				if (selectedPage == total + 1) {
					openCurrentContent();
					new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
						@Override
						public final void run() {
							goToPage(total);
						}
					}, 1000);
				}
				return;
			}
			// With no content pages, the end page is position 0, where the pager starts, so no
			// transition runs.
			if (total <= 0) {
				return;
			}
			if (!reachedEnd) {
				onTransitionEnd();
				if (fullscreen) {
					setFullscreen(false);
				}
				return;
			}
		} else if (state == ViewPager.SCROLL_STATE_DRAGGING) {
			if (selectedPage == total) {
				reachedEnd = true;
			}
			return;
		}
		reachedEnd = false;
	}

	@Override
	protected final void onTransitionEnd() {
		super.onTransitionEnd();
		if (slideshowActive && !loading) {
			View countdownFrame = pager.findViewById(R.id.next_countdown_frame);
			slideshowTask = null;
			setupCountdown(countdownFrame);
		}
	}

	@Override
	public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		if (activity != null) {
			if (!isTablet && fullscreen) {
				setControlsVisible(true, true);
			}
			if (currentIndex != position) {
				if (position < adapter.getContentCount()) {
					CatalogContent imageData = (CatalogContent) adapter.getImageData(position);
					if (imageData == null && !adapter.isAdAt(position)) {
						return;
					}

					currentIndex = position;
					if (imageData != null) {
						int pageIndex = adapter.getImageIndex(position);
						int pageNum = pageIndex + 1;
						title = imageData.title;
						description = imageData.description;
						viewCount = imageData.viewCount;
						publishDate = imageData.publishDate;
						updateHeader();
						// Example: image index 3 in a gallery of 12 passes 4 and 12 to
						// gallery_index_tablet.
						String pageText = getString(R.string.gallery_index_tablet, pageNum, imageCount);
						activity.setToolbarTitles(getString(R.string.gallery_title_tablet, content.title), pageText);
						if (titleView != null) {
							titleView.setText(title + " " + pageText);
						}
						trackImage(imageData, adapter.getImageIndex(position));
					} else {
						String title = getString(R.string.ad_label);
						if (isTablet) {
							activity.setToolbarTitle(title);
							if (titleView != null) {
								titleView.setText(title);
							}
						} else {
							this.title = title;
							updateHeader();
						}
					}

					setControlsVisible(true, true);
					if (slideshowActive) {
						startSlideshow();
					}
				} else {
					currentIndex = position;
					activity.setToolbarTitle(getString(R.string.gallery_title_tablet, content.title));
					setControlsVisible(false, false);
				}
			}
		}
	}

	@Override
	public final void onPageSelected(int position) {
		if (activity != null) {
			if (position != selectedPage) {
				int count = adapter.getContentCount();
				boolean isNext = position == count;
				if (position < count) {
					DailyTracker.trackPageView(activity, "Gallery");
					if (position > maxPosition) {
						maxPosition = position;
					}
				} else if (isNext) {
					DailyTracker.trackPageView(activity, "Gallery_End");
				}

				// skipTracking is consumed by the first page change after goToPage.
				if (skipTracking) {
					skipTracking = false;
				} else if (position <= count) {
					String currentLabel = getPageLabel(selectedPage);
					String nextLabel = getPageLabel(position);
					// Example: moving from page 3 to page 4 sends 4_from_3 as swipe_right.
					if (position < selectedPage) {
						DailyTracker.trackEventWithValue("Gallery", "swipe_left", nextLabel + "_from_" + currentLabel);
					} else {
						DailyTracker.trackEventWithValue("Gallery", "swipe_right", nextLabel + "_from_" + currentLabel);
					}
				}

				if (isNext) {
					restoreFullscreen = fullscreen;
					activity.supportInvalidateOptionsMenu();
					setControlsVisible(false, false);
				}
				updateLayoutForOrientation(isNext);
			}

			selectedPage = position;
			CatalogContent imageData = (CatalogContent) adapter.getImageData(position);
			isAdPage = adapter.isAdAt(position);
			if (imageData == null) {
				notifyTabChanged(Tab.COMMENTS, false);
				setCommentCount(0);
			} else {
				notifyTabChanged(Tab.COMMENTS, true);
				if (!CatalogUtils.isInlineLayout(activity)) {
					setCommentContent(imageData);
				}
				hasVideo = CatalogUtils.isGifUrl(imageData.getSourceUrl());
				if (CatalogUtils.isInlineLayout(activity)) {
					setCommentCount(imageData.commentCount);
				}
			}
			commentSupport.getTextView().setText("");
			updateIndexText(position);
			activity.supportInvalidateOptionsMenu();

			adapter.onPositionUpdated(position);
		}
	}

	/**
	 * Compact means landscape on the end page. The work runs only when that state changes, and it
	 * depends on screen height in dp. Example: 1080 px at density 3.0 is 360 dp, so the header
	 * stays visible but the layout request or restore still runs.
	 */
	private void updateLayoutForOrientation(boolean isNext) {
		boolean compactLayout = isNext && landscape;
		if (compactLayout != this.compactLayout) {
			this.compactLayout = compactLayout;
			DisplayMetrics metrics = getResources().getDisplayMetrics();
			float height = metrics.heightPixels / metrics.density;
			if (height < 352.0F) {
				headerView.setVisibility(this.compactLayout ? View.GONE : View.VISIBLE);
			}
			if (height < 420.0F) {
				if (this.compactLayout) {
					rootLayout.requestLayout();
				} else {
					dispatcher.onLayoutRestored();
				}
			}
		}
	}

	private String getPageLabel(int position) {
		int total = adapter.getContentCount();
		if (position < total) {
			return Integer.toString(position);
		}
		return position == total ? "end" : "nextPreview";
	}

	/**
	 * Scrolls smoothly and marks the coming change as programmatic so onPageSelected won't log it
	 * as a swipe; no flag is set when already on that page.
	 */
	public final void goToPage(int position) {
		if (position != selectedPage) {
			skipTracking = true;
		}
		pager.setCurrentItem(position, true);
	}

	/**
	 * On the end page, it reads the last image instead. Example: with imageCount 8, the end page
	 * reads position 7, so sharing or commenting there uses that image.
	 */
	private CatalogContent getCurrentImageData() {
		if (adapter == null) {
			return null;
		}
		int index = selectedPage == adapter.getContentCount() ? imageCount - 1 : selectedPage;
		if (index < 0) {
			index = imageCount - 1;
		}
		return (CatalogContent) adapter.getImageData(index);
	}

	@Override
	protected final void postComment(int imageId, int commentPosition) {
		if (activity != null) {
			CatalogContent imageData = getCurrentImageData();
			if (imageData == null) {
				showLoadError("comment on");
			} else {
				super.postComment(imageData.id, commentPosition);
			}
		}
	}

	@Override
	public final void onAnimationStart(Animation animation) {
		if (animation != fadeOutAnimation) {
			super.onAnimationStart(animation);
		}
	}

	@Override
	public final void onAnimationEnd(Animation animation) {
		// The view is hidden only if the fade is still attached; setControlsVisible clears the
		// animation when showing without fade or hiding, so a fade ended that way has no effect.
		if (animation == fadeOutAnimation) {
			View pageView = getCurrentPageView();
			if (pageView != null && pageView.getAnimation() == animation) {
				pageView.setVisibility(View.GONE);
			}
		} else {
			super.onAnimationEnd(animation);
		}
	}

	@Override
	public final void onAnimationRepeat(Animation animation) {
		if (animation != fadeOutAnimation) {
			super.onAnimationRepeat(animation);
		}
	}

	/**
	 * action is inserted into the message, as with comment on or save.
	 */
	private void showLoadError(String action) {
		ThemedDialog dialog = ThemedDialog.create(activity, null, "image_load_error").setTitle(R.string.gallery_image_not_loaded);
		dialog.description = getString(R.string.gallery_image_not_loaded_msg, action);
		dialog.addPrimaryButton(android.R.string.ok, "ok").show(activity);
	}

	@Override
	public final boolean onTouch(View view, MotionEvent event) {
		// The end page has no controls to re-show.
		if (adapter != null && selectedPage != adapter.getContentCount()) {
			setControlsVisible(true, true);
		}
		return false;
	}

	@Override
	public final void onPageClick(int position) {
		// Taps toggle fullscreen on phones only; tablets use the zoom button.
		if (!isTablet) {
			setFullscreen(!fullscreen);
		}
	}

	@Override
	public final void onPageTouched(int position) {
		if (fullscreen) {
			setControlsVisible(true, true);
		}
	}

	/**
	 * Opens the cached content with the player's channel, feed, list and index, this gallery's
	 * related items, and the slideshow and saved fullscreen state so both carry over.
	 */
	private void openCurrentContent() {
		CatalogContent content = getCachedContent();
		if (content != null) {
			activity.openGallery(content, autoPlayer.channel, autoPlayer.feed, autoPlayer.items, autoPlayer.index, relatedItems, 0, slideshowActive, restoreFullscreen);
		}
	}

	@Override
	public final void playNext() {
		openCurrentContent();
	}

	@Override
	public final void setContent(Content content, boolean isHiFi) {
		super.setContent(content, isHiFi);
		if (adapter != null) {
			adapter.setSeriesContent(getCachedContent());
		}
	}

	@Override
	public final String getSubheading() {
		String result = title;
		CatalogContent data = getCurrentImageData();
		return data != null ? data.title : result;
	}

	@Override
	public final String getHeading() {
		if (isAdPage) {
			return null;
		}
		String result = shareUrl;
		CatalogContent data = getCurrentImageData();
		return data != null ? data.shareUrl : result;
	}

	/**
	 * Without storage permission, it requests it with code 201, and onGranted calls savePhoto
	 * again. With permission, it saves the current image, or shows an error if that image isn't
	 * loaded.
	 */
	public final void savePhoto() {
		Context context = BaseApplication.getAppContext();

		if (ActivityCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED) {
			Permissions.requestPermissionsWithRationale(
				this,
				rootView.findViewById(R.id.content_root),
				String.format(getString(
					R.string.permission_write_external_storage_in_rationale)),
				201,
				Manifest.permission.WRITE_EXTERNAL_STORAGE
			);
		} else {
			CatalogContent catalogContent = getCurrentImageData();
			if (catalogContent == null) {
				showLoadError("save");
			} else {
				CatalogUtils.saveImage(activity, catalogContent.getSourceUrl(), catalogContent.shareUrl, "mediasite.example", catalogContent.title, catalogContent.description, catalogContent.publishDate);
			}
		}
	}

	@Override
	public final void setTopPadding(int panelState) {
		activity.onTopMenuStateChanged(panelState);
		if (panelState == 0
			&& (fullscreen || landscape && !isTablet)) {
			setFullscreen(true);
		}
		if (panelState == 0) {
			dispatcher.onPanelExpanded();
		} else if (panelState == 1) {
			stopSlideshow();
		}
	}

	/** Reaching the end of the gallery runs the end-page transition. */
	@Override
	public final void onFinished() {
		onTransitionEnd();
	}

	public final CatalogContent toImageData() {
		return new CatalogContent(content);
	}

	@Override
	public final void onEmptyHook() {
	}

	@Override
	public final void stopSlideshow() {
		super.stopSlideshow();
		if (adapter != null) {
			adapter.hideCountdown();
		}
	}

	/**
	 * Sends two impressions from one builder: first the gallery, with this image as child and its
	 * position, then the image itself, with child and position explicitly cleared.
	 */
	private void trackImage(CatalogContent data, int position) {
		StatsPixelBuilder b = new StatsPixelBuilder().setSiteId(data.siteId)
			.setRequestId(data.title).impression().setValid(true)
			.setType(StatsType.GALLERY);
		b.parent(true).setContentId(contentId).childId(data.id)
			.setRequestType(Content.ContentType2.GALLERY).setPosition(position).send();
		b.parent(false).setContentId(data.id).childId((Integer) null)
			.setRequestType(Content.ContentType2.IMAGE).setPosition(null).send();
	}

	@Override
	public final void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		Permissions.dispatchPermissionResults(permissions, grantResults, this);
	}

	@Override
	public final void onDenied(@NonNull List<String> deniedPermissions) {
		if (deniedPermissions.contains(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
			Permissions.showSettingsSnackbar(
				getString(R.string.permission_write_external_storage_in_settings),
				rootView.findViewById(R.id.content_root),
				Permissions.PermissionResult.WRITE_EXTERNAL_STORAGE_SETTINGS
			);

			Permissions.trackPermissionResult(Permissions.PermissionResult.WRITE_EXTERNAL_STORAGE_DENY);
		}
	}

	@Override
	public final void onGranted(@NonNull List<String> grantedPermissions) {
		if (grantedPermissions.contains(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
			savePhoto();

			Permissions.trackPermissionResult(Permissions.PermissionResult.WRITE_EXTERNAL_STORAGE_ACCEPT);
		}
	}
}
