/*
 * Runs the activity's action bar. setupActionBarView installs a custom title layout whose taps
 * come back to onClick. updateMenu rebuilds the options menu for the menu mode reported by the
 * fragment in view, and onMenuItemSelected sends item taps to the activity and logs the handled
 * ones through DailyTracker. The fields query, menuMode, searchMenuItem and searchView are shared
 * by these paths and by the two search listeners, which are attached again on each rebuild.
 * setupActionBarView must run first; until then setTitle and updateHomeIcon find null views and do
 * nothing.
 */
package com.sellalia.common.catalog.activity;

import android.animation.ObjectAnimator;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.MediaRouteActionProvider;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.ShareActionProvider;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.sellalia.common.catalog.R;
import com.sellalia.common.catalog.BaseApplication;
import com.sellalia.common.catalog.LoginDialog;
import com.sellalia.common.catalog.contentdetails.BaseCatalogFragment;
import com.sellalia.common.catalog.contentdetails.GalleryFragment;
import com.sellalia.common.catalog.contentdetails.VideoDetailFragment;
import com.sellalia.common.catalog.tracking.DailyTracker;
import com.sellalia.common.catalog.util.CatalogPrefs;
import com.sellalia.common.catalog.util.CatalogUtils;
import com.sellalia.common.media.cast.CastManager;
import com.sellalia.common.network.MembershipManager;
import com.sellalia.common.util.DebugLog;
import com.slidingmenu.lib.SlidingMenu;

/**
 * Keeps no menu state of its own beyond the fields below; every menu rebuild reads the activity's
 * fragments, session and cast state afresh.
 */
public final class ActionBarController implements View.OnClickListener {
	protected final MainActivity activity;

	/** the query value of the currently submitted search */
	String query;

	/** the current search menu item, used to set the search view icon state */
	MenuItem searchMenuItem;

	/** the action bar main title view */
	TextView titleView;

	/** the action bar playlist sub-title view */
	private TextView playlistTitleView;

	/** the action bar count view */
	TextView countView;

	/** the currently loaded search view */
	private SearchView searchView;

	/** the menu dependent on tablet/phone and current section */
	private int menuMode;

	/** the action bar home icon view */
	private ImageView iconView;

	/** tag for debug logging */
	private final Class<?> tagClass = getClass();

	/** indicates if the home view is in enabled mode */
	private boolean homeEnabled = true;


	public ActionBarController(MainActivity activity) {
		this.activity = activity;
	}

	public final void setupActionBarView() {
		ActionBar actionBar = activity.getSupportActionBar();

		// Without a support action bar the views stay null, so setTitle and updateHomeIcon later
		// skip their work.
		if ( actionBar == null ) {
			return;
		}

		// Only the custom view is shown, so the inflated layout supplies the icon and titles in
		// place of the standard ones.
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);

		LayoutInflater inflater = LayoutInflater.from(activity);
		ViewGroup viewGroup = (ViewGroup) inflater.inflate(R.layout.actionbar_title, null, false);
		// onClick acts only when the clicked view's id is android.R.id.home, so taps on this group
		// do something only if the layout's root carries that id.
		viewGroup.setOnClickListener(this);

		iconView = (ImageView) viewGroup.findViewById(R.id.icon);
		titleView = (TextView) viewGroup.findViewById(R.id.title);
		playlistTitleView = (TextView) viewGroup.findViewById(R.id.title_playlist);
		countView = (TextView) viewGroup.findViewById(R.id.title_count);

		actionBar.setCustomView(viewGroup);
	}

	/**
	 * Picks the fragment whose menu mode decides the layout: the activity's current fragment while
	 * the top sliding menu is open, otherwise the top fragment. It always returns true, so the
	 * menu is shown even when an unknown mode leaves it empty.
	 */
	public final boolean updateMenu(Menu menu) {
		boolean ret = false;

		Fragment fragment;
		boolean sideMenuShowing = false;
		SlidingMenu sideMenu = activity.getCachedSlidingMenu();
		if ( sideMenu != null && sideMenu.isTopMenuShowing() ) {
			fragment = activity.currentFragment;
			sideMenuShowing = true;
		} else {
			fragment = activity.getTopFragment();
		}

		// A null or non-catalog fragment yields mode 0, the main menu.
		menuMode = fragment instanceof BaseCatalogFragment
				? ((BaseCatalogFragment) fragment).getMenuMode(sideMenuShowing)
						: 0;

				// Cleared first so that inflating again does not duplicate items from the previous
				// build.
				menu.clear();

				MenuInflater inflater = activity.getMenuInflater();
				// Modes 0 and 2 inflate the same menu; they differ only in how the search view is
				// set up further down. Any other mode leaves the menu empty and ret false.
				switch ( menuMode ) {
				case 0:
					inflater.inflate(R.menu.main, menu);
					ret = true;
					break;
				case 1:
					inflater.inflate(R.menu.settings, menu);
					ret = true;
					break;
				case 2:
					inflater.inflate(R.menu.main, menu);
					ret = true;
					break;
				case 3:
					inflater.inflate(R.menu.gallery, menu);
					ret = true;

					// Read again from the top fragment even when the side menu chose the current
					// fragment above.
					fragment = activity.getTopFragment();
					if ( fragment != null && fragment instanceof GalleryFragment ) {
						GalleryFragment detailFragment = (GalleryFragment) fragment;

						if ( detailFragment.pager != null && detailFragment.adapter != null ) {
							// Pager positions run from 0 to count − 1, so a position equal to the
							// count is the page after the last content item. With 5 items, page 5
							// hides the download item, as do video pages, ad pages and a global
							// download block.
							if ( detailFragment.pager.getCurrentItem() == detailFragment.adapter.getContentCount() ||
									detailFragment.hasVideo ||
									detailFragment.isAdPage ||
									CatalogUtils.isDownloadBlocked()
									) {
								menu.findItem(R.id.menu_download_image).setVisible(false);
							}
						}
					}
					break;
				case 4:
					inflater.inflate(R.menu.cdp, menu);
					ret = true;

					fragment = activity.getTopFragment();
					if ( fragment != null && fragment instanceof VideoDetailFragment ) {
						VideoDetailFragment detailFragment = (VideoDetailFragment) fragment;
						detailFragment.onCreateMenu(menu);
					}
					break;
				case 10:
					inflater.inflate(R.menu.my_stuff, menu);
					ret = true;
					break;
				case 11:
					inflater.inflate(R.menu.my_stuff_edit_mode, menu);
					ret = true;
					break;
				case 12:
					inflater.inflate(R.menu.premium_badge, menu);
					ret = true;
					break;
				}

				if ( ret ) {
					MenuItem menuItem = menu.findItem(R.id.menu_share);
					if ( menuItem != null ) {
						// An empty search title hides the share item; the subtitle is optional and
						// only adds title and subject extras.
						shareText = activity.getSearchTitle();
						shareTitle = activity.getSearchSubtitle();

						if ( !TextUtils.isEmpty(shareText) ) {
							menuItem.setVisible(true);

							ShareActionProvider shareActionProvider = (ShareActionProvider) MenuItemCompat.getActionProvider(menuItem);

							if ( shareActionProvider != null ) {
								try {
									Intent shareIntent = new Intent(Intent.ACTION_SEND);
									shareIntent.setType("text/plain");
									shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
									if ( shareTitle != null ) {
										shareIntent.putExtra(Intent.EXTRA_TITLE, shareTitle);
										shareIntent.putExtra(Intent.EXTRA_SUBJECT, shareTitle);
									}

									shareActionProvider.setShareIntent(shareIntent);
									shareActionProvider.setVisibilityListener(activity.createVisibilityListener());
								} catch (Exception e) {
									menuItem.setVisible(false);
								}
							}
						} else {
							menuItem.setVisible(false);
						}
					}

					searchMenuItem = menu.findItem(R.id.menu_search);
					if ( searchMenuItem != null ) {
						searchView = (SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.menu_search));

						if ( searchView != null ) {
							SlidingMenu topSlidingMenu = activity.getCachedSlidingMenu();
							// && binds tighter than ||, so the view collapses when the query is
							// empty, or when a sliding menu exists and its top menu is closed.
							// Otherwise, only tablets in mode 2 get an expanded view with the
							// stored query restored and focus cleared. Phones in that state keep
							// the view's current settings.
							if ( TextUtils.isEmpty(query) || topSlidingMenu != null && !topSlidingMenu.isTopMenuShowing() ) {
								searchMenuItem.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
								searchView.setIconified(true);
							} else if ( menuMode == 2 ) {
								if ( activity.isTabletLayout() ) {
									searchMenuItem.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_IF_ROOM);
									searchView.setIconified(false);
									searchView.setQuery(query, false);
									searchView.clearFocus();
								}
							}

							// The search view is a new instance after each inflate, so the
							// searchable info and both listeners have to be attached on every
							// rebuild.
							SearchManager searchManager = (SearchManager) activity.getSystemService(Context.SEARCH_SERVICE);
							searchView.setSearchableInfo(searchManager.getSearchableInfo(activity.getComponentName()));
							searchView.setOnQueryTextListener(onQueryListener);
							searchView.setOnCloseListener(onSearchCloseListener);
						} else {
							// A search item without an action view would do nothing when tapped,
							// so it is hidden.
							searchMenuItem.setVisible(false);
						}
					}

					if ( CastManager.isAvailable() ) {
						CastManager castManager = CastManager.getInstance();
						MenuItem mediaRouteMenuItem = menu.findItem(R.id.media_route_menu_item);
						// The route selector is set only when the cast manager has one and the
						// menu contains the media route item.
						if ( mediaRouteMenuItem != null && castManager.routeSelector != null ) {
							MediaRouteActionProvider mediaRouteActionProvider = (MediaRouteActionProvider) MenuItemCompat.getActionProvider(mediaRouteMenuItem);

							if ( mediaRouteActionProvider != null ) {
								mediaRouteActionProvider.setRouteSelector(castManager.routeSelector);
							}
						}
					}

					// The home icon is refreshed here so it matches the fragment the menu was just
					// built for.
					updateHomeIcon();

					// hack into test menu
					if ( DebugLog.debugEnabled ) {
						MenuItem testNewFlagItem = menu.findItem(R.id.menu_test_new_flag);
						if ( testNewFlagItem != null && !testNewFlagItem.isVisible() ) {
							testNewFlagItem.setVisible(true);
						}
					}

					animateMenuItems(menu);
				}

		// Shown only without a membership session; it is found only if the inflated menu contains
		// it.
		MenuItem loginMenuItem = menu.findItem(R.id.menu_login);
		if ( loginMenuItem != null ) {
			loginMenuItem.setVisible(!MembershipManager.hasSession());
		}

		return true;
	}

	/** pops up the action bar menu items in a cascade */
	private static void animateMenuItems(Menu menu) {
		// Counts only items that have an action view, so the delays stay consecutive: the third
		// animated view starts after 140 ms and grows from zero height to full height over 100 ms.
		int i = 0;

		for (int j = 0, end = menu.size(); j < end; j++) {

			View view = menu.getItem(j).getActionView();

			if ( view != null ) {

				ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(view, "scaleY", 0, 1);
				objectAnimator.setDuration(100);
				objectAnimator.setStartDelay(i * 70);
				objectAnimator.start();

				i++;
			}
		}
	}

	/**
	 * Returns false for ids it does not handle so the caller can process them. The favourite item
	 * counts as handled only in restricted mode; otherwise it falls through to false.
	 */
	public final boolean onMenuItemSelected(MenuItem item) {
		boolean processed = true;

		int itemId = item.getItemId();
		if ( itemId == R.id.menu_search ) {
			searchMenuItem = item;
			if ( activity.isTabletLayout() ) {
				// On tablets, tapping search runs the stored query again; a null or empty query
				// does nothing.
				if ( query != null && query.length() > 0 ) {
					activity.searchFor(query);
				}
			}
		} else if ( itemId == R.id.menu_login ) {
			LoginDialog loginDialog = LoginDialog.show(activity);
			loginDialog.setSource(LoginDialog.PageType.OVERFLOW);
		} else if ( itemId == R.id.menu_settings ) {
			activity.openSettings();
		} else if ( itemId == R.id.menu_download_image ) {
			activity.downloadImage();
		} else if ( BaseApplication.isRestrictedMode() && itemId == R.id.menu_favorite ) {
			activity.toggleFavorite();
		} else if ( itemId == R.id.menu_test_new_flag ) {
			CatalogPrefs.resetModuleLatestContent(activity);
		} else if ( itemId == R.id.menu_my_stuff ) {
			activity.toggleDrawer();
		} else if ( itemId == R.id.menu_edit_my_stuff ) {
			activity.setMyStuffEditMode(true);
		} else if ( itemId == R.id.menu_cancel_edit_my_stuff ) {
			activity.setMyStuffEditMode(false);
		} else {
			processed = false;
		}

		if ( processed ) {
			// Only handled items are logged, under the name MainActivity derives for the item.
			DailyTracker.trackEventWithValue("Menu", "click", MainActivity.getMenuItemName(item));
		}

		return processed;
	}

	/** the share text as set via {@link #updateMenu(Menu)} */
	protected String shareText;
	/** the share title as set via {@link #updateMenu(Menu)} */
	protected String shareTitle;
	/**
	 * Puts back the collapse flag that the tablet search branch in updateMenu removes. Returning
	 * false lets the SearchView carry out its default close.
	 */
	private final SearchView.OnCloseListener onSearchCloseListener = new SearchView.OnCloseListener() {
		@Override
		public boolean onClose() {
			searchMenuItem.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
			return false;
		}
	};
	/**
	 * Submitting stores the query for later menu rebuilds, runs the search and marks the menu as
	 * the search-results mode. Returning true tells the SearchView the submit is handled, so it
	 * does not launch its own search.
	 */
	private final SearchView.OnQueryTextListener onQueryListener = new SearchView.OnQueryTextListener() {
		@Override
		public boolean onQueryTextSubmit(String s) {
			query = s;
			activity.searchFor(s);

			// search results menu
			menuMode = 2;

			InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
			// Uses the search view from the latest updateMenu to find the window whose keyboard is
			// hidden.
			imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);

			return true;
		}

		@Override
		public boolean onQueryTextChange(String s) {
			// Returning false leaves text changes to the SearchView's default handling.
			return false;
		}
	};

	/** click on home icon. */
	@Override
	public final void onClick(View view) {
		if ( view.getId() == android.R.id.home && homeEnabled ) {
			// Open content views are closed first; only when none are open does the tap toggle the
			// sliding menu.
			if ( activity.hasContentViews() ) {
				activity.clearContentViews();
			} else {
				SlidingMenu slidingMenu = activity.getSlidingMenu();
				if ( slidingMenu.isMenuShowing() ) {
					slidingMenu.showContent();
				} else {
					slidingMenu.showMenu();
				}
			}

			DebugLog.logDebug(tagClass, "MENU: setMenuMode 0");
			// Resets to the main-menu mode and invalidates the menu, so updateMenu runs again and
			// recomputes the mode from the fragment.
			menuMode = 0;
			activity.supportInvalidateOptionsMenu();
		}
	}

	/**
	 * descides if the home icon should be of type 'back', or the default
	 * 'hamburger'.
	 */
	public final void updateHomeIcon() {
		if ( iconView != null ) {
			// The back arrow appears only away from the root level and while a current fragment
			// exists; otherwise the hamburger icon is shown.
			boolean back = !CatalogUtils.isAtRootLevel()
					&& activity.getCurrentFragment() != null;

			iconView.setImageResource(back ? R.drawable.ic_arrow_back
					: R.drawable.ic_menu_hamburger);
		}
	}

	/**
	 * sets the action bar title and sub-title
	 * 
	 * @param title
	 *            the title
	 * @param playlist
	 *            whether the playlist sub-title is shown
	 */
	public final void setTitle(String title, boolean playlist) {
		if ( titleView != null ) {
			titleView.setText(title);
			// A null or empty title hides the title view, so no blank space is left in the bar.
			titleView.setVisibility(TextUtils.isEmpty(title) ? View.GONE : View.VISIBLE);
		}

		if ( playlistTitleView != null ) {
			playlistTitleView.setVisibility(playlist ? View.VISIBLE : View.GONE);
		}
	}
}
