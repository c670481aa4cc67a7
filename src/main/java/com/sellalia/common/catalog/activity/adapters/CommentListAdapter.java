/*
 * Shows a content item's comments with endless paging. setPage reloads the wrapped
 * CommentArrayAdapter from the comments already on the page, and re-enables appending when fewer
 * than commentCount are present or when comments are absent. EndlessAdapter then calls
 * cacheInBackground, which fetches the next page through a CommentPager kept per content id and
 * stores the result in the comments field. appendCachedData then moves that field into the wrapped
 * adapter. CommentListListener receives total and loading updates, and CommentArrayAdapter renders
 * each row, starting an avatar download whose spinner is stopped in onImageDownloadComplete.
 */
package com.sellalia.common.catalog.activity.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.commonsware.cwac.endless.EndlessAdapter;
import com.sellalia.common.catalog.R;
import com.sellalia.common.catalog.content.CatalogContent;
import com.sellalia.common.catalog.content.Comment;
import com.sellalia.common.catalog.feed.CommentPager;
import com.sellalia.common.catalog.util.CatalogUtils;
import com.sellalia.common.network.ImageDownloader;
import com.sellalia.common.util.DebugLog;
import com.sellalia.common.view.ModifiedConfigLayoutInflater;
import com.sellalia.common.view.image.AnimationImageView;
import com.sellalia.common.view.image.DownloadedImageView;

import java.util.ArrayList;

public final class CommentListAdapter extends EndlessAdapter {
	
	/**
	 * Held only in appendCachedData.
	 */
	protected final Object lock = new Object();
	/**
	 * Set to -1 when the page arrives without comments, meaning the total is not yet known.
	 */
	protected int totalCount;
	protected CommentListListener listener;
	/**
	 * Carries one fetched page from cacheInBackground to appendCachedData; it is set back to null
	 * once appended.
	 */
	protected ArrayList<Comment> comments;
	
	private final Class<?> tag = getClass();
	private CatalogContent currentPage;
	private int contentId;
	/**
	 * Kept across setPage calls for the same content id, so paging continues from where it
	 * stopped; a new id discards it and paging starts over.
	 */
	private CommentPager commentPager;
	
	public CommentListAdapter(Context context) {
		// The wrapped CommentArrayAdapter holds the rows, and the layout id gives the pending row
		// shown while a page loads.
		super(context, new CommentArrayAdapter(context), R.layout.dark_loading_data_item);
	}
	
	@Override
	protected void appendEmptyDataToSmoothScroll() { }
	
	public void setListener(CommentListListener listener) {
		this.listener = listener;
	}
	
	public synchronized void setPage(CatalogContent page) {
		if(page != null) {
			// Appending is stopped before the adapter is cleared so the reload starts from an
			// empty list.
			this.stopAppending();
			final CommentArrayAdapter adapter = (CommentArrayAdapter)this.getWrappedAdapter();
			adapter.clear();
			this.currentPage = page;
			// The id comparison must happen before contentId is overwritten.
			if(this.contentId != page.id) {
				this.commentPager = null;
			}
			this.contentId = page.id;
			if(page.comments != null) {
				this.totalCount = currentPage.commentCount;
				for(Comment m : page.comments) {
					adapter.add(m);
				}
				if(this.listener != null) {
					this.listener.onTotalChanged(totalCount);
				}
				// For example, 10 comments with a commentCount of 25 restart appending so the
				// remaining 15 are fetched page by page.
				if(page.comments.size() < this.totalCount) {
					restartAppending();
					expandList();
				}
			} else {
				// With no comments on the page the total is unknown, so loading is always
				// attempted.
				this.totalCount = -1;
				restartAppending();
				expandList();
			}
			this.notifyDataSetChanged();
		}
	}

	@Override
	protected boolean cacheInBackground() {
		// The fields are read once into locals because this runs on a background thread while
		// setPage may change them.
		CatalogContent page = this.currentPage;
		int contentId = this.contentId;
		if(page != null && contentId != 0) {
			if(commentPager == null) {
				commentPager = new CommentPager(contentId, page.siteId);
			}
			
			// in case the comments haven't been initialized yet
			if (page.comments == null) {
				page.comments = new ArrayList<Comment>();
			}
			
			// check if still more data to fetch
			boolean shouldFetchMore = commentPager.pageNumber != -1;
			if(shouldFetchMore) {
				comments = commentPager.loadNextPage();
				if(comments != null && !comments.isEmpty()) {
					this.totalCount = commentPager.totalCount;
					page.comments.addAll(comments);
					// Writing the total back to the page means a later setPage with this same page
					// uses the updated count.
					page.commentCount = this.totalCount;
					if(this.listener != null) {
						this.listener.onLoadingChanged(true);
						this.listener.onTotalChanged(this.totalCount);
					}
				} else {
					// no comments were loaded, so stop appending
					CatalogUtils.postToMainThread(new Runnable() {
						@Override
						public void run() {
							stopAppending();
						} 
					});
					if(this.listener != null) {
						if(comments == null) {
							this.listener.onLoadingChanged(false);
						} else {
							this.listener.onLoadingChanged(true);
							this.listener.onTotalChanged(this.totalCount);
						}
					}
				}
			}
		}
		
		// Returns true whenever the field holds a list, even an empty one; in the empty case
		// paging ends through the posted stopAppending.
		return comments == null ? false : true;
	}

	@Override
	protected void appendCachedData() {
		synchronized (lock) {
			// The field can be null here after a failed or skipped fetch.
			if (comments != null) {
				final CommentArrayAdapter adapter = (CommentArrayAdapter)this.getWrappedAdapter();
				for (final Comment m : comments) {
					adapter.add(m);
				}
				// Clearing the field prevents the same page from being appended twice, and it
				// makes a later skipped fetch return false.
				comments = null;
			}
		}
	}
	
	@Override
	protected View getPendingView(final ViewGroup parent) {
		View pendingView = null;
		// If the super call or the cast fails, a warning is logged and whatever view was obtained,
		// possibly null, is returned.
		try {
			 pendingView = super.getPendingView(parent);
			final AnimationImageView loadingView = (AnimationImageView)pendingView.findViewById(R.id.loading);
			if(loadingView != null)
				loadingView.showAnimation(true);
		} catch(Exception e) {
			DebugLog.logWarn(tag, "Error in getPendingView");
		}
        return pendingView;
    }
	
	//*************************************************
	// Inner classes
	
	static final class CommentArrayAdapter extends ArrayAdapter<Comment> implements ImageDownloader.ImageDownloadListener {
	
		private static final int itemLayoutId = R.layout.content_details_comment_item;
	
		private int profileBackgroundColor;
		private LayoutInflater inflater;
		private Resources resources;
		private final int avatarSize;
	
		public CommentArrayAdapter(Context context) {
			super(context, itemLayoutId);
			this.inflater = ModifiedConfigLayoutInflater.from(context);
			this.resources = context.getResources();
			this.profileBackgroundColor = resources.getColor(R.color.contentGallery_imageBackground);
			// Thirty dp converted to pixels; this is both the avatar width and the extra indent
			// applied to replies.
			avatarSize = (int)CatalogUtils.dpToPx(context, 30.0F);
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// use the ListView cached views to speed up rendering
	    	CommentViewHolder viewHolder;
			if (convertView == null) {
				// initialize the view objects first time
		    	convertView = inflater.inflate(itemLayoutId, null);
		    	viewHolder = new CommentViewHolder();
	    		viewHolder.profileImage = (DownloadedImageView)convertView.findViewById(R.id.profile_image);
	    		viewHolder.loadingView = (AnimationImageView)convertView.findViewById(R.id.loading);
	    		// The loading view is stored as the profile image's tag so the download callback
	    		// can find it.
	    		viewHolder.profileImage.setTag(viewHolder.loadingView);
	    		viewHolder.nameView = (TextView)convertView.findViewById(R.id.name);
	    		viewHolder.postTimeView = (TextView)convertView.findViewById(R.id.post_time);
	    		viewHolder.descriptionView = (TextView)convertView.findViewById(R.id.description);
	    		convertView.setTag(viewHolder);
			} else {
				// nothing special needed for the view objects
				viewHolder = (CommentViewHolder)convertView.getTag();
			}
			// Row data is bound only while the parent is visible; otherwise the view is returned
			// with whatever it showed before.
			if(parent.getVisibility() == View.VISIBLE) {
				final Comment m = this.getItem(position);
		    	viewHolder.loadingView.showAnimation(true);
				viewHolder.profileImage.download(m.avatarUrl, profileBackgroundColor, this);
				FrameLayout profileImageFrame = (FrameLayout)convertView.findViewById(R.id.profile_image_frame);
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)profileImageFrame.getLayoutParams();
				params.leftMargin = resources.getDimensionPixelSize(R.dimen.content_details_margin);
				// The margin is reset on every bind because recycled rows keep their old params; a
				// reply (parentId above 0) is shifted right by one avatar width.
				if(m.parentId > 0) params.leftMargin += avatarSize;
	    		viewHolder.nameView.setText(m.authorName);
	    		if(m.createdAt == null) {
	    			viewHolder.postTimeView.setVisibility(View.GONE);
	    		} else {
	    			viewHolder.postTimeView.setText(" - " + CatalogUtils.getTimeAgo(m.createdAt));
	    			viewHolder.postTimeView.setVisibility(View.VISIBLE);
	    		}
	    		viewHolder.descriptionView.setText(m.text);
			}
			return convertView;
		}

		@Override
		public void onImageDownloadComplete(final ImageView view, boolean success) {
			// Called whether or not the download succeeded; it stops the spinner found in the
			// image's tag.
			final AnimationImageView loadingView = (AnimationImageView)view.getTag();
			loadingView.showAnimation(false);
		}
		
		private static final class CommentViewHolder {
			public DownloadedImageView profileImage;
			public AnimationImageView loadingView;
			public TextView nameView;
			public TextView postTimeView;
			public TextView descriptionView;
		}
	}
	
	public static interface CommentListListener {
		
		void onTotalChanged(int newTotal);
		/**
		 * Receives false only when the pager returned null; a fetched list, even an empty one,
		 * gives true.
		 */
		void onLoadingChanged(boolean success);
		
	}
}
