/*
 * Feeds a list with one social header row followed by the settings rows of the first Category.
 * getItem maps position 0 to the header and position n to items[n - 1], and getItemViewType,
 * getItemId and getView all derive their answers from it. getView inflates one of two layouts and
 * caches the child views in a holder stored as the row's tag. The row count is a static field
 * summed by the Category constructor, so the enum must be initialized before getCount is used; the
 * static block forces this. Settings row clicks come back to onClick, which reads the holder from
 * the tag and hands its item to the ItemClickListener.
 */
package com.sellalia.common.catalog.activity.adapters;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.sellalia.common.social.twitter.TwitterHelper;
import com.sellalia.common.catalog.R;
import com.sellalia.common.catalog.contentdetails.AboutUsFragment;
import com.sellalia.common.catalog.tracking.DailyTracker;
import com.sellalia.common.view.ModifiedConfigLayoutInflater;
import com.sellalia.common.view.image.AnimationImageView;

import java.text.MessageFormat;
import java.text.NumberFormat;

public final class AboutUsAdapter extends BaseAdapter implements View.OnClickListener {

	public enum Category {
		/**
		 * The single constant adds 1 + 3 = 4 to itemCount, which makes getCount return 4.
		 */
		CATEGORY(SocialHeader.ABOUT_US, 
				SettingsItem.CONTACT_US,
				SettingsItem.SERVICE_TERMS,
				SettingsItem.PRIVACY_POLICY);

		private Category(SocialHeader header, SettingsItem... items) {
			this.header = header;
			this.items = items;
			// This runs once per constant while the enum initializes, counting one row for the
			// header plus one row per item.
			AboutUsAdapter.itemCount += (1 + items.length);
		}

		public final SocialHeader header;
		public final SettingsItem[] items;
	}

	public static enum SocialHeader {
		ABOUT_US;

		/**
		 * Both counts live on the enum singleton, so every adapter instance shares them. getView
		 * treats a value above 0 as a count to display and a twitterCount of -1 as no followers; 0
		 * leaves the loading views untouched.
		 */
		public int facebookCount = 0;
		public int twitterCount = 0;
	}

	public enum SettingsItem {
		CONTACT_US(R.string.settings_item_contact_us_title, R.string.settings_item_contact_us_description),
		SERVICE_TERMS(R.string.settings_item_terms_title, R.string.settings_item_terms_description),
		PRIVACY_POLICY(R.string.settings_item_privacy_title, R.string.settings_item_privacy_description);

		private SettingsItem(int strTitleRid, int strDescrRid) {
			this.titleRes = strTitleRid;
			this.descriptionRes = strDescrRid;
		}

		public final int titleRes;
		public final int descriptionRes;
	}

	/**
	 * Stored as the tag of each settings row; item is rewritten on every bind, so onClick reports
	 * the row's current item even after the row has been recycled.
	 */
	private final class ItemViewHolder {
		public TextView titleView;
		public TextView descriptionView;
		public SettingsItem item;
	}

	private final class SocialViewHolder {
		public TextView facebookCountView;
		public AnimationImageView facebookLoadingView;
		public TextView twitterCountView;
		public AnimationImageView twitterLoadingView;
		public ImageView twitterBackgroundView;
	}

	/**
	 * The Twitter click in getView casts this listener to AboutUsFragment, so the listener must be
	 * one for that click to work.
	 */
	public static interface ItemClickListener {
		void onItemClick(SettingsItem item);
	}

	Context context;
	ItemClickListener listener;
	/**
	 * Only the Category constructors write this field; it has no initializer of its own, so it
	 * starts at 0.
	 */
	static int itemCount;
	/**
	 * Held only in getItem, around the Category.values() call.
	 */
	static Object lock;

	static {
		// set up the categories so that itemCount is known
		Category.values();
		lock = new Object();
	}

	public AboutUsAdapter(Context context, ItemClickListener listener) {
		super();
		this.context = context;
		this.listener = listener;
	}

	@Override
	public int getCount() {
		return itemCount;
	}

	@Override
	public Object getItem(int position) {
		// Positions must lie in 0..getCount() - 1. For example, position 0 returns the header and
		// position 2 returns items[1], SERVICE_TERMS.
		synchronized(lock) {
			Category[] categories = Category.values();
			if(categories.length > 0) {
				Category category = categories[0];
				// the header comes first, followed by the category's items
				return position == 0 ? category.header : category.items[position - 1];
			}
		}
		return null;
	}

	@Override
	public int getViewTypeCount() {
		// The two types are 0 for the header and 1 for settings rows; these must match the values
		// returned by getItemViewType.
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		Object o = this.getItem(position);
		if(o instanceof SocialHeader) {
			return 0;
		}
		return 1;
	}

	@Override
	public long getItemId(int position) {
		Object o = this.getItem(position);
		if(o instanceof SocialHeader) {
			return 0;
		}
		final SettingsItem item = (SettingsItem)o;
		// The header gets id 0 and each item gets 1 + its ordinal, so PRIVACY_POLICY gets 3. Enum
		// ordinals are fixed, which is why hasStableIds can return true.
		return 1 + item.ordinal();
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// use the ListView cached views to speed up rendering
		Object o = this.getItem(position);
		if(getItemViewType(position) == 0) {
			SocialHeader header = (SocialHeader)o;
			SocialViewHolder vh;
			// Click listeners are attached only when the header is first inflated; recycled header
			// views keep the listeners they already have.
			if(convertView == null) {
				convertView = ModifiedConfigLayoutInflater.from(this.context).inflate(R.layout.about_us_item_about_us, null);

				vh = new SocialViewHolder();
				vh.facebookCountView = (TextView)convertView.findViewById(R.id.facebookFollowersCount);
				vh.facebookLoadingView = (AnimationImageView)convertView.findViewById(R.id.facebookLoading);
				vh.twitterCountView = (TextView)convertView.findViewById(R.id.twitterFollowersCount);
				vh.twitterLoadingView = (AnimationImageView)convertView.findViewById(R.id.twitterLoading);
				vh.twitterBackgroundView = (ImageView)convertView.findViewById(R.id.twitterBackground);
				convertView.setTag(vh);

				// add click listeners
				FrameLayout layout = (FrameLayout)convertView.findViewById(R.id.facebooklayout);
				layout.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View view) {
						DailyTracker.trackEvent("Settings", "Like_us");
						// The page address is built from the facebook_app_name string resource.
						final Uri uri = Uri.parse(MessageFormat.format("http://www.facebook.com/{0}", context.getString(R.string.facebook_app_name)));
						final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
						context.startActivity(intent);
					}
				});

				vh.twitterBackgroundView.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View view) {
						DailyTracker.trackEvent("Settings", "Follow_us");
						final SharedPreferences prefs = context.getSharedPreferences("TwitterOAuth", Context.MODE_PRIVATE);
						// Reads the stored Twitter state from the private "TwitterOAuth"
						// preferences and passes it to verifyAccount, along with a handler created
						// by the fragment and the consumer key pair from resources.
						TwitterHelper.verifyAccount(prefs, 
								((AboutUsFragment)listener).createHandler(context, prefs), 
								context.getString(R.string.twitter_consumer_key),
								context.getString(R.string.twitter_consumer_secret));
					}
				});

			} else {
				vh = (SocialViewHolder)convertView.getTag();
			}

			// Only a positive count replaces the spinner with the formatted number.
			if(header.facebookCount > 0) {
				vh.facebookLoadingView.setVisibility(View.GONE);
				vh.facebookCountView.setText(NumberFormat.getIntegerInstance().format(header.facebookCount));
			}
			if(header.twitterCount > 0) {
				vh.twitterLoadingView.setVisibility(View.GONE);
				vh.twitterBackgroundView.setImageResource(R.drawable.twitter_btn);
				vh.twitterCountView.setText(NumberFormat.getIntegerInstance().format(header.twitterCount));
			} else if(header.twitterCount == -1) {
				vh.twitterLoadingView.setVisibility(View.GONE);
				vh.twitterBackgroundView.setImageResource(R.drawable.twitter_btn_no_followers);
			}
			// The header row itself is not clickable; only its Facebook frame and Twitter image
			// respond to clicks.
			convertView.setClickable(false);
		} else {
			SettingsItem item = (SettingsItem)o;
			ItemViewHolder vh;
			if(convertView == null) {
				// initialize the view objects first time

				convertView = ModifiedConfigLayoutInflater.from(this.context).inflate(R.layout.about_us_item, null);

				vh = new ItemViewHolder();
				vh.titleView = (TextView)convertView.findViewById(R.id.title);
				vh.descriptionView = (TextView)convertView.findViewById(R.id.description);
				// cache the view objects to avoid usage of findViewById()
				convertView.setTag(vh);
				// The adapter itself handles clicks for every settings row.
				convertView.setOnClickListener(this);
			} else {
				vh = (ItemViewHolder)convertView.getTag();
			}
			vh.item = item;

			// A resource id of 0 hides the matching text view instead of setting its text.
			if(item.titleRes == 0) {
				vh.titleView.setVisibility(View.GONE);
			} else {
				vh.titleView.setText(item.titleRes);
				vh.titleView.setVisibility(View.VISIBLE);
			}
			if(item.descriptionRes == 0) {
				vh.descriptionView.setVisibility(View.GONE);
			} else {
				vh.descriptionView.setText(item.descriptionRes);
				vh.descriptionView.setVisibility(View.VISIBLE);
			}
			convertView.setClickable(true);
		}
		return convertView;
	}

	@Override
	public void onClick(View view) {
		// Clicks are ignored when no listener is set or when the view's tag is not an
		// ItemViewHolder.
		if(listener != null) {
			final Object o = view.getTag();
			if(o instanceof ItemViewHolder) {
				listener.onItemClick(((ItemViewHolder)o).item);
			}
		}
	}

}
