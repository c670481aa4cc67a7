/*
 * Drives the My Stuff screen, which shows a history tab and a favorites tab, either as ViewPager
 * pages on phones or as panels of an ExpandableItemList on tablets. Each tab's views, feed and
 * loading flag live in a TabState in the tabStates map, which setupPhoneLayout or
 * setupTabletLayout fills and onDestroyView clears. loadTab resets a tab's views, empties its feed
 * in the background and asks ContentManager to load it; onLoaded or onLoadFailed get the tab back
 * as callback data and update its views on the UI thread. Edit mode marks items through each
 * CatalogContent's editSelected flag, running as an ActionMode with a select spinner, share and
 * delete on tablets, and as a sliding done bar on phones. AccountManager login changes rebuild the
 * header and reload both tabs.
 */
package com.sellalia.common.catalog.contentdetails;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.support.v7.widget.ShareActionProvider;
import android.text.TextUtils;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.sellalia.common.catalog.LoginDialog;
import com.sellalia.common.catalog.R;
import com.sellalia.common.catalog.activity.adapters.ShareAppsAdapter;
import com.sellalia.common.catalog.content.CatalogContent;
import com.sellalia.common.catalog.feed.AccountManager;
import com.sellalia.common.catalog.feed.PagedContentFeed;
import com.sellalia.common.catalog.history.HistoryDatabase;
import com.sellalia.common.catalog.history.HistorySync;
import com.sellalia.common.catalog.tracking.DailyTracker;
import com.sellalia.common.catalog.util.CatalogPrefs;
import com.sellalia.common.network.ImageDownloader;
import com.sellalia.common.network.MemberInfo;
import com.sellalia.common.network.content.ApiRequest;
import com.sellalia.common.network.content.ContentManager;
import com.sellalia.common.util.AppUtils;
import com.sellalia.common.util.DebugLog;
import com.sellalia.common.util.PopupDialog;
import com.sellalia.common.util.ThemedDialog;
import com.sellalia.common.view.ExpandableItemList;
import com.sellalia.common.view.autoclip.AutoClipView;
import com.sellalia.common.view.contentlist.ContentListAdapter;
import com.sellalia.common.view.contentlist.EndlessContentListAdapter;
import com.sellalia.common.view.image.AnimationImageView;
import com.sellalia.common.view.image.DownloadedImageView;
import com.slidingmenu.lib.SlidingMenu;

import java.util.ArrayList;
import java.util.EnumMap;

import org.json.JSONObject;

/**
 * Shows the user's history and favorites tabs, with an edit mode for
 * selecting, sharing and deleting items.
 */
public class MyStuffFragment extends BaseCatalogFragment
		implements OnPageChangeListener, OnClickListener, AnimationListener,
		OnItemSelectedListener, ShareAppsAdapter.ShareTrackingListener,
		AccountManager.AccountListener, ImageDownloader.ImageDownloadListener,
		ContentManager.LoadCallback<CatalogContent> {
	/**
	 * Per-tab bundle of views and load state. The view fields stay null until the phone page is
	 * built or the tablet layout is set up, and tabButton stays null on tablets. loading blocks
	 * overlapping loads in loadTab and is cleared by onLoaded, onLoadFailed or loadTab's
	 * logged-out path.
	 */
	public static final class TabState {
		public ListView listView;
		public EndlessContentListAdapter adapter;
		public TextView titleView;
		public AnimationImageView loadingView;
		public View errorView;
		public View clearButton;
		public boolean loading;
		public final PagedContentFeed feed;
		public final RadioButton tabButton;

		public TabState(PagedContentFeed feedIn,
				RadioButton tabButtonIn) {
			feed = feedIn;
			tabButton = tabButtonIn;
		}
	}

	/**
	 * The two tabs in page order. Ordinals double as pager positions and as the currentPage values
	 * that deleteSelected switches on. HISTORY's loginMessageId of 0 is never displayed, because
	 * loadTab always loads history, with or without a login.
	 */
	public static enum MyStuffTab {
		HISTORY(R.id.history_btn, R.string.my_stuff_history_none, 0),
		FAVORITES(R.id.favorites_btn, R.string.my_stuff_favorites_none,
				R.string.my_stuff_favorites_log_in);

		/**
		 * Key under which the tab's images are ranked by ImageDownloader.setPriority; for the
		 * history tab it is "my_HISTORY".
		 */
		public final String prefKey = "my_" + name();
		public final int buttonId;
		public final int emptyMessageId;
		public final int loginMessageId;

		private MyStuffTab(int buttonId, int emptyMessageId, int loginMessageId) {
			this.buttonId = buttonId;
			this.emptyMessageId = emptyMessageId;
			this.loginMessageId = loginMessageId;
		}
	}

	/**
	 * Adapter for the edit-mode selection spinner. Position 0 is drawn as a live count, such as "3
	 * " followed by the select string, and is hidden from the drop-down so only the remaining
	 * entries can be picked.
	 */
	private final class EditModeSpinnerAdapter extends ArrayAdapter<String>
			implements SpinnerAdapter {
		public EditModeSpinnerAdapter(Context context, String[] objects) {
			super(context, android.R.layout.simple_spinner_item, objects);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v;
			// A fresh TextView is built on each call, so the count reflects getSelectedCount at
			// draw time; the notifyDataSetChanged calls after each selection change trigger the
			// redraw.
			if (position == 0) {
				TextView spinnerText = new TextView(activity);
				v = spinnerText;
				spinnerText
						.setText(getSelectedCount()
								+ " "
								+ getResources().getString(
										R.string.my_stuff_select));
			} else {
				// Passing null for convertView makes the base adapter inflate a new row rather
				// than reuse a view that could be the custom count TextView.
				v = super.getView(position, null, parent);
			}
			return v;
		}

		@Override
		public View getDropDownView(int position, View convertView,
				ViewGroup parent) {
			View v;
			if (position == 0) {
				TextView spinnerText = new TextView(activity);
				v = spinnerText;
				// Zero height together with GONE keeps the count entry out of the open drop-down
				// list.
				spinnerText.setHeight(0);
				spinnerText.setVisibility(View.GONE);
			} else {
				v = super.getDropDownView(position, null, parent);
			}
			// Remove Scrollbar
			parent.setVerticalScrollBarEnabled(false);
			return v;
		}
	}

	/**
	 * Phone-only pager adapter that builds one page per tab, stores the page's views in that tab's
	 * TabState, and starts the tab's load as the page is created.
	 */
	private final class MyStuffPagerAdapter extends PagerAdapter {
		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			final MyStuffTab tab = tabs[position];
			LayoutInflater inflater = (LayoutInflater) activity
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View pageContainer = inflater.inflate(
					R.layout.my_stuff_list_page, null);

			ListView list = (ListView) pageContainer.findViewById(R.id.list);
			TextView titleView = (TextView) pageContainer
					.findViewById(R.id.text);
			AnimationImageView loading = (AnimationImageView) pageContainer
					.findViewById(R.id.loading);
			View clearButton = pageContainer.findViewById(R.id.clear_btn);
			clearButton.setOnClickListener(MyStuffFragment.this);
			View error = pageContainer.findViewById(R.id.network_error);
			View btn = error
					.findViewById(R.id.network_error_retry_btn);
			btn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					loadTab(tab);
				}
			});
			// The tab must already have a TabState, which holds because setupPhoneLayout fills
			// tabStates before it sets this adapter on the pager.
			TabState tabState = tabStates.get(tab);
			tabState.listView = list;
			tabState.titleView = titleView;
			tabState.loadingView = loading;
			tabState.errorView = error;
			tabState.clearButton = clearButton;
			// loadTab skips any tab whose listView is still null, so it has to run after the views
			// are stored above.
			loadTab(tab);

			list.setDividerHeight(0);
			container.addView(pageContainer, 0);
			return pageContainer;
		}

		@Override
		public int getCount() {
			return tabs.length;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public void destroyItem(View container, int position, Object object) {
			final ViewPager pager = (ViewPager) container;
			final View view = (View) object;
			pager.removeView(view);
		}
	}

	private Animation showAnimation;
	private Animation hideAnimation;
	private View editDoneButton;
	/**
	 * Height of the edit-done bar, taken from its layout params. Both slide animations move the
	 * bar by this distance, and while hidden it rests at a top margin of minus this value.
	 */
	private int editBarHeight;
	private ViewPager pager;
	private PagerAdapter pagerAdapter;
	public PopupDialog shareDialog;
	private ArrayAdapter<String> spinnerAdapter;
	protected ExpandableItemList expandableList;
	protected View loggedInHeader;
	protected View loggedOutHeader;
	/**
	 * Index into tabs for the shown page or active panel; every tabs[currentPage] lookup depends
	 * on it staying within that array.
	 */
	protected int currentPage;
	protected boolean loggedIn;
	protected ActionMode actionMode;
	private AutoClipView maskView;
	public boolean lastShareTapSkipped;
	/**
	 * Filled by the layout setup for the device type, looked up by tab throughout, and cleared in
	 * onDestroyView.
	 */
	protected EnumMap<MyStuffTab, TabState> tabStates = new EnumMap<MyStuffTab, TabState>(
			MyStuffTab.class);
	private String shareText;
	private String shareTitle;
	/**
	 * Tablet edit mode. Creating the action mode sets editMode, places a dimming mask over the
	 * sliding menu and installs the selection spinner; destroying it clears editMode and
	 * actionMode and removes the mask again.
	 */
	private ActionMode.Callback actionModeCallback = new ActionMode.Callback() {
		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			editMode = true;
			if (maskView == null) {
				// Add mask view to shadow panel when edit mode is entered
				SlidingMenu parent = activity.getSlidingMenu();
				// indexOfChild returns -1 when the top view is not a direct child, and in that
				// case no mask is added. Otherwise the mask is inserted at the top view's index,
				// which places it just before the top view in child order.
				int topViewIndex = parent.indexOfChild(parent.getTopView());
				if (topViewIndex >= 0) {
					maskView = new AutoClipView(activity);
					maskView.setAutoClipMaskEnabled(false);
					maskView.setLayoutParams(new AbsListView.LayoutParams(
							ViewGroup.LayoutParams.MATCH_PARENT,
							ViewGroup.LayoutParams.MATCH_PARENT));
					maskView.setBackgroundResource(R.drawable.my_stuff_edit_mode_background);
					Animation anim = AnimationUtils.loadAnimation(activity,
							R.anim.fade_in);
					maskView.startAnimation(anim);
					// Tapping the mask reaches onClick, which turns edit mode off.
					maskView.setOnClickListener(MyStuffFragment.this);
					parent.addView(maskView, topViewIndex);
				}
			}
			MenuInflater inflater = mode.getMenuInflater();
			inflater.inflate(R.menu.my_stuff_edit_mode, menu);
			View customView = activity.getLayoutInflater().inflate(
					R.layout.my_stuff_edit_mode_actionbar, null);
			mode.setCustomView(customView);
			// The spinner adapter is built once and reused by later action modes; onResume
			// refreshes its count.
			if (spinnerAdapter == null) {
				String[] entries = activity.getResources().getStringArray(
						R.array.my_stuff_edit_selection);
				spinnerAdapter = new EditModeSpinnerAdapter(activity, entries);
			}
			Spinner spinner = (Spinner) customView.findViewById(R.id.edit_mode_selection);
			spinnerAdapter
					.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spinner.setAdapter(spinnerAdapter);
			spinner.setOnItemSelectedListener(MyStuffFragment.this);
			ListView listView = (ListView) expandableList.getChildAt(
					expandableList.getActiveViewIndex()).findViewById(
					R.id.expandable_item_content);
			((EndlessContentListAdapter) (listView.getAdapter())).notifyDataSetChanged();
			return true;
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			editMode = true;
			MenuItem shareItem = menu.findItem(R.id.menu_share);
			if (shareItem != null) {
				boolean enabled = getSelectedCount() > 0;
				shareItem.setEnabled(enabled);
				ShareActionProvider shareProvider = (ShareActionProvider) MenuItemCompat
						.getActionProvider(shareItem);
				if (shareProvider != null) {
					Intent shareIntent = null;
					if (enabled) {
						prepareShareText();
						shareIntent = new Intent(Intent.ACTION_SEND);
						shareIntent.setType("text/plain");
						shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
						if (shareTitle != null) {
							shareIntent.putExtra(Intent.EXTRA_TITLE, shareTitle);
							shareIntent
									.putExtra(Intent.EXTRA_SUBJECT, shareTitle);
						}
					}
					shareProvider.setShareIntent(shareIntent);
					shareProvider.setVisibilityListener(activity
							.createVisibilityListener());
				}
			}
			return true;
		}

		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			int id = item.getItemId();
			boolean handled = true;
			// Only delete is handled here; sharing goes through the ShareActionProvider installed
			// in onPrepareActionMode.
			if (id == R.id.menu_delete) {
				deleteSelected();
			} else {
				handled = false;
			}
			return handled;
		}

		@Override
		public void onDestroyActionMode(ActionMode mode) {
			editMode = false;
			// Clearing actionMode matters because setEditMode only starts a new action mode while
			// this field is null.
			actionMode = null;
			ListView listView = (ListView) expandableList.getChildAt(
					expandableList.getActiveViewIndex()).findViewById(
					R.id.expandable_item_content);
			EndlessContentListAdapter adapter = (EndlessContentListAdapter) listView
					.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
			if (maskView != null) {
				Animation anim = AnimationUtils.loadAnimation(activity,
						R.anim.fade_out);
				maskView.startAnimation(anim);
				activity.getSlidingMenu().removeView(maskView);
				maskView = null;
			}
		}
	};
	/**
	 * True while items can be selected. getMenuMode, onLoaded (to keep the history clear button
	 * hidden) and toggleItemSelection all read it, and toggleItemSelection ignores taps while it
	 * is false.
	 */
	public boolean editMode = false;

	/**
	 * Filled from getTabs when the fragment is constructed. Pager positions, panel indices and
	 * currentPage all index into this array.
	 */
	private MyStuffTab[] tabs = getTabs();

	@Override
	protected final int getLayoutId() {
		return R.layout.my_stuff;
	}

	@Override
	public final int getMenuMode(boolean sideMenuShowing) {
		// Returns 10, or 11 while in edit mode with the side menu hidden.
		return sideMenuShowing || !editMode ? 10 : 11;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		loggedInHeader = rootView.findViewById(R.id.header_logged_in);
		loggedOutHeader = rootView.findViewById(R.id.header_logged_out);
		View loginButton = loggedOutHeader.findViewById(R.id.header_login_button);
		View signUpButton = loggedOutHeader.findViewById(R.id.header_signup_button);
		loginButton.setOnClickListener(this);
		signUpButton.setOnClickListener(this);
		
		// Registered here and removed in onDestroyView, so login changes reach this fragment only
		// while its view exists.
		AccountManager.addListener(this);
	}

	/**
	 * The returned order fixes page and panel order, because tabs, the pager and the expandable
	 * list are all matched by index.
	 */
	protected MyStuffTab[] getTabs() {
		return MyStuffTab.values();
	}

	@Override
	protected final void setupTabletLayout() {
		// Each expandable item needs references to its list view, and feed
		// state data
		expandableList = (ExpandableItemList) rootView
				.findViewById(R.id.drag_director_vertical);
		// Panels are matched to tabs by position: the i-th child of the expandable list belongs to
		// tabs[i].
		int i = 0;
		for (MyStuffTab tab : tabs) {
			PagedContentFeed contentFeed = new PagedContentFeed(tab);
			contentFeed
					.setContentListItemCreator(activity.createItemCreator());
			// Tablets have no tab buttons, so tabButton is null here.
			tabStates.put(tab, new TabState(contentFeed, null));

			TabState tabState = tabStates.get(tab);
			View expandableItem = expandableList.getChildAt(i);
			tabState.listView = (ListView) expandableItem
					.findViewById(R.id.expandable_item_content);
			tabState.titleView = (TextView) expandableItem
					.findViewById(R.id.text);
			tabState.loadingView = (AnimationImageView) expandableItem
					.findViewById(R.id.loading);
			tabState.errorView = expandableItem
					.findViewById(R.id.network_error);
			tabState.clearButton = expandableItem.findViewById(R.id.clear_btn);
			i++;
		}
		expandableList
				.setOnActiveViewChangeListener(new ExpandableItemList.ActiveViewChangeListener() {
					// Switching panels ends any running action mode, because the selection belongs
					// to the previous tab's feed.
					@Override
					public void onActiveViewChange(int activeIndex) {
						if (currentPage != activeIndex) {
							currentPage = activeIndex;
							if (actionMode != null) {
								actionMode.finish();
							}
						}
					}
				});
	}
	
	@Override
	protected final void setupPhoneLayout() {
		for (MyStuffTab tab : tabs) {
			RadioButton tabBtn = (RadioButton) rootView.findViewById(tab.buttonId);
			tabBtn.setOnClickListener(this);
			PagedContentFeed contentFeed = new PagedContentFeed(tab);
			contentFeed.setContentListItemCreator(activity.createItemCreator());
			tabStates.put(tab, new TabState(contentFeed, tabBtn));
		}
		editDoneButton = rootView.findViewById(R.id.edit_done_btn);
		editDoneButton.setOnClickListener(this);
		for (MyStuffTab tab : tabs) {
			// Only the history tab is given false; every other tab is given true, the same value
			// onPause and onPageSelected give to a tab that is not shown.
			ImageDownloader.setPriority(tab.prefKey, tab != MyStuffTab.HISTORY);
		}
		pager = (ViewPager) rootView.findViewById(R.id.my_stuff_pager);
		pagerAdapter = new MyStuffPagerAdapter();
		// A limit of 2 keeps both tab pages alive, so each page is built and loaded once instead
		// of on every swipe.
		pager.setOffscreenPageLimit(2);
		pager.setAdapter(pagerAdapter);
		pager.setOnPageChangeListener(this);

		editBarHeight = editDoneButton.getLayoutParams().height;
		// The show animation slides the bar up from editBarHeight pixels below its place, and the
		// hide animation does the reverse, each over 350 ms.
		showAnimation = new TranslateAnimation(0, 0, editBarHeight, 0);
		showAnimation.setAnimationListener(this);
		showAnimation.setDuration(350);
		showAnimation.setInterpolator(new DecelerateInterpolator());
		hideAnimation = new TranslateAnimation(0, 0, 0, editBarHeight);
		hideAnimation.setAnimationListener(this);
		hideAnimation.setDuration(350);
		hideAnimation.setInterpolator(new AccelerateInterpolator());
		// The bar starts invisible with a negative top margin equal to its height, for example -48
		// for a 48-pixel bar, so it takes no space until shown.
		editDoneButton.setVisibility(View.INVISIBLE);
		ViewGroup.MarginLayoutParams layout = (ViewGroup.MarginLayoutParams) editDoneButton
				.getLayoutParams();
		layout.topMargin = -editBarHeight;
		editDoneButton.setLayoutParams(layout);
	}

	@Override
	public void onDestroyView() {
		// Drops view references and every TabState. loadTab does nothing for a tab without state,
		// so a layout setup must refill tabStates before tabs can load again.
		super.onDestroyView();
		expandableList = null;
		loggedInHeader = null;
		loggedOutHeader = null;
		editDoneButton = null;
		showAnimation = null;
		hideAnimation = null;
		pager = null;
		pagerAdapter = null;
		tabStates.clear();
		maskView = null;
		AccountManager.removeListener(this);
	}

	@Override
	public void onPause() {
		// The shown tab is flagged true when paused and false when resumed, matching how
		// onPageSelected flags hidden and shown tabs.
		ImageDownloader.setPriority(tabs[currentPage].prefKey, true);
		super.onPause();
	}

	@Override
	public void onStart() {
		super.onStart();
		// Refreshing the header on every start also reloads both tabs, because updateLoginHeader
		// ends with a loadTab call for each.
		updateLoginHeader();
	}

	@Override
	public void onResume() {
		ImageDownloader.setPriority(tabs[currentPage].prefKey, false);
		super.onResume();

		if (spinnerAdapter != null) {
			spinnerAdapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * Picks the logged-in or logged-out header from AccountManager and caches the result in
	 * loggedIn, which onLoadFailed reads to decide whether to show the retry view.
	 */
	private void updateLoginHeader() {
		loggedIn = AccountManager.isLoggedIn();
		if (loggedIn) {
			MemberInfo member = CatalogPrefs.getUser(activity);
			View thumbnailContainer = loggedInHeader
					.findViewById(R.id.header_user_thumbnail);
			
			DownloadedImageView thumbnail = (DownloadedImageView) thumbnailContainer.findViewById(R.id.image);
			AnimationImageView loading = (AnimationImageView) thumbnailContainer.findViewById(R.id.loading);
			TextView userName = (TextView) loggedInHeader
					.findViewById(R.id.header_user_name);
			if (!AppUtils.isEmptyOrNull(member.avatarUrl)) {
				thumbnailContainer.setVisibility(View.VISIBLE);
				// The loading spinner is stored as the image's tag so onImageDownloadComplete can
				// find it and stop it.
				thumbnail.setTag(loading);
				loading.showAnimation(true);
				int defaultAvatar = getResources().getColor(R.color.mystuff_thumbnail_background);
				thumbnail.download(member.avatarUrl, defaultAvatar, this);
			} else {
				thumbnailContainer.setVisibility(View.GONE);
			}

			String username = member.username;
			// A null or blank username falls back to the plain header string; otherwise the
			// trimmed name is formatted into the logged-in header.
			if (username == null || username.trim().length() == 0) {
				userName.setText(getString(R.string.my_stuff_header));
			} else {
				userName.setText(getString(
						R.string.my_stuff_header_logged_in, username.trim()));
			}

			loggedInHeader.setVisibility(View.VISIBLE);
			loggedOutHeader.setVisibility(View.GONE);
		} else {
			loggedOutHeader.setVisibility(View.VISIBLE);
			loggedInHeader.setVisibility(View.GONE);
		}
		// Both tabs reload because favorites depend on login state: logged out, favorites show
		// their login message instead of loading.
		loadTab(MyStuffTab.HISTORY);
		loadTab(MyStuffTab.FAVORITES);
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	@Override
	public void onPageScrolled(int position, float positionOffset,
			int positionOffsetPixels) {
	}

	@Override
	public void onPageSelected(int position) {
		// Reselecting the current page changes nothing.
		if (position != currentPage) {
			MyStuffTab lastTab = tabs[currentPage];
			MyStuffTab nextTab = tabs[position];
			// The tab being left is flagged true and the tab being shown is flagged false,
			// following the same convention as onPause and onResume.
			ImageDownloader.setPriority(lastTab.prefKey, true);
			ImageDownloader.setPriority(nextTab.prefKey, false);

			currentPage = position;
			TabState tabState = tabStates.get(nextTab);
			tabState.tabButton.setChecked(true);
			if (tabState != null) {
				DailyTracker.trackPageView(activity, tabState.tabButton
						.getText().toString());
			}
			// A tab whose retry view is still visible reloads as soon as it is shown, so a failed
			// load is retried without a tap.
			if (tabState.errorView != null
					&& tabState.errorView.getVisibility() == View.VISIBLE) {
				loadTab(nextTab);
			}
		}
	}

	/**
	 * On tablets, edit mode is the action mode, and editMode itself is set by the action mode
	 * callbacks. On phones, the flag is stored here, the options menu is rebuilt, and the done bar
	 * slides in or out.
	 */
	public final void setEditMode(boolean editMode) {
		if (isTablet) {
			if (editMode && (actionMode == null)) {
				ListView listView = (ListView) expandableList.getChildAt(
						currentPage).findViewById(R.id.expandable_item_content);
				// Edit mode starts only when the panel's list has an adapter, which onLoaded sets
				// only after a load that returned items.
				if (listView.getAdapter() != null) {
					actionMode = activity.startActionMode(actionModeCallback);
					String closeButtonId = "action_mode_close_button";
					// The close button's id is resolved at run time by its name in the android
					// package.
					int res = Resources.getSystem().getIdentifier(closeButtonId, "id", "android");
					View closeView = activity.findViewById(res);
					if (closeView != null) {
						LinearLayout closeLayout = (LinearLayout) closeView;
						// This might be hacky but it will work for just setting
						// the text value to blank.
						if (closeLayout.getChildCount() > 1) {
							View actionText = closeLayout.getChildAt(1);
							if (actionText != null) {
								((TextView) actionText).setText("");
							}
						}
					}
				}
			} else if (!editMode && (actionMode != null)) {
				actionMode.finish();
			}
		} else {
			// Calling with the current value does nothing, so the bar animation is not restarted
			// for a state it is already in.
			if (editMode != this.editMode) {
				this.editMode = editMode;
				activity.supportInvalidateOptionsMenu();
				if (!isTablet) {
					editDoneButton
							.startAnimation(editMode ? showAnimation
									: hideAnimation);
				}
			}
		}
	}

	@Override
	public void onAnimationStart(Animation animation) {
		// Both animations start from the bar's hidden margin, so each translation is measured from
		// that spot.
		ViewGroup.MarginLayoutParams layout = (ViewGroup.MarginLayoutParams) editDoneButton
				.getLayoutParams();
		layout.topMargin = -editBarHeight;
		editDoneButton.setLayoutParams(layout);
		if (animation == showAnimation) {
			editDoneButton.setVisibility(View.VISIBLE);
		} else {
			// When hiding starts, the history clear button is restored to match its list's
			// visibility, so it shows only when the list is showing items.
			TabState tabState = tabStates.get(MyStuffTab.HISTORY);
			View clearButton = tabState.clearButton;
			if (clearButton != null) {
				clearButton.setVisibility(tabState.listView.getVisibility());
			}
		}
	}

	@Override
	public void onAnimationEnd(Animation animation) {
		ViewGroup.MarginLayoutParams layout = (ViewGroup.MarginLayoutParams) editDoneButton
				.getLayoutParams();
		// Once an animation ends, the bar rests at margin 0. After showing, the clear button is
		// hidden for the rest of edit mode; after hiding, the bar leaves the layout.
		layout.topMargin = 0;
		editDoneButton.setLayoutParams(layout);
		if (animation == showAnimation) {
			View clearButton = tabStates.get(MyStuffTab.HISTORY).clearButton;
			if (clearButton != null) {
				clearButton.setVisibility(View.GONE);
			}
		} else {
			editDoneButton.setVisibility(View.GONE);
		}
		// Every tab's list is redrawn so its rows reflect the new editMode.
		for (TabState tabState : tabStates.values()) {
			if (tabState != null && tabState.listView != null) {
				EndlessContentListAdapter listAdapter = (EndlessContentListAdapter) tabState.listView
						.getAdapter();
				if (listAdapter != null) {
					listAdapter.notifyDataSetChanged();
				}
			}
		}
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
	}

	/**
	 * Restarts a tab's load. Views are reset on the UI thread, and then a background task empties
	 * the feed and either requests content from ContentManager or, for favorites while logged out,
	 * just ends the load with the login message showing. A tab with no state or no list view yet,
	 * or one already loading, is skipped.
	 */
	public final void loadTab(final MyStuffTab tab) {
		final TabState state = tabStates.get(tab);
		if (activity != null && state != null && state.listView != null) {
			// History always loads; favorites load only while AccountManager reports a login.
			final boolean shouldLoad = tab == MyStuffTab.HISTORY
					|| AccountManager.isLoggedIn();
			if (!state.loading && isActivityAlive()) {
				// Set before posting, so calls that arrive before the posted work runs are
				// rejected.
				state.loading = true;
				try {
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							state.listView.setVisibility(View.GONE);
							state.clearButton.setVisibility(View.GONE);
							state.errorView.setVisibility(View.GONE);
							if (shouldLoad) {
								state.titleView.setVisibility(View.GONE);
								state.loadingView.showAnimation(true);
							} else {
								state.loadingView.showAnimation(false);
								state.titleView.setText(tab.loginMessageId);
								state.titleView.setVisibility(View.VISIBLE);
							}
							// The old adapter is detached on the UI thread before the background
							// task starts emptying the feed.
							if (state.adapter != null) {
								state.listView.setAdapter(null);
								state.adapter = null;
							}
							AppUtils.runInBackground(new Runnable() {
								@Override
								public void run() {
									state.feed.replaceItems(null);
									if (shouldLoad) {
										// The tab is passed as callback data so onLoaded and
										// onLoadFailed know which TabState to update.
										ContentManager
												.loadItemsWithCallback(
														state.feed,
														activity,
														false,
														MyStuffFragment.this,
														tab);
									} else {
										state.loading = false;
									}
								}
							}, "ClearFeedItems");
						}
					});
				} catch (Exception e) {
				}
			}
		}
	}

	@Override
	public final void onLoaded(
			final ContentManager.ContentList<CatalogContent> feed,
			final ArrayList<CatalogContent> items, Object data) {
		// Ends the tab's loading state, then on the UI thread shows either the list with a fresh
		// adapter or the tab's empty message when items are null or empty.
		if (isActivityAlive()) {
			final MyStuffTab tab = (MyStuffTab) data;
			final TabState state = tabStates.get(tab);
			if (state != null) {
				state.loading = false;
				try {
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							state.loadingView.showAnimation(false);
							if (items != null && !items.isEmpty()) {
								if (tab == MyStuffTab.FAVORITES) {
									// Start a pending retrieval of the favorites
									// according to the API if there might be
									// more
									final int apiMax = activity.getFavoriteCount();
									// For example, with an API count of 40 and 25 favorites
									// loaded, favorites reload 5 s later, and each later onLoaded
									// schedules another reload while the loaded size stays below
									// the count.
									if (items.size() < apiMax) {
										// Refresh the data after the next 5
										// seconds
										long delayMillis = 5000L;
										new Handler()
												.postDelayed(new Runnable() {
													@Override
													public void run() {
														loadTab(MyStuffTab.FAVORITES);
													}
												}, delayMillis);
									}
									// The activity's favorite record is rebuilt from the loaded
									// items alone, so ids missing from this load are dropped.
									activity.clearFavorites();
									// Update our local record of favorite
									// content ids
									for (int i = 0; i < items.size(); i++) {
										activity.setFavorite(
												items.get(i).id, true, false);
									}
								}
								state.titleView.setVisibility(View.GONE);
								state.listView.setVisibility(View.VISIBLE);

								// On phones, the history clear button appears only outside edit
								// mode; onAnimationEnd hides it again once edit mode begins.
								boolean showClearButton = !isTablet
										&& (tab == MyStuffTab.HISTORY)
										&& (!editMode);
								if (showClearButton) {
									state.clearButton
											.setVisibility(View.VISIBLE);
								}
								// A new adapter is created and tagged with its tab only while the
								// fragment is attached.
								if (isAdded()) {
									state.adapter = activity
											.createAdapter(state.listView,
													state.feed,
													items,
													ContentListAdapter.Style.MY_STUFF);
									state.listView.setTag(tab);
									state.listView.setAdapter(state.adapter);
									state.listView.setDividerHeight(0);
								}
							} else {
								// An empty result hides the list and the clear button and shows
								// the tab's empty message.
								state.listView.setVisibility(View.GONE);
								state.clearButton.setVisibility(View.GONE);
								state.titleView.setText(tab.emptyMessageId);
								state.titleView.setVisibility(View.VISIBLE);
							}
						}
					});
				} catch (Exception e) {
				}
			}
		}
	}

	@Override
	public final void onLoadFailed(
			ContentManager.ContentList<CatalogContent> feed,
			Object data) {

		// Clears the loading flag and stops the spinner. The retry view is shown only when logged
		// in; when logged out, the tab just stops its loading animation.
		if (isActivityAlive()) {
			try {
				final MyStuffTab tab = (MyStuffTab) data;
				final TabState state = tabStates.get(tab);
				state.loading = false;
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						state.loadingView.showAnimation(false);
						state.errorView.setVisibility(loggedIn ? View.VISIBLE
								: View.GONE);
					}
				});
			} catch (Exception e) {
			}
		}
	}

	@Override
	public void onClick(View v) {
		// Tab buttons map to pager positions by enum ordinal. The done button and the tablet mask
		// both leave edit mode, the clear button asks for confirmation before clearing history,
		// and login and sign-up both close the side menu and open the login dialog.
		int id = v.getId();
		if (id == R.id.history_btn) {
			pager.setCurrentItem(MyStuffTab.HISTORY.ordinal());
		} else if (id == R.id.favorites_btn) {
			pager.setCurrentItem(MyStuffTab.FAVORITES.ordinal());
		} else if (id == R.id.edit_done_btn || v == maskView) {
			setEditMode(false);
		} else if (id == R.id.clear_btn) {
			ThemedDialog dialog = ThemedDialog.create(activity, "MyStuff", "history_clear")
					.setTitle(R.string.my_stuff_history_clear)
					.setDescription(R.string.my_stuff_history_clear_confirm);
			dialog.stacked = true;
			ThemedDialog confirmDialog = dialog.addSecondaryButton(android.R.string.cancel, "cancel")
					.addPrimaryButton(android.R.string.ok, "ok");
			// Confirming this dialog calls clearHistory(false), which records a remove_all event.
			confirmDialog.buttonClickFilter = new HistoryClearConfirmListener(this);
			confirmDialog.show(activity);
		} else if (id == R.id.header_login_button || id == R.id.header_signup_button) {
			activity.getSlidingMenu().showContent();
			LoginDialog dialog = LoginDialog.show(activity);
			dialog.setListener(new LoginTokenCallback(this));
		} else {
			DebugLog.log(fragmentClass, "Unhandled onClick(" + v.toString() + ")");
		}
	}

	@Override
	public void onImageDownloadComplete(ImageView imageview, boolean success) {
		// The tag set in updateLoginHeader holds the spinner, which stops whether or not the
		// download succeeded.
		AnimationImageView loading = (AnimationImageView) (imageview.getTag());
		loading.showAnimation(false);
	}

	/**
	 * Dismisses the share dialog before the configuration change is handled.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		if (shareDialog != null) {
			shareDialog.dismiss();
		}
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public final void onShared(String activityName) {
		// Records the share under the current tab: tablets use the enum name, such as HISTORY, and
		// phones use the tab button's label.
		shareDialog.cancel();
		String trackingItem;
		if (isTablet) {
			trackingItem = tabs[currentPage].name();
		} else {
			trackingItem = tabStates.get(tabs[currentPage]).tabButton
					.getText().toString();
		}
		DailyTracker.trackEventWithValue("Menu", "click", trackingItem
				+ ": Share: " + activityName);
	}

	/**
	 * Toggles the item as selected. Used when the client is in edit mode.
	 */
	public final void toggleItemSelection(Object view, int positionInADapter) {
		// positionInADapter must index the current feed's items, since the flag is toggled there
		// rather than on the view.
		if (editMode) {
			ListView listView = (ListView) expandableList.getChildAt(
					expandableList.getActiveViewIndex()).findViewById(
					R.id.expandable_item_content);
			// Selection is kept in each item's editSelected flag, toggled here and counted by
			// getSelectedCount.
			CatalogContent item = tabStates.get(tabs[currentPage]).feed
					.getItems().get(positionInADapter);
			item.editSelected = !item.editSelected;
			spinnerAdapter.notifyDataSetChanged();

			// Update data in visible element
			int first = listView.getFirstVisiblePosition();
			int last = listView.getLastVisiblePosition();
			// Only the row showing the toggled item is rebuilt, by handing its existing child view
			// back to getView. Child indices are offset by the first visible position, so item 12
			// with first visible 10 is child 2.
			for (int i = first; i <= last; i++) {
				Object listItem = listView.getItemAtPosition(i);
				if (view == listItem) {
					int adapterIndex = i - first;
					View v = listView.getChildAt(adapterIndex);
					ListAdapter listAdapter = listView.getAdapter();
					listAdapter.getView(i, v, listView);
					break;
				}
			}
			// Invalidating reruns onPrepareActionMode, so share availability follows the new
			// selection count.
			actionMode.invalidate();
		}
	}

	/**
	 * Sets the flag on every item in the current feed, including rows not on screen, and then
	 * redraws the active panel's list.
	 */
	private void selectAll(boolean selectItem) {
		ArrayList<CatalogContent> contentItems = tabStates.get(tabs[currentPage]).feed
				.getItems();
		if (contentItems != null) {
			for (int i = 0, j = contentItems.size(); i < j; i++) {
				contentItems.get(i).editSelected = selectItem;
			}
			ListView listView = (ListView) expandableList
					.getChildAt(expandableList.getActiveViewIndex())
					.findViewById(R.id.expandable_item_content);
			((EndlessContentListAdapter) listView
					.getAdapter()).notifyDataSetChanged();
		}
	}

	@Override
	public void onItemSelected(final AdapterView<?> parent, View view,
			final int position, long id) {
		if (parent.getId() == R.id.edit_mode_selection) {
			// Spinner position 1 selects all and 2 clears the selection; 0 is the count label.
			switch (position) {
			case 1:
				selectAll(true);
				break;
			case 2:
				selectAll(false);
				break;
			case 0: // fall through
			default:
				break;
			}
			// Resetting to position 0 keeps the count label showing and lets the same choice fire
			// again next time.
			parent.setSelection(0);
			spinnerAdapter.notifyDataSetChanged();
			actionMode.invalidate();
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}

	/**
	 * Builds the share payload from the selected items in list order. The title is the first
	 * selected item's title, and each selected item with a share URL adds "title, url" plus CRLF,
	 * so two linked items give two lines. The scan stops once all selected items have been seen.
	 */
	public final void prepareShareText() {
		shareTitle = "";
		shareText = "";
		ListView listView = (ListView) expandableList.getChildAt(currentPage)
				.findViewById(R.id.expandable_item_content);
		int numSelected = getSelectedCount();
		if (numSelected > 0) {
			ArrayList<CatalogContent> items = tabStates.get(tabs[currentPage]).feed
					.getItems();
			int listCount = listView.getCount();
			for (int index = 0; index < listCount && numSelected != 0; index++) {
				CatalogContent item = items.get(index);
				if (item.editSelected) {
					if (TextUtils.isEmpty(shareTitle)) {
						shareTitle = item.title;
					}
					String shareLink = item.shareUrl;
					if (shareLink != null && shareLink.length() > 0) {
						shareText += (item.getTitle() + ", "
								+ shareLink.trim() + "\r\n");
					}
					numSelected--;
				}
			}
		}
	}

	/**
	 * @return The state of the currently shown tab
	 */
	public final TabState getCurrentTabState() {
		return tabStates.get(tabs[currentPage]);
	}
	
	@Override
	public final void setTopPadding(int paddingPixels) {
		activity.onTopMenuStateChanged(paddingPixels);
	}

	@Override
	public void onLoginStateChanged(boolean loggedIn) {
		updateLoginHeader();
	}
	
	/**
	 * Asks for confirmation with a message that follows currentPage: 0 is history and 1 is
	 * favorites. On button 1, history either clears entirely or sends the selected items to
	 * HistorySync with a DeleteHistoryTask. For favorites, the selection is counted, and then the
	 * action mode ends and the tab reloads.
	 */
	protected final void deleteSelected() {
		int selected = getSelectedCount();
		if (selected > 0) {
			int messageId = 0;
			switch (currentPage) {
			case 0:
				messageId = R.string.my_stuff_history_delete_confirm;
				break;
			case 1:
				messageId = R.string.my_stuff_favorites_delete_confirm;
				break;
			default:
				break;
			}
			ThemedDialog dialog = ThemedDialog.create(activity, "MyStuff", "history_clear")
					.setTitle(R.string.my_stuff_delete)
					.setDescription(messageId);
			dialog.stacked = true;
			ThemedDialog confirmDialog = dialog.addSecondaryButton(android.R.string.cancel, "cancel")
					.addPrimaryButton(android.R.string.ok, "ok");
			confirmDialog.buttonClickFilter = new ThemedDialog.ButtonClickFilter() {
				@Override
				public boolean shouldDismiss(int which) {
					if (which == 1) {
						ListView listView = (ListView) expandableList.getChildAt(
								currentPage).findViewById(R.id.expandable_item_content);
						int listCount = listView.getCount();
						int selected = getSelectedCount();
						switch (currentPage) {
						case 0: // History
							// For example, 10 rows with all 10 selected take the clear-all path
							// with prune set, while 10 rows with 3 selected send those 3 items.
							if (listCount == selected) {
								clearHistory(true);
							} else {
								ArrayList<CatalogContent> items = tabStates
										.get(MyStuffTab.values()[currentPage]).feed
										.getItems();
								ArrayList<CatalogContent> deletedItems = new ArrayList<CatalogContent>();
								int[] guids = new int[listCount];
								for (int index = 0; index < listCount
										&& selected != 0; index++) {
									CatalogContent item = items.get(index);
									if (item.editSelected) {
										guids[index] = item.id;
										deletedItems.add(item);
										selected--;
									}
								}
								String message = activity
										.getString(R.string.history_content_delete_fail);
								DeleteHistoryTask callback = new DeleteHistoryTask(MyStuffFragment.this, message, deletedItems);
								new HistorySync().deleteHistory(guids, callback);
							}
							break;
						case 1: // Favorites
							ArrayList<CatalogContent> items = tabStates.get(
									MyStuffTab.values()[currentPage]).feed.getItems();
							for (int index = 0; index < listCount
									&& selected != 0; index++) {
								CatalogContent item = items.get(index);
								if (item.editSelected) {
					                selected--;
								}
							}
							break;
						default:
							DebugLog.log(fragmentClass, "Invalid/Unsupported page index " + currentPage);
							if (actionMode != null) {
								actionMode.finish();
							}
							return true;
						}
						// History is reloaded by the DeleteHistoryTask or clearHistory callbacks,
						// so only the other pages end the action mode and reload here.
						if (currentPage != 0) {
							if (actionMode != null) {
								actionMode.finish();
							}
							MyStuffTab tab = MyStuffTab.values()[currentPage];
							loadTab(tab);
						}
					}
					return true;
				}
			};
			confirmDialog.show(activity);
		}
	}

	/**
	 * Deletes all history. With a remote session, a delete-all request is sent first and its
	 * result reaches the listener through a DeleteCallback; without one, the listener is told at
	 * once that the delete succeeded. performDelete wipes the local database, tracks remove_all
	 * unless prune is set, and then ends the action mode and reloads history on the UI thread.
	 */
	protected final void clearHistory(final boolean prune) {
		String error = activity
				.getString(R.string.history_content_delete_fail);
		HistorySync.DeleteListener callback = new HistorySync.DeleteListener(
				error) {
			@Override
			public final void performDelete() {
				new HistoryDatabase(activity).deleteAll();
				// prune is true only when the clear comes from deleting every row in edit mode, so
				// only the clear button path counts as remove_all.
				if (!prune) {
					DailyTracker.trackEventWithValue("MyStuff", "remove_all",
							getString(R.string.my_stuff_history_tab));
				}
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (actionMode != null) {
							actionMode.finish();
						}
						loadTab(MyStuffTab.HISTORY);
					}
				});
			}
		};
		ApiRequest historySync = new HistorySync();
		if (AccountManager.hasRemoteSession()) {
			int apiAction = R.string.api_watched_delete_all;
			JSONObject params = new JSONObject();
			historySync.sendRequest(apiAction, params,
					new HistorySync.DeleteCallback(callback));
		}
		else {
			callback.onDeleteResult(true);
		}
	}

	/**
	 * Counts items flagged editSelected in the current tab; returns 0 when its feed has no items.
	 */
	protected final int getSelectedCount() {
		int selectedCount = 0;
		ArrayList<CatalogContent> items = tabStates.get(tabs[currentPage]).feed
				.getItems();
		if (items != null) {
			for (int i = 0, j = items.size(); i < j; i++) {
				CatalogContent item = items.get(i);
				if (item.editSelected) {
					selectedCount++;
				}
			}
		}
		return selectedCount;
	}
}
