/*
 * Fills grid cells with each ThumbnailContent's image, an optional title and a loading animation,
 * picking the image URL and the padding from the layout mode. getView keeps a holder in each
 * view's tag and puts the loading view in the image view's own tag. onImageDownloadComplete uses
 * that tag to stop the animation when a download ends. selectedPosition decides which cell gets a
 * coloured border. In the non-full-width portrait path the URL is cropped to thumbnailWidth by
 * thumbnailHeight, so setThumbnailSize must run before those cells are bound, or both sizes are
 * still 0.
 */
package com.sellalia.common.catalog.activity.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.sellalia.common.catalog.R;
import com.sellalia.common.network.ImageDownloader;
import com.sellalia.common.util.AppUtils;
import com.sellalia.common.view.ModifiedConfigLayoutInflater;
import com.sellalia.common.view.image.AnimationImageView;
import com.sellalia.common.view.image.DownloadedImageView;
import com.sellalia.common.view.thumbnail.ThumbnailContent;

/**
 * Builds up a grid of {@link ThumbnailContent} from the given list.
 */
public final class ThumbnailGridAdapter extends ArrayAdapter<ThumbnailContent> implements ImageDownloader.ImageDownloadListener {
    /**
     * Read on every bind in getView; the initial -1 matches no position, so no cell has a border
     * until this is set.
     */
    public int selectedPosition = -1;
    private Context context;
    private int itemLayoutId;
    private int edgePadding;
    private int itemPadding;
    private int thumbnailWidth;
    private int thumbnailHeight;
    /**
     * The initializer value never survives, since the constructor always assigns the argument.
     * true gives edge and item side padding; false gives the landscape or related-thumbnail
     * layouts.
     */
    private boolean fullWidthThumbnails = true;
    private LayoutInflater inflater;
    private int imageBackgroundColor;
    private int selectedBorderWidth;
    private int selectedBorderColor;
    /**
     * Pixel padding on all four sides in the portrait non-full-width path; the bottom uses one
     * pixel less.
     */
    private int relatedPadding;

    /**
     * 
     * @param context The context this will be used in.
     * @param itemLayoutId The item layout to use for each element. Items should contain an
     * {@link AnimationImageView} as {@link R.id#loading} and{@link
     * DownloadedImageView} as {@link R.id#image} and a frame {@link
     * R.id#frame} around those two to handle selection.
     * @param edgePaddingId resource id of the edge padding.
     * @param itemPaddingId resource id of the item padding.
     */
    public ThumbnailGridAdapter(Context context, int itemLayoutId, int edgePaddingId, int itemPaddingId, boolean fullWidthThumbnails) {
        super(context, itemLayoutId);
        this.context = context;
        this.itemLayoutId = itemLayoutId;
        this.fullWidthThumbnails = fullWidthThumbnails;
        // Every cell in getView is inflated through this inflater, not the one ArrayAdapter keeps.
        inflater = ModifiedConfigLayoutInflater.from(context);

        Resources res = context.getResources();
        edgePadding = res.getDimensionPixelOffset(edgePaddingId);
        itemPadding = res.getDimensionPixelOffset(itemPaddingId);

        imageBackgroundColor = ContextCompat.getColor(context, R.color.contentGallery_imageBackground);
        selectedBorderWidth = res.getDimensionPixelSize(R.dimen.content_selected_border_thickness);
        selectedBorderColor = ContextCompat.getColor(context, R.color.content_selected_border);
        relatedPadding = res.getDimensionPixelSize(R.dimen.content_related_thumbnail_padding);
    }

    @Override
    @NonNull
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
    	View view = convertView;
    	ThumbnailViewHolder holder;
    	
        // A fresh view looks up its children once and stores them in a holder; recycled views read
        // the holder back from their tag.
        if (view == null) {
            view = inflater.inflate(itemLayoutId, null);
            holder = new ThumbnailViewHolder();
            holder.frameLayout = (ViewGroup) view.findViewById(R.id.frame);
            holder.imageView = (DownloadedImageView) view.findViewById(R.id.image);
            holder.loadingView = (AnimationImageView) view.findViewById(R.id.loading);
            // onImageDownloadComplete reads this tag back to reach the matching loading view, so
            // the tag must stay a loading view.
            holder.imageView.setTag(holder.loadingView);
            holder.titleView = (TextView) view.findViewById(R.id.title);
            view.setTag(holder);
        } else {
            holder = (ThumbnailViewHolder) view.getTag();
        }

        ThumbnailContent content = getItem(position);
        // The animation restarts on every bind because a recycled cell may still show an earlier
        // image; the download callback stops it.
        holder.loadingView.showAnimation(true);

        // A title view is optional in the item layout, so a null lookup only skips the text.
        if (holder.titleView != null) {
            holder.titleView.setText(content.getTitle());
        }
        
        String url;
        if (fullWidthThumbnails) {
            final int numItems = getCount();
            // With 3 items, position 0 gets edgePadding left and itemPadding right, position 1
            // gets itemPadding on both sides, and position 2 gets itemPadding left and edgePadding
            // right. A single item gets edgePadding on both sides.
            final int leftPadding = (position == 0) ? edgePadding : itemPadding;
            final int rightPadding = (position == numItems - 1) ? edgePadding : itemPadding;
            view.setPadding(leftPadding, 0, rightPadding, 0);
            url = content.getThumbnailUrl(context, 0, 1);
            holder.imageView.download(url, imageBackgroundColor, this);

            if (holder.titleView != null) {
                holder.titleView.setText(content.getTitle());
            }
        } else {

            // Landscape or extra-large screens use the same URL as full-width mode, with a fixed
            // raw-pixel padding of 13, 13, 13, 5.
            if (AppUtils.isLandscape(context) || AppUtils.isXLargeScreen()) {
                url = content.getThumbnailUrl(context, 0, 1);
                holder.imageView.download(url, imageBackgroundColor, this);
                view.setPadding(13, 13, 13, 5);
            } else {
                // The URL is cropped to the size from setThumbnailSize. The minimum height keeps
                // the cell from collapsing while the image loads.
                url = content.getThumbnailUrl(context, false);
                url = AppUtils.getCroppedUrl(url, thumbnailWidth, thumbnailHeight);
                holder.imageView.download(url, imageBackgroundColor, this);
                holder.imageView.setMinimumHeight(thumbnailHeight);
                view.setPadding(relatedPadding, relatedPadding, relatedPadding, relatedPadding - 1);
            }
            
            // The frame height is 9/16 of the parent's measured width, using integer math: 1080
            // gives 9720 / 16 = 607. Before the parent is measured its width is 0, so the height
            // becomes 0.
            int parentWidth = parent.getMeasuredWidth();
            AppUtils.setLayoutSize(holder.frameLayout, -3,
                    parentWidth * 9 / 16);
        }

        // Padding the frame by the border width and filling its background lets the colour show
        // only as a border around the children. The else branch resets both values, because
        // recycled views may have been selected before.
        if (position == selectedPosition) {
            holder.frameLayout.setPadding(
                    selectedBorderWidth,
                    selectedBorderWidth,
                    selectedBorderWidth,
                    selectedBorderWidth);
            holder.frameLayout.setBackgroundColor(selectedBorderColor);
        } else {
        	holder.frameLayout.setPadding(0, 0, 0, 0);
            ViewCompat.setBackground(holder.frameLayout, null);
        }

        return view;
    }

    @Override
    public void onImageDownloadComplete(ImageView imageView, boolean fromCache) {
        // The tag was set in getView, so this cast holds only for image views created by this
        // adapter.
        AnimationImageView loadingView = (AnimationImageView) imageView.getTag();
        loadingView.showAnimation(false);
    }

    /**
     * Only the cropped portrait path reads these values, and only cells bound after this call pick
     * them up.
     */
    public void setThumbnailSize(int width, int height) {
        thumbnailWidth = width;
        thumbnailHeight = height;
    }
    
    /**
     * Lookups cached per inflated cell so rebinding skips findViewById.
     */
    private static final class ThumbnailViewHolder {
    	public ViewGroup frameLayout;
    	public DownloadedImageView imageView;
    	public AnimationImageView loadingView;
    	public TextView titleView;
    }
}
