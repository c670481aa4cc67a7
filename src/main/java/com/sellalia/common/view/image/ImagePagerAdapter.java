/*
 * Supplies the pages of an image gallery pager, where each position shows a downloaded image, an
 * inline ad page or, past the content, a next-series page. Positions are laid out as the images
 * with ad pages interleaved at adPositions, then the optional next-series pages; getImageData and
 * getImageIndex map a position back to an image index by subtracting the ads before it.
 * instantiateItem tags each page with its position and each image view with its page, URL and
 * position, which getItemPosition, getViewAt, getPosition and the download callback read back.
 * setImages and setNextSeries apply their changes on the main thread before refreshing the pages.
 */
package com.sellalia.common.view.image;

import android.content.Context;
import android.os.Looper;
import android.support.v4.view.PagerAdapter;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.sellalia.common.R;
import com.sellalia.common.network.ImageDownloader;
import com.sellalia.common.util.AppUtils;
import com.google.android.gms.ads.doubleclick.PublisherAdView;

import java.util.ArrayList;

/**
 * Subclasses build the page layouts; every image page must contain a view with id loading, which
 * instantiateItem uses without a null check, and, when it has data, an image view with id image.
 */
public abstract class ImagePagerAdapter<T extends DownloadableContent> extends PagerAdapter implements
	View.OnClickListener, View.OnTouchListener, ImageDownloader.ImageDownloadListener {
	
	/**
	 * Receives clicks and touches on pages, reported with the page's position tag.
	 */
	public interface OnPageTouchEventListener {
		
		public void onPageClick(int position);
		
		public void onPageTouched(int position);
		
	}
	
	private final Context ctx;
	private final ImageViewPager pager;
	private ArrayList<T> images;
	/**
	 * Each of these two adds one page to getCount when non-null.
	 */
	private Object nextSeriesData;
	private T nextSeriesFirstImage;
	
	private OnPageTouchEventListener listener;
	
	/**
	 * Number of image pages; it can exceed the size of images, and pages past the list are built
	 * with null data.
	 */
	private int count;
	
	/**
	 * Pager positions of ad pages; insertAdView only appends at or past the last entry, so the
	 * list never decreases.
	 */
	private ArrayList<Integer> adPositions;
	/**
	 * The single ad view that every ad page is built from; each insertAdView call replaces it,
	 * even when the position is rejected.
	 */
	private PublisherAdView adView;
	/**
	 * Highest position instantiated so far, used so that a new ad never lands on a page that is
	 * already built.
	 */
	private int lastPositionLoaded;
	
	public ImagePagerAdapter(Context ctx, ImageViewPager pager, int imageCount) {
		super();
		
		this.ctx = ctx;
		this.pager = pager;
		this.count = imageCount;
	}
	
	public void setOnPageTouchEventListener(OnPageTouchEventListener listener) {
		this.listener = listener;
	}
	
	/**
	 * Setting the images and count together on the main thread keeps getCount and getImageData
	 * consistent while the pager lays out.
	 */
	public void setImages(final ArrayList<T> images, final int imageCount) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				ImagePagerAdapter.this.images = images;
				count = imageCount;
				
				// Clearing the page tags makes getItemPosition report POSITION_NONE, so every page is recreated
				int childCount = pager.getChildCount();
				for (int i = 0; i < childCount; i++) {
					pager.getChildAt(i).setTag(null);
				}
				
				notifyDataSetChanged();
			}
		});
	}
	
	/**
	 * Accepts a position only when there are no ads yet or it is at or past the last ad; the
	 * position is then moved past the highest built page and dropped if it lies beyond the
	 * content. Example: with 10 images, no ads and pages up to 4 built, a request for 3 becomes 5
	 * and is added because 5 < 10.
	 */
	public void insertAdView(PublisherAdView adView, int position) {
		this.adView = adView;
		
		if (adPositions == null || position >= adPositions.get(adPositions.size() - 1)) {
			if (position <= lastPositionLoaded) {
				position = lastPositionLoaded + 1;
			}
			
			if (position < count + getAdCount()) {
				if (adPositions == null) {
					adPositions = new ArrayList<Integer>();
				}
				adPositions.add(position);
				notifyDataSetChanged();
			}
		}
	}
	
	public void setNextSeries(final Object nextSeriesData, final T nextSeriesFirstImage) {
		runOnUiThread(new Runnable() {
			public void run() {
				ImagePagerAdapter.this.nextSeriesData = nextSeriesData;
				ImagePagerAdapter.this.nextSeriesFirstImage = nextSeriesFirstImage;
				notifyDataSetChanged();
			}
		});
	}
	
	/**
	 * Runs inline on the main thread so the caller sees the change at once; from any other thread
	 * the runnable is posted instead.
	 */
	public void runOnUiThread(Runnable runner) {
		if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
			runner.run();
		} else {
			AppUtils.postToMainThread(runner);
		}
	}
	
	public Object getNextSeriesData() {
		return nextSeriesData;
	}
	
	public T getNextSeriesFirstImage() {
		return nextSeriesFirstImage;
	}
	
	/**
	 * Subtracts one for every ad before the position; returns null for an ad page or an image not
	 * yet in the list. Past the content it returns nextSeriesFirstImage, except at the position of
	 * the next-series page. Example: with ads at 3 and 7, position 5 gives image 4 and position 7
	 * gives null.
	 */
	public T getImageData(int position) {
		int contentCount = getContentCount();
		if (images != null && position >= 0 && position < contentCount) {
			boolean isAd = false;
			int newPosition = position;
			if (adPositions != null) {
				for (Integer adPosition : adPositions) {
					if (adPosition < position) {
						newPosition--;
					} else if (adPosition == position) {
						isAd = true;
						break;
					}
				}
			}
			
			if (!isAd && newPosition < images.size()) {
				return images.get(newPosition);
			}
		} else if ((nextSeriesData == null && position == contentCount) || position > contentCount) {
			return nextSeriesFirstImage;
		}
		return null;
	}
	
	/**
	 * imageData may be null when the image list is shorter than the count.
	 */
	protected abstract ViewGroup getView(int position, T imageData, ViewGroup parent);
	
	protected abstract ViewGroup getAdView(PublisherAdView adView, ViewGroup parent);
	
	protected abstract ViewGroup getNextSeriesView(Object data, ViewGroup parent);
	
	@Override
	public View instantiateItem(ViewGroup container, int position) {
		// insertAdView reads this maximum to keep new ads off built pages.
		lastPositionLoaded = Math.max(position, lastPositionLoaded);
		
		ViewGroup view;
		// The next-series page sits directly after the content and only appears when there is at
		// least one image.
		if (nextSeriesData != null && position == getContentCount() && this.count > 0) {
			view = getNextSeriesView(nextSeriesData, container);
		} else {
			boolean isAd = false;
			if (adPositions != null) {
				for (Integer adPosition : adPositions) {
					if (position == adPosition) {
						isAd = true;
						break;
					}
				}
			}
			
			if (isAd) {
				view = getAdView(adView, container);
				// Ad pages have no download, so their loading indicator is stopped here.
				AnimationImageView loading = (AnimationImageView) view.findViewById(R.id.loading);
				if (loading != null) {
					loading.showAnimation(false);
				}
			} else {
				T imageData = getImageData(position);
				
				view = getView(position, imageData, container);
				AnimationImageView loading = (AnimationImageView) view.findViewById(R.id.loading);
				// The indicator runs until onImageDownloadComplete stops it.
				loading.showAnimation(true);
				
				if (imageData != null) {
					DownloadedImageView imageView = (DownloadedImageView) view.findViewById(R.id.image);
					imageView.setOnTouchListener(this);
					
					if (imageView instanceof ScalingImageView) {
						ScalingImageView scalingImage = (ScalingImageView) imageView;
						scalingImage.setScalingImageListener(pager);
					}
					
					String url = imageData.getSourceUrl();
					
					// onImageDownloadComplete and getPosition read this array by index, so its
					// order must stay page root, URL, position.
					imageView.setTag(new Object[] { view, url, position });
					
					// Devices with a memory class of 20 or more get the plain download; others
					// also pass the pager's width and height to the download.
					if (AppUtils.getMemoryClass(ctx) >= 20) {
						imageView.download(url, 0, this);
					} else {
						imageView.download(url, 0, this, 1, pager.getWidth(), pager.getHeight());
					}
				}
				view.setOnClickListener(this);
			}
		}
		container.addView(view, 0);
		// This tag is what getItemPosition, getViewAt and the click and touch handlers read;
		// setImages clears it to force a rebuild.
		view.setTag(position);
		
		return view;
	}
	
	@Override
	public int getItemPosition(Object object) {
		Object tag = ((View) object).getTag();
		return tag == null ? POSITION_NONE : (Integer) tag;
	}
	
	/**
	 * When the page shows its image, touches are not handed straight to the child and the scaling
	 * view reports its values again; a page without a visible image, such as an ad or a failed
	 * load, gets touches passed straight through.
	 */
	public void onPositionUpdated(int position) {
		ViewGroup pageView = getViewAt(position);
		if (pageView != null) {
			View view = pageView.findViewById(R.id.image);
			boolean imageVisible = view != null && view.getVisibility() == View.VISIBLE;
			pager.immediatelyPassTouchEventsToChild(!imageVisible);
			
			if (imageVisible && view instanceof ScalingImageView) {
				((ScalingImageView) view).notifyScalingImageValuesChanged();
			}
		}
	}
	
	/**
	 * Linear scan of the pager's children by position tag; null when that page is not currently
	 * built.
	 */
	public ViewGroup getViewAt(int position) {
		ViewGroup found = null;
		int count = pager.getChildCount();
		for (int i = 0; i < count; i++) {
			ViewGroup pageView = (ViewGroup) pager.getChildAt(i);
			Object tag = pageView.getTag();
			if (tag != null && position == (Integer) tag) {
				found = pageView;
				break;
			}
		}
		return found;
	}
	
	public boolean isAdAt(int position) {
		if (adPositions != null) {
			for (Integer adPosition : adPositions) {
				if (position == adPosition) {
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Same mapping as getImageData without bounds checks, giving -1 for an ad page; with ads at 2
	 * and 4, position 6 gives image 4.
	 */
	public int getImageIndex(int position) {
		int index = position;
		if (adPositions != null) {
			for (Integer adPosition : adPositions) {
				if (adPosition < position) {
					index--;
				} else if (adPosition == position) {
					index = -1;
					break;
				}
			}
		}
		return index;
	}
	
	@Override
	public final void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}
	
	public int getImageCount() {
		return count;
	}
	
	public int getAdCount() {
		return adPositions == null ? 0 : adPositions.size();
	}
	
	/**
	 * Images plus ad pages, without the next-series pages.
	 */
	public int getContentCount() {
		return count + (adPositions == null ? 0 : adPositions.size());
	}
	
	@Override
	public int getCount() {
		// Example: 10 images, 1 ad and both next-series values set give 13 pages.
		int contentCount = getContentCount();
		return (nextSeriesData == null ? 0 : 1) + contentCount + (nextSeriesFirstImage == null ? 0 : 1);
	}
	
	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}
	
	/**
	 * Only valid for image views set up by instantiateItem, which stores the position as the third
	 * tag element.
	 */
	public int getPosition(DownloadedImageView imageView) {
		return (Integer) ((Object[]) imageView.getTag())[2];
	}
	
	@Override
	public void onImageDownloadComplete(ImageView imageView, final boolean success) {
		Object[] tag = (Object[]) imageView.getTag();
		final ViewGroup root = (ViewGroup) tag[0];
		final String url = (String) tag[1];
		final int position = (Integer) tag[2];
		final AnimationImageView loading = (AnimationImageView) root.findViewById(R.id.loading);
		
		if (success) {
			imageView.postInvalidate();
		}
		AppUtils.postToMainThread(new Runnable() {
			@Override
			public void run() {
				loading.showAnimation(false);
				if (!success) {
					if (pager.getCurrentItem() == position) {
						pager.immediatelyPassTouchEventsToChild(true);
					}
					onErrorLoadingImage(root, url, position);
				}
			}
		});
	}
	
	protected abstract void onErrorLoadingImage(ViewGroup root, String url, int position);
	
	/**
	 * Undoes a failed load's state (indicator on, image visible, page clickable, touches no longer
	 * passed straight through on the current page) and downloads again with the same memory-class
	 * rule as instantiateItem.
	 */
	public void retryImageDownload(ViewGroup view, DownloadedImageView imageView, String url, int position) {
		AnimationImageView loading = (AnimationImageView) view.findViewById(R.id.loading);
		loading.showAnimation(true);
		imageView.setVisibility(View.VISIBLE);
		view.setClickable(true);
		
		if (pager.getCurrentItem() == position) {
			pager.immediatelyPassTouchEventsToChild(false);
		}
		
		if (AppUtils.getMemoryClass(ctx) >= 20) {
			imageView.download(url, 0, this);
		} else {
			imageView.download(url, 0, this, 1, pager.getWidth(), pager.getHeight());
		}
	}
	
	@Override
	public void onClick(View view) {
		boolean zoomedImageClicked = false;
		if (pager.isChildDragEnabled()) {
			DownloadedImageView imageView = (DownloadedImageView) pager.getCurrentPage().findViewById(R.id.image);
			if (imageView instanceof ScalingImageView) {
				((ScalingImageView) imageView).resetImageSize();
				zoomedImageClicked = true;
			}
		}
		
		if (!zoomedImageClicked && listener != null) {
			listener.onPageClick(getItemPosition(view));
		}
	}
	
	@Override
	public boolean onTouch(View view, MotionEvent event) {
		if (listener != null) {
			listener.onPageTouched(getItemPosition(view.getParent()));
		}
		return false;
	}
	
}
