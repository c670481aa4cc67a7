/*
 * Represents a page module that shows one piece of content as a thumbnail tile, and parcels it
 * along with a flag. On creation from JSON the flag comes from
 * CatalogPrefs.updateModuleLatestContent, given the module id and the current content id, and
 * getFlagResId turns it into a flag drawable. Two thumbnail methods build cropped image URLs from
 * the module's collection assets: one sized to the screen and one sized by a style number, the
 * latter cached per style. The text, count and preroll getters return fixed null or zero values.
 */
package com.sellalia.common.catalog.feed;

import android.content.Context;
import android.content.res.Resources;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.DisplayMetrics;

import com.sellalia.common.BaseApplication;
import com.sellalia.common.catalog.R;
import com.sellalia.common.catalog.util.CatalogPrefs;
import com.sellalia.common.network.content.ContentBase;
import com.sellalia.common.network.content.ContentModule;
import com.sellalia.common.network.content.PageModule;
import com.sellalia.common.util.AppUtils;
import com.sellalia.common.view.thumbnail.ThumbnailContent;

import org.json.JSONException;
import org.json.JSONObject;

public class SingleContentItem extends ContentModule implements Parcelable, ThumbnailContent {

	public boolean flagged;

	public SingleContentItem(Parcel source) {
		super(source);
		// The flag is read as one byte after the superclass fields, matching writeToParcel.
		flagged = (source.readByte() != 0);
	}

	public SingleContentItem(JSONObject root) throws JSONException {
		super(root);
		Context context = BaseApplication.getAppContext();
		// A module with no content passes 0 as the content id.
		flagged = CatalogPrefs.updateModuleLatestContent(context, id, content != null ? content.id : 0);
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		dest.writeByte((byte) (flagged ? 1 : 0));
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public String getTitle() {
		return null;
	}

	@Override
	public String getDescription() {
		return null;
	}

    @Override
    public String getContentPartnerName() {
        return null;
    }

	@Override
	public int getPrerollAllowed() {
		return 0;
	}

	protected String heroThumbnailUrl;
	private int lastThumbnailStyle;
	private String cachedThumbnailUrl;

	@Override
	public String getThumbnailUrl(Context context, boolean resize) {
		// The hero asset URL is looked up once and kept; a null lookup result is retried on the
		// next call.
		if (heroThumbnailUrl == null) {
            final String rawTag = ContentBase.AssetType.COLLECTION_HERO.tag;
            final ContentBase.AssetType cleanedTag = ContentBase.assetTypesByTag.get(rawTag);
			heroThumbnailUrl = assets.get(cleanedTag);
        }

		String url = heroThumbnailUrl;
		if (resize && url != null && context != null) {
			DisplayMetrics dm = context.getResources().getDisplayMetrics();
			int containerWidth = context.getResources().getDimensionPixelSize(R.dimen.max_thumbnail_width);
			int containerHeight = context.getResources().getDimensionPixelSize(R.dimen.max_thumbnail_height);

			// The check below compares aspect ratios without division. Example: a 1080x1920 screen
			// gives 9720 <= 15360, so width 1080 and height 1215; a 1920x1080 screen gives 17280 >
			// 8640, so height 1080 and width 960.
			int width, height;
			// Limit the screen area to an 8:9 aspect ratio
			if (dm.widthPixels * 9 <= dm.heightPixels * 8) {
				width = dm.widthPixels;
				height = width * 9 / 8;
			}
			else {
				height = dm.heightPixels;
				width = height * 8 / 9;
			}

			// Fit within the maximum thumbnail size
			width = Math.min(width, containerWidth);
			height = Math.min(height, containerHeight);

			// Each side was capped on its own, so the 8:9 shape is lost once only one cap applies.
			url = AppUtils.getCroppedUrl(url, width, height);
		}


		return url;
	}

	@Override
	public String getThumbnailUrl(Context context, int folder, int style) {
		// The cached url depends on the style, so drop it when the style changes
		if (style != lastThumbnailStyle) {
			cachedThumbnailUrl = null;
			lastThumbnailStyle = style;
		}

		// Only a non-null URL is cached, so a missing asset is looked up again on each call;
		// lastThumbnailStyle starts at 0 alongside an empty cache, so style 0 needs no reset.
		String url = cachedThumbnailUrl;
		if (url == null) {
			// Phones use the vertical collection thumbnail for every style except 2; style 2 and
			// non-phone devices use the hero asset.
			boolean useVert = style != 2
					&& AppUtils.getDeviceType(context.getResources().getConfiguration()) == AppUtils.DeviceType.PHONE;
			if (useVert) {
				url = getAsset(ContentBase.AssetType.COLLECTION_THUMB);
			} else {
				url = getAsset(ContentBase.AssetType.COLLECTION_HERO);
			}

			if (url != null) {
				int containerWidth = context.getResources().getDimensionPixelSize(R.dimen.max_thumbnail_width);
				int containerHeight = context.getResources().getDimensionPixelSize(R.dimen.max_thumbnail_height);

				int widthResId, heightResId;
				// Style 1 picks medium sizes, series-medium when vertical; style 2 picks large;
				// any other value falls back to small.
				switch (style) {
					case 1:
						if (useVert) {
							widthResId = R.dimen.thumbnail_series_medium_width;
							heightResId = R.dimen.thumbnail_series_medium_height;
						} else {
							widthResId = R.dimen.thumbnail_medium_width;
							heightResId = R.dimen.thumbnail_medium_height;
						}
						break;
					case 2:
						widthResId = R.dimen.thumbnail_large_width;
						heightResId = R.dimen.thumbnail_large_height;
						break;
					default:
						widthResId = R.dimen.thumbnail_small_width;
						heightResId = R.dimen.thumbnail_small_height;
						break;
				}
				Resources r = context.getResources();
				// Each side is capped by the same maximum thumbnail dimensions used by the
				// screen-sized method.
				int width = Math.min(r.getDimensionPixelSize(widthResId), containerWidth);
				int height = Math.min(r.getDimensionPixelSize(heightResId), containerHeight);
				url = AppUtils.getCroppedUrl(url, width, height);
				cachedThumbnailUrl = url;
			}
		}
		return url;
	}

	@Override
	public int getFlagResId(int contentType) {
		// The contentType argument does not change the result; only the stored flag does.
		return this.flagged ? R.drawable.flag : 0;
	}

	@Override
	public int getCommentCount() {
		return 0;
	}

	@Override
	public int getVideoCount() {
		return 0;
	}

	public static final Creator<SingleContentItem> CREATOR = new Creator<SingleContentItem>() {
		@Override
		public SingleContentItem createFromParcel(Parcel source) {
			return new SingleContentItem(source);
		}

		@Override
		public SingleContentItem[] newArray(int size) {
			return new SingleContentItem[size];
		}
	};

	public static final class SingleContentFactory implements PageModuleFactory {
		@Override
		public String getTypeName() {
			return "single";
		}

		@Override
		public PageModule create(JSONObject json) throws JSONException {
			// Unlike the next-content factory, this one returns the module even when it has no
			// content.
			return new SingleContentItem(json);
		}
	}

}
