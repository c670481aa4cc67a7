/*
 * Base activity for the catalog app. Once the splash completes, it sets up the phone or tablet
 * channel controller, the sliding menu, an orientation listener, cast and the location permission
 * request, and then turns content requests (video, playlist, gallery, article, offering, search,
 * favorites) into fragments. On phones, detail fragments are pushed onto a
 * DynamicContentViewWorker stack, and the drawer icon switches to a back arrow. On tablets,
 * fragments replace R.id.fragment_container inside the sliding top menu; a swap requested while
 * that menu is open waits in the static pendingFragment until the menu closes. Splash visibility
 * callbacks drive session tracking, billing service binding, channel loading and the startup ad.
 */
package com.sellalia.common.catalog.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ActionProvider;
import android.text.TextUtils;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;

import com.sellalia.common.BaseApplication;
import com.sellalia.common.catalog.R;
import com.sellalia.common.activities.lifecycle.LifecycleFragment;
import com.sellalia.common.activities.splash.SplashController;
import com.sellalia.common.activities.splash.SplashSideDrawerActivity;
import com.sellalia.common.analytics.SessionTracker;
import com.sellalia.common.analytics.StatsPixel;
import com.sellalia.common.analytics2.ContainerManager;
import com.sellalia.common.analytics2.EventTracker;
import com.sellalia.common.catalog.LoginDialog;
import com.sellalia.common.catalog.article.ArticleBaseFragment;
import com.sellalia.common.catalog.article.ArticlePageFragment;
import com.sellalia.common.catalog.billing.ListenerHost;
import com.sellalia.common.catalog.billing.OfferingFragment;
import com.sellalia.common.catalog.billing.SubscriptionManager;
import com.sellalia.common.catalog.contentdetails.AboutUsFragment;
import com.sellalia.common.catalog.contentdetails.CdpContentFragment;
import com.sellalia.common.catalog.contentdetails.ContentDetailsFragment;
import com.sellalia.common.catalog.contentdetails.ContentListFragment;
import com.sellalia.common.catalog.contentdetails.GalleryFragment;
import com.sellalia.common.catalog.contentdetails.MyStuffFragment;
import com.sellalia.common.catalog.contentdetails.PlaylistFragment;
import com.sellalia.common.catalog.contentdetails.SearchFragment;
import com.sellalia.common.catalog.contentdetails.SettingsFragment;
import com.sellalia.common.catalog.contentdetails.VideoDetailFragment;
import com.sellalia.common.catalog.facebook.FacebookSession;
import com.sellalia.common.catalog.feed.AccountManager;
import com.sellalia.common.catalog.feed.ChannelPage;
import com.sellalia.common.catalog.feed.ContentListResponse;
import com.sellalia.common.catalog.tracking.DailyTracker;
import com.sellalia.common.catalog.util.CatalogUtils;
import com.sellalia.common.catalog.util.CatalogPrefs;
import com.sellalia.common.catalog.view.CatalogNotifier;
import com.sellalia.common.catalog.view.contentlist.ContentListItemBase;
import com.sellalia.common.media.PlaybackTracker;
import com.sellalia.common.media.cast.CastManager;
import com.sellalia.common.media.cast.CastNotificationService;
import com.sellalia.common.media.video.VideoView;
import com.sellalia.common.network.ads.AdFrequencyManager;
import com.sellalia.common.network.config.LocationTracker;
import com.sellalia.common.network.content.Content;
import com.sellalia.common.network.content.ContentManager;
import com.sellalia.common.network.content.NavigationItem;
import com.sellalia.common.util.AppUtils;
import com.sellalia.common.util.DebugLog;
import com.sellalia.common.util.ImageCache;
import com.sellalia.common.util.Permissions;
import com.sellalia.common.util.YouTubeHelper;
import com.sellalia.common.view.DynamicContentViewWorker;
import com.sellalia.common.view.GlobalKeyDispatchDialog;
import com.sellalia.common.view.contentlist.ContentListAdapter;
import com.sellalia.common.view.contentlist.EndlessContentListAdapter;
import com.sellalia.common.view.image.AnimationImageView;
import com.valsalor.dvsdk.DVSDK;
import com.facebook.AppEventsLogger;
import com.slidingmenu.lib.SlidingMenu;
import com.slidingmenu.lib.actionbar.ActionBarSlideIcon;

import io.branch.referral.m;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity implements the layout, ad, page, item-parse, permission, content-view, key-event
 * and sliding-menu listener interfaces itself, so every one of those callbacks lands on this
 * instance rather than on separate helper objects.
 */
public abstract class MainActivity extends SplashSideDrawerActivity implements ViewTreeObserver.OnGlobalLayoutListener, AdOverlay.AdHideListener, PageListener, ContentManager.ItemParser, Permissions.PermissionCallback, DynamicContentViewWorker.ContentViewListener, GlobalKeyDispatchDialog.GlobalKeyEventListener, SlidingMenu.OnClosedListener, SlidingMenu.OnOpenedListener
{
    private final SessionTracker sessionTracker;
    /**
     * The field is initialised with getClass(), so it holds the runtime subclass. It is used as
     * the log tag for fragment-commit failures and Branch session errors.
     */
    public final Class<?> activityClass = getClass();
    /**
     * The field is static, so it outlives a single activity instance within the process. It is
     * false until the splash has been shown once, and it decides whether the AppLaunch event is
     * tracked as "Cold" or "Resume".
     */
    private static boolean resumed;
    /**
     * Its handled flag is reset in onNewIntent. handleIntent runs in onSplashStop, and handleUri
     * receives links resolved by the Branch session in onSplashStart.
     */
    private final DeepLinkHandler deepLinkHandler = new DeepLinkHandler(this);
    /**
     * Owns the search menu item, the pending search query and the count view of the custom action
     * bar. Menu preparation and item selection are both delegated to it.
     */
    final ActionBarController menuHandler = new ActionBarController(this);

    /**
     * Set only in onSplashComplete. Until then it is false, so every check made earlier treats the
     * device as a phone.
     */
    protected boolean isTablet;
    protected int activityLayoutId;

    /**
     * Cached from getSlidingMenu() by updateDrawerMode or onSplashComplete. Methods that run
     * before either of them may see null.
     */
    protected SlidingMenu slidingMenu;
    /**
     * A ChannelPager on phones or a ChannelPageHandler on tablets. It stays null until
     * onSplashComplete, which is why most lifecycle callbacks null-check it.
     */
    public ChannelListController catalogController;
    /**
     * Created lazily by the first showFragment call. It holds the stack of detail fragments that
     * covers the channel list on phones.
     */
    protected DynamicContentViewWorker contentViewWorker;

    /**
     * Content ids marked as favorites. setFavorite relies on the boolean returned by add and
     * remove to detect whether anything actually changed.
     */
    protected final HashSet<Integer> favoriteIds = new HashSet<>();

    /**
     * Passes the channel list page layout and the main activity layout to the splash-drawer base
     * class. The splash listener set here later receives the splash view and every configuration
     * change seen while it exists.
     */
    public MainActivity(SessionTracker sessionTracker, SplashViewListener splashListener)
    {
        super(false, R.layout.channels_list_page, R.layout.activity_main, false);
        this.sessionTracker = sessionTracker;
        this.splashListener = splashListener;

        configure(sessionTracker);

        // Registers a static preroll callback. Every time the preroll state is reset, the next
        // page is told to be skipped by AdFrequencyManager.
        AdFrequencyManager.setCallback(new AdFrequencyManager.PrerollListener()
        {
            @Override
            public final void onPrerollReset()
            {
                AdFrequencyManager.skipNextPage();
            }
        });
    }

    /**
     * The activity is built without a session tracker of its own; the app's one is registered as
     * a lifecycle listener instead.
     */
    private void configure(SessionTracker tracker)
    {
        addListener(tracker);
    }

    /**
     * The create* methods are overridable factories. A subclass can substitute its own
     * controllers, detail fragments or login dialog while this class keeps the routing logic.
     */
    protected ChannelPager createCatalogController()
    {
        return new ChannelPager(this);
    }

    protected ChannelPageHandler createTabletController()
    {
        return new ChannelPageHandler(this);
    }

    protected VideoDetailFragment createVideoDetailFragment()
    {
        return new VideoDetailFragment();
    }

    protected ArticleBaseFragment createArticleFragment()
    {
        return new ArticlePageFragment();
    }

    public LoginDialog createLoginDialog(Activity activity)
    {
        return new LoginDialog(activity);
    }

    /**
     * The default supplies no placeholder for a channel; subclasses may return one.
     */
    public Drawable getPlaceholderDrawable(ChannelPage channel)
    {
        return null;
    }

    /**
     * The screen-size override is applied before the view hierarchy is set. Phones therefore
     * inflate layouts that were picked as if the screen were a normal-size screen.
     */
    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params)
    {
        Resources resources = getResources();
        Configuration conf = resources.getConfiguration();
        if(CatalogUtils.getDeviceType(conf) == AppUtils.DeviceType.PHONE)
        {
            // Clears only the size bits and ORs in NORMAL, leaving the other screenLayout bits
            // untouched. For example, a phone reporting SIZE_LARGE keeps its long and
            // layout-direction bits but now reports SIZE_NORMAL.
            conf.screenLayout = (conf.screenLayout & ~Configuration.SCREENLAYOUT_SIZE_MASK) | Configuration.SCREENLAYOUT_SIZE_NORMAL;
            resources.updateConfiguration(conf, resources.getDisplayMetrics());
        }
        super.setContentView(view, params);
    }

    /**
     * Remembered even while the splash hides the overlay. onSplashVisibilityChanged re-applies it,
     * and onBackPressed dismisses the overlay first when this is true.
     */
    boolean loadingOverlayShown;

    public final void showLoadingOverlay(boolean show)
    {
        loadingOverlayShown = show;

        // While the splash is active, only the flag is stored and the view is left untouched.
        if(!SplashController.isSplashActive())
        {
            View overlay = findViewById(R.id.content_loading_overlay);
            // Hiding an overlay that was never inflated does nothing, so no layout is inflated
            // just to set it to GONE.
            if(overlay != null || show)
            {
                if(overlay == null)
                {
                    // Added to the sliding menu and then stretched to MATCH_PARENT, so the overlay
                    // covers both the menu and the content.
                    overlay = getLayoutInflater().inflate(R.layout.content_loading_overlay, null);
                    slidingMenu.addView(overlay);
                    CatalogUtils.setLayoutSize(overlay, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                }
                overlay.setVisibility(show ? View.VISIBLE : View.GONE);
                AnimationImageView loading = (AnimationImageView) overlay.findViewById(R.id.loading);
                if(loading != null)
                {
                    loading.showAnimation(show);
                    loading.setVisibility(show ? View.VISIBLE : View.GONE);
                }
            }
        }
    }

    /**
     * Hash of the last Resources object that received the phone size override.
     */
    private int resourcesHash;

    /**
     * The same override as in setContentView, but applied at most once per Resources object,
     * compared by hashCode, rather than on every call. The Configuration is modified in place, so
     * resource lookups through this object then see NORMAL size on phones.
     */
    @Override
    public Resources getResources()
    {
        Resources resources = super.getResources();
        if(resources != null && resources.hashCode() != resourcesHash)
        {
            resourcesHash = resources.hashCode();
            Configuration conf = resources.getConfiguration();
            if(CatalogUtils.getDeviceType(conf) == AppUtils.DeviceType.PHONE)
            {
                conf.screenLayout = (conf.screenLayout & ~Configuration.SCREENLAYOUT_SIZE_MASK) | Configuration.SCREENLAYOUT_SIZE_NORMAL;
                resources.updateConfiguration(conf, resources.getDisplayMetrics());
            }
        }
        return resources;
    }


    /**
     * Expands the search action view once the menu has created it. The method always returns true,
     * reporting the request as handled even when the item does not exist yet.
     */
    @Override
    public boolean onSearchRequested()
    {
        if(menuHandler.searchMenuItem != null)
        {
            menuHandler.searchMenuItem.expandActionView();
        }
        return true;
    }

    /**
     * Resets the deep-link flag and stores the new intent, so a later handleIntent call and the
     * Branch sessions in onSplashStart read this intent instead of the one that first launched the
     * activity.
     */
    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        deepLinkHandler.handled = false;
        setIntent(intent);
        if(Intent.ACTION_SEARCH.equals(intent.getAction()))
        {
            // Search intents carry their text under the "query" extra, which is passed straight to
            // searchFor.
            String query = intent.getStringExtra("query");
            searchFor(query);
        }
    }

    /**
     * Last drawer mode requested. onPostCreate re-applies it once the sliding menu exists.
     */
    private boolean drawerEnabled;

    /**
     * When isTablet is already set, the sliding action bar is switched off before
     * super.onPostCreate runs. The drawer mode is then re-applied to the freshly created menu.
     */
    @Override
    public void onPostCreate(Bundle savedInstanceState)
    {
        if(isTablet)
        {
            delegate.slidingHelper.setSlidingActionBarEnabled(false);
        }
        super.onPostCreate(savedInstanceState);
        updateDrawerMode(drawerEnabled);
    }

    /**
     * Enabled means the menu slides and shows the drawer icon. Disabled means it cannot slide and
     * shows the back-arrow icon, which is the state used while a detail view is stacked on phones.
     */
    private void updateDrawerMode(boolean enabled)
    {
        drawerEnabled = enabled;
        if(slidingMenu == null)
        {
            slidingMenu = getSlidingMenu();
        }

        if(slidingMenu != null)
        {
            slidingMenu.setSlidingEnabled(enabled);
            if(enabled)
            {
                slidingMenu.setActionBarSlideIcon(new ActionBarSlideIcon(this, R.drawable.ic_drawer, R.string.app_name, R.string.app_name));
            }
            else
            {
                slidingMenu.setActionBarSlideIcon(new ActionBarSlideIcon(this, R.drawable.action_bar_back_holo_dark, R.string.app_name, R.string.app_name));
            }
        }
    }

    protected final boolean hasContentViews()
    {
        return contentViewWorker != null && !contentViewWorker.isEmpty();
    }

    public final void clearContentViews()
    {
        if(contentViewWorker != null)
        {
            contentViewWorker.clearContentViews();
        }
    }

    /**
     * Hides the soft keyboard of any focused view before pushing. On API 20 and above, the lazily
     * created worker also receives window insets through the sliding menu.
     */
    public final void showFragment(final LifecycleFragment fragment)
    {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        View v = getCurrentFocus();
        if(v != null)
        {
            imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }

        if(contentViewWorker == null)
        {
            contentViewWorker = new DynamicContentViewWorker(this);
            if(Build.VERSION.SDK_INT >= 20)
            {
                getSlidingMenu().addWindowInsetsListener(contentViewWorker.contentViewHolder);
            }
        }

        LifecycleFragment current = contentViewWorker.getTopFragment();
        // A VideoDetailFragment about to be covered releases its player before the new fragment is
        // pushed on top of it.
        if(current instanceof VideoDetailFragment)
        {
            ((VideoDetailFragment) current).releasePlayer();
        }
        contentViewWorker.pushContentView(fragment);

        // On phones the drawer is locked and the home icon turns into a back arrow while content
        // views are stacked. onContentViewDismissed restores the drawer once the stack empties.
        if(!isTablet)
        {
            updateDrawerMode(false);
        }
        menuHandler.updateHomeIcon();
    }

    /**
     * Closes the top menu only when the argument is true. Every caller passes isTablet, so on
     * phones the top menu is never touched here.
     */
    private void closeTopMenuIfShowing(boolean updateHomeAsUp)
    {
        if(updateHomeAsUp && slidingMenu.isTopMenuShowing())
        {
            slidingMenu.showTopMenu(false);
        }
    }

    /**
     * Everything after the device-type check branches on isTablet, so that check must come first.
     * The orientation listener and the cast, third-party SDK and permission setup run once per
     * completed splash.
     */
    @Override
    public final void onSplashComplete()
    {
        final Resources resources = getResources();
        isTablet = CatalogUtils.getDeviceType(resources.getConfiguration()) == AppUtils.DeviceType.TABLET;
        Display display;

        menuHandler.setupActionBarView();

        slidingMenu = getSlidingMenu();
        display = getWindowManager().getDefaultDisplay();
        if(isTablet)
        {
            // Tablets listen for the next global layout so onGlobalLayout can size the top menu
            // from the real decor width.
            ViewTreeObserver decorViewObserver = getWindow().getDecorView().getViewTreeObserver();
            if(decorViewObserver.isAlive())
            {
                decorViewObserver.addOnGlobalLayoutListener(this);
            }

            slidingMenu.setMode(0);
            slidingMenu.setTopMenu(R.layout.right_side_drawer, false);
            slidingMenu.setOnTopClosedListener(this);
            slidingMenu.setOnTopOpenedListener(this);
            slidingMenu.setShadowWidth(R.dimen.sidedrawer_shadow_width);
            slidingMenu.setShadowDrawable(R.drawable.left_sidedrawer_shadow);
            slidingMenu.setBehindWidth(resources.getDimensionPixelSize(R.dimen.side_drawer_width_left));
            slidingMenu.setDispatchAboveViewClickInMenuQuickReturn(true);
            // Clears any fragment back stack left over in the top-menu container before the tablet
            // controller is created.
            popBackStackDeferred();
            catalogController = createTabletController();
        }
        else
        {
            catalogController = createCatalogController();
        }
        updateDrawerMode(true);

        // The handler field is static. Each completed splash replaces it with one that weakly
        // references the new activity.
        fragmentHandler = new FragmentSwitchHandler(this);

        DailyTracker.init(this);

        // Re-dispatch the last configuration with the new orientation when the display rotation changes.
        OrientationEventListener listener = new OrientationEventListener(this, SensorManager.SENSOR_DELAY_NORMAL)
        {
            // Fires only when the display rotation differs from the one recorded in
            // onConfigurationChanged, and only after a configuration has been received. For
            // example, going from ROTATION_0 to ROTATION_90 sets the stored configuration to
            // landscape and re-dispatches it, and onConfigurationChanged then records 90 as the
            // new lastRotation.
            @Override
            public final void onOrientationChanged(int orientation)
            {
                int rotation = display.getRotation();
                if(lastRotation == rotation || lastConfiguration == null)
                {
                    return;
                }
                lastRotation = rotation;
                switch(rotation)
                {
                    case Surface.ROTATION_90:
                    case Surface.ROTATION_270:
                    {
                        lastConfiguration.orientation = Configuration.ORIENTATION_LANDSCAPE;
                        onConfigurationChanged(lastConfiguration);
                        return;
                    }
                    case Surface.ROTATION_0:
                    case Surface.ROTATION_180:
                    {
                        lastConfiguration.orientation = Configuration.ORIENTATION_PORTRAIT;
                        onConfigurationChanged(lastConfiguration);
                    }
                }
            }
        };
        // Devices without an orientation sensor never get the listener enabled. It is still
        // stored, so onDestroy can call disable on it.
        if(listener.canDetectOrientation())
        {
            listener.enable();
        }
        orientationListener = listener;

        if(CastManager.isAvailable())
        {
            CastManager.getInstance().init(this);
        }
        else if(DebugLog.debugEnabled)
        {
            DebugLog.logTrace(getClass(), "Cast doesn't work either it is disabled by app or google service isn't installed");
        }

        String valsaLorApiKey = resources.getString(R.string.double_verify_api_key);
        // The ValsaLor SDK is only initialised when the key resource is non-empty.
        if(!TextUtils.isEmpty(valsaLorApiKey))
        {
            DVSDK.init(this, valsaLorApiKey);
        }

        Context appContext = BaseApplication.getAppContext();
        // The check uses the application context. On denial, a rationale is shown in the snackbar
        // wrapper with request code 200, and the result comes back through
        // onRequestPermissionsResult to onGranted or onDenied.
        final int runtimePermissionCheck = ActivityCompat.checkSelfPermission(appContext, Manifest.permission.ACCESS_FINE_LOCATION);
        if(runtimePermissionCheck == PackageManager.PERMISSION_DENIED)
        {
            Permissions.requestPermissionsWithRationale(
                    this,
                    findViewById(R.id.snackbar_wrapper),
                    resources.getString(R.string.permission_location),
                    200,
                    Manifest.permission.ACCESS_FINE_LOCATION
            );
        }
    }

    /**
     * Performs a tablet fragment swap that was deferred until the top menu closed. The fragment
     * and menu flag are read from the static fields when the message arrives, and nothing happens
     * if the activity has already been collected.
     */
    private static final class FragmentSwitchHandler extends Handler
    {
        private final WeakReference<MainActivity> activityRef;

        public FragmentSwitchHandler(MainActivity activity)
        {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public final void handleMessage(Message msg)
        {
            if(pendingFragment != null)
            {
                MainActivity activity = activityRef.get();
                if(activity != null)
                {
                    activity.showFragment(pendingFragment, pendingTopMenu);
                }
            }
        }
    }

    private static FragmentSwitchHandler fragmentHandler;

    private int lastRotation;
    private Configuration lastConfiguration;
    private OrientationEventListener orientationListener;

    /**
     * The rotation and configuration are recorded before anything else, so the orientation
     * listener compares against this change and does not re-dispatch it.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        lastRotation = getWindowManager().getDefaultDisplay().getRotation();
        lastConfiguration = newConfig;

        super.onConfigurationChanged(newConfig);
        final boolean landscape = newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE;
        if(isTablet && slidingMenu != null)
        {
            // On tablets the left drawer width is re-read, because the dimension may differ per
            // orientation. The layout listener is re-added so the top menu width is recomputed
            // after the next layout.
            Resources resources = getResources();
            slidingMenu.setBehindWidth(resources.getDimensionPixelSize(R.dimen.side_drawer_width_left));
            ViewTreeObserver decorViewObserver = getWindow().getDecorView().getViewTreeObserver();
            if(decorViewObserver.isAlive())
            {
                decorViewObserver.addOnGlobalLayoutListener(this);
            }
        }
        else if(landscape)
        {
            // On phones, turning to landscape hides any ad overlay.
            AdOverlay.getInstance().hideAd();
        }

        if(splashListener != null)
        {
            // The splash view is looked up in the splash dialog when one exists, otherwise in the
            // activity itself. The listener is called only if that view is found.
            SplashController splash = splashHelper;
            View splashView;
            if(splash.splashDialog != null)
            {
                splashView = splash.splashDialog.findViewById(R.id.splash_screen);
            }
            else
            {
                splashView = splash.activity.findViewById(R.id.splash_screen);
            }
            if(splashView != null)
            {
                splashListener.onSplashConfigurationChanged(splashView, newConfig);
            }
        }

        if(catalogController != null)
        {
            catalogController.onConfigurationChanged(newConfig);
        }

        if(contentViewWorker != null)
        {
            LifecycleFragment top = contentViewWorker.getTopFragment();
            // A rotate event is tracked only while a video detail page is on top of the content
            // stack.
            if(top != null && top instanceof VideoDetailFragment)
            {
                DailyTracker.trackEventWithValue("CDP", "rotate", landscape ? "landscape" : "portrait");
            }
        }
        if(CastManager.isAvailable())
        {
            CastManager castManager = CastManager.getInstance();
            if(castManager.configurationListener != null)
            {
                castManager.configurationListener.onConfigurationChanged(newConfig);
            }
        }
    }

    private int decorWidth;

    /**
     * Recomputes the top menu width when the decor width changes. The listener removes itself, so
     * it runs once per registration. For example, a 1280 px display with a 400 px right drawer
     * plus shadow and a 1280 px decor gives a width of 400; a 1200 px decor gives 480.
     */
    @Override
    public void onGlobalLayout()
    {
        View decorView = getWindow().getDecorView();
        if(decorWidth != decorView.getWidth())
        {
            ViewTreeObserver vto = decorView.getViewTreeObserver();
            vto.removeOnGlobalLayoutListener(this);
            decorWidth = decorView.getWidth();
            Display display = getWindowManager().getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            slidingMenu.setTopWidth(size.x + getResources().getDimensionPixelSize(R.dimen.side_drawer_width_right_with_shadow) - decorWidth);
            updateTopMenuPadding();
        }
    }

    /**
     * Below API 21, a connected cast session starts the notification service with the cast
     * activity's class name. The media route callback is removed while the activity is stopped.
     */
    @Override
    public void onStop()
    {
        super.onStop();
        if(CastManager.isAvailable())
        {
            CastManager castManager = CastManager.getInstance();
            if(castManager.isConnected() && Build.VERSION.SDK_INT < 21)
            {
                Context context = BaseApplication.getAppContext();
                Intent intent = new Intent(context, CastNotificationService.class);
                intent.putExtra("activityClassName", castManager.activity.getClass().getName());
                context.startService(intent);
            }
            if(castManager.mediaRouter != null && castManager.routerCallback != null)
            {
                castManager.mediaRouter.removeCallback(castManager.routerCallback);
            }
        }
    }

    @Override
    public void onDestroy()
    {
        // Only a finishing activity clears the channel cache, on a background thread named
        // "ClearItemsCache". Recreation after a configuration change keeps it.
        if(isFinishing())
        {
            CatalogUtils.runInBackground(new Runnable()
            {
                @Override
                public final void run()
                {
                    ChannelListController.resetChannels();
                }
            }, "ClearItemsCache");
        }

        super.onDestroy();
        if(orientationListener != null)
        {
            orientationListener.disable();
        }
        if(catalogController != null)
        {
            catalogController.releaseViews();
        }
        SubscriptionManager subscriptionManager = SubscriptionManager.getInstance();
        // The connected flag is cleared before unbinding, so a failing unbindService is only
        // logged and still leaves the manager disconnected with no service.
        if(subscriptionManager.connected)
        {
            subscriptionManager.connected = false;
            try
            {
                subscriptionManager.context.unbindService(subscriptionManager.serviceConnection);
            }
            catch(Exception e)
            {
                DebugLog.log(subscriptionManager.logTag, "Exception in unbindService" + e.getMessage());
            }
            subscriptionManager.service = null;
        }
    }

    /**
     * Fragment waiting for the top menu to close, together with whether that menu should reopen
     * afterwards. Both fields are static and shared with FragmentSwitchHandler.
     */
    private static Fragment pendingFragment;
    private static boolean pendingTopMenu;

    /**
     * If a swap is pending and the top menu is really hidden, it is posted to the handler instead
     * of run inside this close callback. Otherwise the menu closed by itself, so the back stack is
     * cleared and the options menu refreshed.
     */
    @Override
    public void onClosed()
    {
        if(pendingFragment != null && !slidingMenu.isTopMenuShowing())
        {
            fragmentHandler.sendEmptyMessage(0);
        }
        else
        {
            popBackStackDeferred();
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * Posted to the main thread's queue, so the pop runs after the current callback returns. An
     * IllegalStateException, such as one from popping after the state was saved, is logged and
     * ignored.
     */
    protected void popBackStackDeferred()
    {
        new Handler().post(new Runnable()
        {
            @Override
            public final void run()
            {
                try
                {
                    getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                }
                catch(IllegalStateException e)
                {
                    DebugLog.log(getClass(), "IllegalStateException in popBackStack: " + e.getMessage());
                }
            }
        });
    }

    @Override
    public void onOpened()
    {
        supportInvalidateOptionsMenu();
    }

    /**
     * The toolbar takes the selected channel's name only when no detail view is stacked, so a
     * detail view keeps its own title.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        if(catalogController != null && !hasContentViews())
        {
            setToolbarTitle(catalogController.getSelectedChannelName());
        }
        return menuHandler.updateMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // The drawer state is read before menuHandler acts on the home click, so "Close" is
        // tracked when the drawer was open at the moment of the click.
        if(item.getItemId() == android.R.id.home)
        {
            if(delegate.isDrawerOpen())
            {
                DailyTracker.trackEventWithValue("Channels", "CloseDrawer_HomeIcon", CatalogPrefs.checkFirstLaunch(this));
            }
            else
            {
                DailyTracker.trackEventWithValue("Channels", "OpenDrawer_HomeIcon", CatalogPrefs.checkFirstLaunch(this));
            }
        }
        return menuHandler.onMenuItemSelected(item);
    }

    protected final int getActivityLayoutId()
    {
        return activityLayoutId;
    }

    /**
     * Callbacks that let the app adjust the splash view when it is first set and on every later
     * configuration change.
     */
    public interface SplashViewListener
    {
        void onSplashViewSet(View splashView, Configuration configuration);
        void onSplashConfigurationChanged(View splashView, Configuration configuration);
    }

    private SplashViewListener splashListener;

    /**
     * Once the splash is dismissed, the activity registers itself as the page listener.
     */
    public final void onSplashDismissed()
    {
        setPageListener(this);
    }

    public void setPageListener(PageListener listener)
    {
    }

    @Override
    public final void onRefresh()
    {
        refresh();
    }

    @Override
    public final void onVisibilityChanged(boolean visible)
    {

    }

    private LifecycleFragment[] pendingFragments;

    /**
     * Request code 1337 is handled as a purchase result. Code 0 rechecks YouTube availability.
     * Every other code goes to the Facebook session and then to the base class.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if(requestCode == 1337)
        {
            if(resultCode == Activity.RESULT_OK)
            {
                SubscriptionManager subscriptionManager = SubscriptionManager.getInstance();
                // A missing RESPONSE_CODE extra reads as INTERNAL_ERROR, so an absent code is
                // never taken as success.
                SubscriptionManager.BillingResponse responseCode = SubscriptionManager.BillingResponse.fromCode(data.getIntExtra("RESPONSE_CODE", SubscriptionManager.BillingResponse.INTERNAL_ERROR.responseCode));
                String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
                if(purchaseData == null)
                {
                    DebugLog.log(subscriptionManager.logTag, "purchaseData is null. Code: " + responseCode);
                    // A successful result without purchase data is reported as INTERNAL_ERROR
                    // rather than OK, so a success with nothing to record is never passed on.
                    subscriptionManager.notifyError(responseCode == SubscriptionManager.BillingResponse.OK ? SubscriptionManager.BillingResponse.INTERNAL_ERROR : responseCode);
                }
                else
                {
                    try
                    {
                        subscriptionManager.handlePurchaseData(purchaseData, subscriptionManager.purchaseCallback);
                    }
                    catch(JSONException e)
                    {
                        // Purchase data that cannot be parsed turns an OK code into
                        // INTERNAL_ERROR, which sends the flow into the error branch below.
                        if(responseCode == SubscriptionManager.BillingResponse.OK)
                        {
                            responseCode = SubscriptionManager.BillingResponse.INTERNAL_ERROR;
                        }
                        DebugLog.logException(subscriptionManager.logTag, "Failed to parse purchase data. ", e);
                    }
                    if(responseCode == SubscriptionManager.BillingResponse.OK)
                    {
                        if(subscriptionManager.offerInfo != null)
                        {
                            subscriptionManager.offerInfo = null;
                        }
                        // Only a successful purchase clears the pending offer and logs the
                        // completed-registration app event.
                        AppEventsLogger.newLogger(BaseApplication.getAppContext()).logEvent("fb_mobile_complete_registration");
                    }
                    else
                    {
                        subscriptionManager.trackResult("onPurchaseSubSuccess", responseCode);
                        subscriptionManager.notifyError(responseCode);
                    }
                }
            }
            else
            {
                SubscriptionManager subscriptionManager = SubscriptionManager.getInstance();
                if(data == null)
                {
                    DebugLog.log(SubscriptionManager.class, "onActivityResult returned null Intent data");
                    // A non-OK result with no intent at all is reported as ACTIVITY_RESULT_ERROR.
                    subscriptionManager.notifyError(SubscriptionManager.BillingResponse.ACTIVITY_RESULT_ERROR);
                }
                else
                {
                    SubscriptionManager.BillingResponse responseCode = SubscriptionManager.BillingResponse.fromCode(data.getIntExtra("RESPONSE_CODE", SubscriptionManager.BillingResponse.INTERNAL_ERROR.responseCode));
                    // A cancellation only drops the pending offer and reports no error. Any other
                    // failure code is tracked and then reported.
                    if(responseCode == SubscriptionManager.BillingResponse.CANCELED)
                    {
                        if(subscriptionManager.offerInfo != null)
                        {
                            subscriptionManager.offerInfo = null;
                        }
                    }
                    else
                    {
                        subscriptionManager.trackResult("onPurchaseSubFail", responseCode);
                        subscriptionManager.notifyError(responseCode);
                    }
                }
            }
        }
        else if(requestCode == 0)
        {
            // Channels are reloaded only when YouTube is found available and a controller exists.
            if(YouTubeHelper.refreshAvailability(this, true) && catalogController != null)
            {
                catalogController.loadChannels();
            }
        }
        else
        {
            // In debug builds, every extra of a failed result is logged, one "key: value" pair per
            // line.
            if(DebugLog.debugEnabled && resultCode != Activity.RESULT_OK)
            {
                StringBuilder sb = new StringBuilder();
                sb.append("Activity result error for request ").append(requestCode).append(':');
                if(data != null)
                {
                    Bundle extras = data.getExtras();
                    if(extras != null)
                    {
                        for(String key : extras.keySet())
                        {
                            sb.append("\n   ").append(key).append(": ").append(extras.get(key));
                        }
                    }
                }
                DebugLog.logInfo(getClass(), sb.toString());
            }
            FacebookSession.getInstance(this).facebook.authorizeCallback(requestCode, resultCode, data);
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * The controller is stopped only when the splash is not active, and cast playback is resumed.
     * The Branch session runs only when the dark theme flag is enabled.
     */
    @Override
    public final void onSplashStart()
    {
        if(!SplashController.isSplashActive())
        {
            stopCatalogController();
        }
        if(CastManager.isAvailable())
        {
            CastManager.getInstance().resume();
        }

        if(BaseApplication.isDarkThemeEnabled())
        {
            final io.branch.referral.Branch branch = io.branch.referral.Branch.getInstance(BaseApplication.getAppContext());
            m.k();

            branch.initSession(new io.branch.referral.Branch.BranchReferralInitListener()
            {
                @Override
                public final void onInitFinished(JSONObject referringParams, io.branch.referral.BranchError error)
                {
                    if(error == null)
                    {
                        final String deepLinkUrl = branch.getLatestReferringParams().optString("deep_link");
                        if(!TextUtils.isEmpty(deepLinkUrl))
                        {
                            String scheme = getString(R.string.deep_link_protocol) + "://";
                            Uri uri = Uri.parse(deepLinkUrl.startsWith(scheme) ? deepLinkUrl : scheme + deepLinkUrl);
                            deepLinkHandler.handleUri(uri);
                        }
                    }
                    else
                    {
                        DebugLog.log(activityClass, "Branch io error: " + error.getMessage());
                    }

                    // After the first session's result is used, that session is closed and a
                    // second one is opened on the same intent data, whose listener only closes it
                    // again.
                    branch.closeSession();
                    branch.initSession(new io.branch.referral.Branch.BranchReferralInitListener()
                    {
                        @Override
                        public final void onInitFinished(JSONObject referringParams, io.branch.referral.BranchError sessionError)
                        {
                            branch.closeSession();
                        }
                    }, getIntent().getData(), MainActivity.this);
                }
            }, getIntent().getData(), this);
        }
    }

    private void stopCatalogController()
    {
        if(catalogController != null)
        {
            catalogController.stop();
        }
    }

    /**
     * The controller is paused first, and an image cache trim is scheduled. onSplashStop cancels
     * that trim when the activity comes back.
     */
    @Override
    public void onPause()
    {
        if(catalogController != null)
        {
            catalogController.onActivityPause();
        }
        ImageCache.scheduleTrim();
        super.onPause();
    }

    /**
     * The controller is resumed and the menu and video detail refreshed. On tablets, the left
     * margin is 0 while the splash is active. Pending deep links are handled last, after the
     * controller and views are back.
     */
    @Override
    public final void onSplashStop()
    {
        if(catalogController != null)
        {
            catalogController.onActivityResume();
        }

        refresh();
        ImageCache.cancelTrim();

        if(isTablet)
        {
            slidingMenu.setLeftMargin(SplashController.isSplashActive() ? 0 : getResources().getDimensionPixelSize(R.dimen.side_drawer_margin_left));
        }
        deepLinkHandler.handleIntent();
    }

    /**
     * When the splash screen becomes visible, a session call is sent to the page builder.
     */
    @Override
    public final void onSplashVisibilityChanged(boolean visible)
    {
        super.onSplashVisibilityChanged(visible);

        boolean adShown = false;

        // While the splash is visible, the content view is hidden and a new session starts: data
        // is marked refreshed and the launch, page view and session pixel are tracked.
        if(visible)
        {
            {
                View contentView = CatalogUtils.findContentView(this);
                if(contentView != null)
                {
                    contentView.setVisibility(View.GONE);
                }
            }

            ChannelListController.markDataRefreshed();

            DailyTracker.trackLaunch(this);
            DailyTracker.trackPageView(this, "Splash");
            DailyTracker.trackEvent("AppLaunch", resumed ? "Resume" : "Cold");
            CatalogUtils.setSessionKey(CatalogUtils.generateUniqueId(this));
            StatsPixel.StatsPixelBuilder pixelBuilder = new StatsPixel.StatsPixelBuilder();
            // The pixel's session id is the member id when logged in, otherwise the device id. The
            // site id resource must be an integer string, or Integer.parseInt throws.
            String userId = AccountManager.isLoggedIn() ? String.valueOf(AccountManager.getMemberId()) : CatalogUtils.getDeviceId(this);
            pixelBuilder.params.sessionId = userId;
            pixelBuilder.params.adnxsUid = "$UID";
            pixelBuilder.includeDeviceInfo().forceSend()
                    .setSiteId(Integer.parseInt(getResources().getString(R.string.page_builder_site_id)))
                    .setType(StatsPixel.StatsType.SESSION).send();
            // Set only after the launch event is tracked, so the first splash of a process is
            // reported as "Cold".
            resumed = true;
            PlaybackTracker.clearSavedPositions();

            CatalogNotifier notifier = CatalogNotifier.getInstance();

            if(CatalogUtils.isNetworkConnected(this))
            {
                EventTracker.trackNotificationDownload(notifier);
            }
            VideoView.resetSessionCount();
            ContainerManager.AbTest.clearCache();
        }
        else
        {
            {
                View contentView = CatalogUtils.findContentView(this);
                if(contentView != null)
                {
                    contentView.setVisibility(View.VISIBLE);
                }
            }

            // The billing service is bound only if some package resolves the Play billing intent.
            // Otherwise the failure is just logged, and the bind is attempted again the next time
            // the splash hides.
            SubscriptionManager subscriptionManager = SubscriptionManager.getInstance();
            if(!subscriptionManager.connected)
            {
                subscriptionManager.context = getApplicationContext();
                Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
                serviceIntent.setPackage("com.android.vending");
                List<ResolveInfo> intentServices = subscriptionManager.context.getPackageManager().queryIntentServices(serviceIntent, 0);
                if(intentServices != null && !intentServices.isEmpty())
                {
                    subscriptionManager.context.bindService(serviceIntent, subscriptionManager.serviceConnection, Context.BIND_AUTO_CREATE);
                }
                else
                {
                    DebugLog.log(subscriptionManager.logTag, "No service available to handle subscription service intent");
                }
            }

            // The controller is stopped and then reloads its channels, and the loading overlay
            // state saved while the splash covered it is re-applied.
            stopCatalogController();
            showLoadingOverlay(loadingOverlayShown);
            if(catalogController != null)
            {
                catalogController.loadChannels();
            }

            // The startup ad is tried only on phones with no detail view stacked. When it shows,
            // the startup dialogs wait for onAdHidden instead of opening under the ad.
            adShown = !isTablet && !hasContentViews() && AdOverlay.showAd(splashHelper.hptoFrame, this, slidingMenu, this);
            CatalogNotifier.getInstance().sendNotificationState();
            if(!adShown)
            {
                CatalogNotifier.getInstance().showStartupDialogs(this);
            }
            YouTubeHelper.checkAvailability(this);
            LocationTracker.getInstance().lastLocation = null;
        }

        if(isTablet)
        {
            slidingMenu.setLeftMargin(visible ? 0 : getResources().getDimensionPixelSize(R.dimen.side_drawer_margin_left));
        }

        // The pending fragments are taken and cleared before being pushed, because pushFragments
        // may store them again if the splash is still active on a tablet.
        if(pendingFragments != null)
        {
            LifecycleFragment[] fragments = pendingFragments;
            pendingFragments = null;
            pushFragments(fragments);
        }
    }

    /**
     * The cast volume handling sees each key before normal dispatch and can consume it.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event)
    {
        return globalKeyEvent(event) || super.dispatchKeyEvent(event);
    }

    /**
     * Only key-down events of the volume keys are consumed, and only while a cast session is
     * connected with a player and client. For example, volume-down then adjusts the cast volume by
     * minus volumeStep. Every other event returns false.
     */
    @Override
    public boolean globalKeyEvent(KeyEvent event)
    {
        boolean handled = true;

        if(event.getAction() == KeyEvent.ACTION_DOWN && CastManager.isAvailable())
        {
            switch(event.getKeyCode())
            {
                case KeyEvent.KEYCODE_VOLUME_UP:
                {
                    CastManager castManager = CastManager.getInstance();
                    if(castManager.mediaPlayer != null && castManager.apiClient != null && castManager.isConnected())
                    {
                        castManager.mediaPlayer.adjustVolume(castManager.apiClient, castManager.mediaPlayer.volumeStep);
                        break;
                    }
                    handled = false;
                    break;
                }
                case KeyEvent.KEYCODE_VOLUME_DOWN:
                {
                    CastManager castManager = CastManager.getInstance();
                    if(castManager.mediaPlayer != null && castManager.apiClient != null && castManager.isConnected())
                    {
                        castManager.mediaPlayer.adjustVolume(castManager.apiClient, -castManager.mediaPlayer.volumeStep);
                        break;
                    }
                    handled = false;
                    break;
                }
                default:
                    handled = false;
            }
        }
        else
        {
            handled = false;
        }
        return handled;
    }

    @Override
    public void onSplashContentViewSet(View splashView)
    {
        if(splashListener != null)
        {
            splashListener.onSplashViewSet(splashView, getResources().getConfiguration());
        }
    }

    /**
     * Content with a null type, or a type without a case below, is ignored. Each handled type
     * closes the tablet top menu before pushing its fragment.
     */
    public final void openContent(Content content, ChannelPage channel, ContentManager.ContentList<? extends Content> channelList, ArrayList<? extends Content> resultList, int position)
    {
        if(content.type == null)
        {
            return;
        }

        switch(content.type)
        {
            case VIDEO:
            {
                openVideo(content, channel, channelList, resultList, position);
                break;
            }
            case PLAYLIST:
            {
                DailyTracker.trackEventWithValue("video", "playlist", content.title);
                closeTopMenuIfShowing(isTablet);
                PlaylistFragment playlistFragment = new PlaylistFragment();
                playlistFragment.setArguments(PlaylistFragment.createArguments(content, channel, channelList, resultList, position));
                showFragment(playlistFragment);
                break;
            }
            case GALLERY:
            {
                openGallery(content, channel, channelList, resultList, position, null, 0, false, false);
                break;
            }
            case ARTICLE:
            {
                closeTopMenuIfShowing(isTablet);
                CdpContentFragment articleFragment = new CdpContentFragment();
                articleFragment.setArguments(ContentListFragment.createArguments(content, channel, channelList, resultList, position));

                DailyTracker.trackPageView(this, content.type.name);
                if(content.type == Content.ContentType2.ARTICLE)
                {
                    DailyTracker.trackEventWithValue("Article", "article_read", String.valueOf(content.id));
                }
                if(content.overrideUrl != null)
                {
                    DailyTracker.trackEvent(content.overrideUrl, content.type.name);
                }
                showFragment(articleFragment);
                break;
            }
        }
    }

    public final void showSection(ListenerHost.Section section)
    {
        closeTopMenuIfShowing(isTablet);
        // The check compares exact classes, so a subclass of OfferingFragment on top does not
        // prevent a new offering page.
        boolean offeringOnTop = contentViewWorker != null && contentViewWorker.getTopFragment() != null && contentViewWorker.getTopFragment().getClass().equals(OfferingFragment.class);
        if(!offeringOnTop)
        {
            final OfferingFragment offeringFragment = new OfferingFragment();
            offeringFragment.setArguments(OfferingFragment.addListener(section));

            showFragment(offeringFragment);
        }
    }

    public final void openVideo(Content content, ChannelPage channel, ContentManager.ContentList<? extends Content> channelList, ArrayList<? extends Content> resultList, int position)
    {
        // Opening from code passes userClicked as false.
        openVideoDetail(content, channel, channelList, resultList, position, false);
    }

    public final void openVideoDetail(Content content, ChannelPage channel, ContentManager.ContentList<? extends Content> channelList, ArrayList<? extends Content> resultList, int position, boolean userClicked)
    {
        closeTopMenuIfShowing(isTablet);
        VideoDetailFragment fragment = createVideoDetailFragment();
        fragment.setArguments(VideoDetailFragment.createArguments(content, channel, channelList, resultList, position, userClicked));
        showFragment(fragment);
    }

    public final void openGallery(Content content, ChannelPage channel, ContentManager.ContentList<? extends Content> channelList, ArrayList<? extends Content> resultList, int position, ArrayList<? extends Content> galleryImages, int imageContentId, boolean slideshow, boolean fullscreen)
    {
        closeTopMenuIfShowing(isTablet);
        GalleryFragment fragment = new GalleryFragment(slideshow, fullscreen);
        fragment.setArguments(GalleryFragment.createArguments(content, channel, channelList, resultList, position, galleryImages, imageContentId));
        showFragment(fragment);
    }

    public final void showArticles(ArrayList<? extends Content> resultList, int position, String title)
    {
        closeTopMenuIfShowing(isTablet);
        ArticleBaseFragment fragment = createArticleFragment();
        // The list is cast unchecked to ArrayList<Content> for the argument builder.
        Bundle args = ArticlePageFragment.newArguments((ArrayList<Content>) resultList, position, title);
        fragment.setArguments(args);
        showFragment(fragment);
    }

    public final void openSettings()
    {
        showFragment(new AboutUsFragment());
        supportInvalidateOptionsMenu();
    }

    /**
     * On a tablet during the splash, the fragment replaces any earlier pending set and is pushed
     * when the splash hides.
     */
    public final void pushFragment(LifecycleFragment fragment)
    {
        if(isTablet && SplashController.isSplashActive())
        {
            pendingFragments = new LifecycleFragment[]{fragment};
        }
        else
        {
            pushFragment(fragment, false);
        }
    }

    /**
     * Pushing with previous set to true keeps the tablet back stack and skips the splash check.
     */
    public final void pushFragmentAndRefresh(LifecycleFragment fragment)
    {
        pushFragment(fragment, true);
        supportInvalidateOptionsMenu();
    }

    /**
     * The first fragment clears the back stack. Each later one is added on top of it. For [A, B],
     * B is shown and Back with the drawer open returns to A through onKeyUp.
     */
    private void pushFragments(LifecycleFragment... fragments)
    {
        if(isTablet && SplashController.isSplashActive())
        {
            pendingFragments = fragments;
        }
        else
        {
            for(int i = 0; i < fragments.length; i++)
            {
                pushFragment(fragments[i], i > 0);
            }
        }
    }

    /**
     * Tablets put the fragment into the top-menu container and open the menu. Phones push it onto
     * the content-view stack, and there the previous flag is ignored.
     */
    private void pushFragment(LifecycleFragment fragment, boolean previous)
    {
        if(isTablet)
        {
            showFragmentNow(fragment, true, previous);
        }
        else
        {
            showFragment(fragment);
        }
    }

    /**
     * When the home fragment is already current, the top menu is only reopened; otherwise a new
     * home fragment is pushed.
     */
    public final void onStartDrawer()
    {
        final Fragment fragment = currentFragment;
        if(fragment instanceof SettingsFragment)
        {
            slidingMenu.showTopMenu(true);
        }
        else
        {
            pushFragment(createHomeFragment());
        }
        supportInvalidateOptionsMenu();
    }

    /**
     * Kept between searches on tablets. On phones it is dropped each time, so every search pushes
     * a new fragment.
     */
    private SearchFragment searchFragment;

    public final void searchFor(String query)
    {
        menuHandler.query = query;

        // A SearchFragment already in the top menu is reused directly: the menu is shown and the
        // query runs at once. An empty query opens it without searching.
        boolean showTopMenu = !SplashController.isSplashActive() && currentFragment instanceof SearchFragment;
        if(showTopMenu)
        {
            slidingMenu.showTopMenu(true);
            if(!TextUtils.isEmpty(query))
            {
                ((SearchFragment) currentFragment).search(query);
            }
        }
        else
        {
            if(!isTablet && searchFragment != null)
            {
                searchFragment = null;
            }

            if(searchFragment == null)
            {
                searchFragment = new SearchFragment();
            }
            // An empty query leaves the reused fragment's earlier arguments in place.
            if(!TextUtils.isEmpty(query))
            {
                Bundle args = new Bundle();
                args.putString("query", query);
                searchFragment.setArguments(args);
            }
            pushFragment(searchFragment);
        }
        supportInvalidateOptionsMenu();
    }

    /**
     * In portrait on tablets, the top menu is pushed down by the top padding of the stacked
     * details fragment. For example, a 96 px bar gives a 96 px padding. Landscape or an empty
     * stack gives 0.
     */
    private void updateTopMenuPadding()
    {
        if(isTablet)
        {
            int barHeight = 0;

            // In portrait mode the top menu takes the top padding of the shown details fragment.
            if(contentViewWorker != null && !contentViewWorker.isEmpty() && getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
            {
                LifecycleFragment topFragment = contentViewWorker.getTopFragment();
                if(topFragment != null && topFragment instanceof ContentDetailsFragment)
                {
                    barHeight = ((ContentDetailsFragment) topFragment).getTopPadding();
                }
            }
            slidingMenu.getTopMenu().setPadding(0, barHeight, 0, 0);
        }
    }

    /**
     * True only during dispatchTouchEvent, so onOpen and onClose can tell a swipe apart from a
     * programmatic toggle.
     */
    private boolean dispatchingTouch;

    /**
     * IndexOutOfBoundsException and IllegalArgumentException thrown while dispatching are
     * swallowed, and the event is reported as unhandled. The flag is reset either way.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event)
    {
        dispatchingTouch = true;
        boolean ret = false;
        try
        {
            ret = super.dispatchTouchEvent(event);
        }
        catch(IndexOutOfBoundsException e)
        {
            ret = false;
        }
        catch(IllegalArgumentException e)
        {
            ret = false;
        }
        dispatchingTouch = false;
        return ret;
    }

    /**
     * The controller is told before the base class opens the drawer. A swipe-open is tracked only
     * while a touch is being dispatched.
     */
    @Override
    public void onOpen()
    {
        if(catalogController != null)
        {
            catalogController.onDrawerOpen();
        }
        if(dispatchingTouch)
        {
            DailyTracker.trackEventWithValue("Channels", "OpenDrawer_Swipe", CatalogPrefs.checkFirstLaunch(this));
        }
        super.onOpen();
    }

    @Override
    public void onClose()
    {
        if(dispatchingTouch)
        {
            DailyTracker.trackEventWithValue("Channels", "CloseDrawer_Swipe", CatalogPrefs.checkFirstLaunch(this));
        }
        super.onClose();
    }

    /**
     * Any key released while an ad is shown only hides the ad. Back with the drawer open first
     * pops the top-menu back stack, then re-reads the shown fragment from the container and
     * refreshes the menu.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event)
    {
        boolean ret = false;

        AdOverlay adOverlay = AdOverlay.getInstance();
        if(adOverlay.hasAd())
        {
            adOverlay.hideAd();
            ret = true;
        }
        else
        {
            if(keyCode == KeyEvent.KEYCODE_BACK && delegate.isDrawerOpen())
            {
                final FragmentManager sfm = getSupportFragmentManager();
                if(sfm.getBackStackEntryCount() > 0)
                {
                    sfm.popBackStackImmediate();
                    CatalogUtils.runOnMainThreadNow(new Runnable()
                    {
                        @Override
                        public final void run()
                        {
                            currentFragment = sfm.findFragmentById(R.id.fragment_container);
                            MainActivity.this.supportInvalidateOptionsMenu();
                        }
                    });
                    ret = true;
                }
                else
                {
                    // With an empty back stack, the back key is not consumed here: the event is
                    // tracked and the key goes to the base class.
                    DailyTracker.trackEventWithValue("Channels", "CloseDrawer_Back", CatalogPrefs.checkFirstLaunch(this));
                }
            }
        }
        return ret || super.onKeyUp(keyCode, event);
    }

    /**
     * Back is handled in priority order: loading overlay, then the content-view stack (clearing
     * the fullscreen window flag), then the controller, and only then the base class.
     */
    @Override
    public void onBackPressed()
    {
        boolean called = false;
        if(loadingOverlayShown)
        {
            showLoadingOverlay(false);
            called = true;
        }
        else if(contentViewWorker != null && contentViewWorker.onBackPressed())
        {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            called = true;
        }
        else if(catalogController != null && catalogController.onBackPressed())
        {
            called = true;
        }

        if(!called)
        {
            super.onBackPressed();
        }
    }

    /**
     * Fragment last committed to R.id.fragment_container, the tablet top-menu container. onKeyUp
     * also updates it after popping the back stack.
     */
    public Fragment currentFragment;

    public final void showFragment(Fragment fragment, boolean openTopMenu)
    {
        showFragmentNow(fragment, openTopMenu, false);
    }

    /**
     * While the top menu is open, a different fragment clears the back stack, closes the menu and
     * waits as pendingFragment. onClosed then posts it, and by then the menu is hidden, so the
     * else branch commits it. Asking for the fragment already shown does nothing.
     */
    private void showFragmentNow(Fragment fragment, boolean openTopMenu, boolean previous)
    {
        FragmentManager manager = getSupportFragmentManager();
        if(slidingMenu.isTopMenuShowing() && !previous)
        {
            if(currentFragment != fragment)
            {
                manager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                slidingMenu.showTopMenu(false);
                pendingFragment = fragment;
                pendingTopMenu = openTopMenu;
            }
        }
        else
        {
            FragmentTransaction transaction = manager.beginTransaction();
            if(previous)
            {
                // With previous set, the replaced fragment stays reachable through the back stack;
                // otherwise the whole stack is cleared first.
                transaction.addToBackStack(null);
            }
            else
            {
                manager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            }
            pendingFragment = null;

            try
            {
                // A commit that throws IllegalStateException is logged and currentFragment keeps
                // its old value. The top menu still opens when requested.
                transaction.replace(R.id.fragment_container, fragment).commit();
                currentFragment = fragment;
            }
            catch(IllegalStateException e)
            {
                DebugLog.logException(activityClass, "Error while changing fragments", e);
            }

            if(openTopMenu)
            {
                slidingMenu.showTopMenu(true);
            }
        }
    }

    /**
     * Only tablets show the selected channel's header in the channel root view. Phones ignore both
     * calls.
     */
    public final void onChannelSelectedNoSub(String name)
    {
        if(isTablet)
        {
            View channelRoot = findViewById(R.id.channel_root);
            catalogController.applyHeader(catalogController.getSelectedChannel(), channelRoot, name, null);
        }
    }

    public final void onChannelSelected(String name, String subName)
    {
        if(isTablet)
        {
            View channelRoot = findViewById(R.id.channel_root);
            catalogController.applyHeader(catalogController.getSelectedChannel(), channelRoot, name, subName);
        }
    }

    public final void clearFavorites()
    {
        favoriteIds.clear();
    }

    public final int getFavoriteCount()
    {
        return favoriteIds.size();
    }

    /**
     * When My Stuff is already current, this flips the top menu open or closed; otherwise it
     * pushes a new favorites fragment.
     */
    public void toggleDrawer()
    {
        if(currentFragment instanceof MyStuffFragment)
        {
            slidingMenu.showTopMenu(!slidingMenu.isTopMenuShowing());
        }
        else
        {
            pushFragment(createFavoritesFragment());
        }
    }

    protected MyStuffFragment createFavoritesFragment()
    {
        return new MyStuffFragment();
    }

    public final boolean isFavorite(int id)
    {
        return favoriteIds.contains(id);
    }

    /**
     * Tablets report the top-menu fragment. Phones report the top of the content stack, or null
     * before it exists.
     */
    public final Fragment getCurrentFragment()
    {
        return isTablet ? currentFragment : contentViewWorker != null ? contentViewWorker.getTopFragment() : null;
    }

    /**
     * Follows the same tablet/phone split as getCurrentFragment, and only a MyStuffFragment
     * receives the edit mode.
     */
    public final void setMyStuffEditMode(boolean editMode)
    {
        if(isTablet)
        {
            if(currentFragment instanceof MyStuffFragment)
            {
                ((MyStuffFragment)currentFragment).setEditMode(editMode);
            }
        }
        else
        {
            LifecycleFragment fragment = contentViewWorker.getTopFragment();
            if (fragment instanceof MyStuffFragment)
            {
                ((MyStuffFragment)fragment).setEditMode(editMode);
            }
        }
    }

    public final void setFavorite(int id, boolean favorite)
    {
        setFavorite(id, favorite, true);
    }

    public final void setFavorite(int id, boolean favorite, boolean reloadIfFavorite)
    {
        // add and remove return whether the set changed. Adding an id twice or removing one that
        // is absent changes nothing, so My Stuff does not reload its favorites tab.
        boolean changed = favorite ? favoriteIds.add(id) : favoriteIds.remove(id);
        Fragment current = currentFragment;
        if(reloadIfFavorite && changed && current instanceof MyStuffFragment)
        {
            MyStuffFragment myStuffFragment = (MyStuffFragment)current;
            myStuffFragment.loadTab(MyStuffFragment.MyStuffTab.FAVORITES);
        }
    }

    /**
     * State 0 refreshes the menu and, on tablets, the top menu padding. State 1 closes the top
     * menu on tablets only.
     */
    public final void onTopMenuStateChanged(int state)
    {
        if(state == 0)
        {
            supportInvalidateOptionsMenu();
            if(isTablet)
            {
                updateTopMenuPadding();
            }
        }
        else if(state == 1 && isTablet)
        {
            slidingMenu.showTopMenu(false);
        }
    }

    @Override
    public void onContentViewDismissed()
    {
        supportInvalidateOptionsMenu();
        if(contentViewWorker != null)
        {
            LifecycleFragment topFragment = contentViewWorker.getTopFragment();
            if(topFragment == null)
            {
                if(!isTablet)
                {
                    updateDrawerMode(true);
                }

                if(catalogController != null)
                {
                    ArrayList<ChannelPage> pages = ChannelListController.getChannels();
                    if(pages != null)
                    {
                        for(ChannelPage page : pages)
                        {
                            if(page.contentList != null)
                            {
                                ContentListResponse response = page.contentList;
                                if(response.detailsPresenter != null)
                                {
                                    response.detailsPresenter.refresh();
                                }
                            }
                        }
                    }
                }
            }
            else if(topFragment instanceof VideoDetailFragment)
            {
                ((VideoDetailFragment)topFragment).playNext();
            }
        }

        if(isTablet)
        {
            updateTopMenuPadding();
        }
        else
        {
            // On phones the channel content view is made visible again in case it was hidden.
            View contentView = CatalogUtils.findContentView(this);
            if(contentView != null && contentView.getVisibility() != View.VISIBLE)
            {
                contentView.setVisibility(View.VISIBLE);
            }
        }
    }

    public final SlidingMenu getCachedSlidingMenu()
    {
        return slidingMenu;
    }

    public final boolean isTabletLayout()
    {
        return isTablet;
    }

    /**
     * Supplies the fragment that onStartDrawer pushes into the top menu.
     */
    protected abstract SettingsFragment createHomeFragment();

    /**
     * The only refresh applied is stopping a running gallery slideshow on top.
     */
    public final void refreshTopFragment()
    {
        if(contentViewWorker != null)
        {
            LifecycleFragment fragment = contentViewWorker.getTopFragment();
            if(fragment instanceof GalleryFragment)
            {
                ((GalleryFragment)fragment).stopSlideshow();
            }
        }
    }

    public final void allowTouch()
    {
        contentViewWorker.allowThisTouch();
    }

    public final void refreshDetailFragment()
    {
        if(contentViewWorker != null)
        {
            LifecycleFragment top = contentViewWorker.getTopFragment();
            if(top instanceof VideoDetailFragment)
            {
                ((VideoDetailFragment)top).refresh();
            }
        }
    }

    public final ActionProvider.VisibilityListener createVisibilityListener()
    {
        return new ActionProvider.VisibilityListener()
        {
            @Override
            public final void onActionProviderVisibilityChanged(boolean isVisible)
            {
                MainActivity.this.refreshActionProvider();
            }
        };
    }

    /**
     * The checks run in order, so a fragment matching more than one type gets only the first hook.
     */
    public final void refreshActionProvider()
    {
        final Fragment topFragment = getTopFragment();
        if(topFragment instanceof GalleryFragment)
        {
            ((GalleryFragment)topFragment).onEmptyHook();
        }
        else if(topFragment instanceof VideoDetailFragment)
        {
            ((VideoDetailFragment)topFragment).onEmptyHook();
        }
        else if(topFragment instanceof ContentDetailsFragment)
        {
            ((ContentDetailsFragment)topFragment).onEmptyHook();
        }
    }

    /**
     * After a login or a return from the splash: the menu (its login item) and the shown video
     * detail are brought up to date.
     */
    public final void refresh()
    {
        supportInvalidateOptionsMenu();
        refreshDetailFragment();
    }

    /**
     * The download menu item saves the gallery image on top.
     */
    public final void downloadImage()
    {
        final Fragment topFragment = getTopFragment();
        if(topFragment instanceof GalleryFragment)
        {
            ((GalleryFragment)topFragment).savePhoto();
        }
    }

    /**
     * The favorite menu item adds the content on top to the favorites, through a login first when
     * needed. Content already among them stays; My Stuff's edit mode removes favorites.
     */
    public final void toggleFavorite()
    {
        final Fragment topFragment = getTopFragment();
        if(topFragment instanceof ContentDetailsFragment)
        {
            CommentSupport support = ((ContentDetailsFragment)topFragment).getCommentSupport();
            if(!support.isFavorite())
            {
                support.addToFavorites();
            }
        }
    }

    /**
     * Shows the login dialog. The listener hears onRefresh after a login and
     * onVisibilityChanged(false) when the dialog closes without one.
     */
    public void login(final PageListener listener)
    {
        LoginDialog loginDialog = LoginDialog.show(this);
        loginDialog.setListener(new LoginDialog.LoginDialogListener()
        {
            @Override
            public final void onDismissedWithToken(String token)
            {
                listener.onRefresh();
            }

            @Override
            public final void onDismissed()
            {
                listener.onVisibilityChanged(false);
            }
        });
    }

    /**
     * Hides the loading overlay and any ad overlay, so a dialog can open over the content.
     */
    public final void dismissOverlays()
    {
        showLoadingOverlay(false);
        AdOverlay.getInstance().hideAd();
    }

    public final void setToolbarTitle(String title)
    {
        setToolbarTitles(title, null);
    }

    /**
     * Title and count text of the custom action bar, set as ChannelPageHandler.applyHeader sets
     * them; an empty count hides its view.
     */
    public final void setToolbarTitles(String title, String count)
    {
        menuHandler.setTitle(title, false);
        if(menuHandler.countView != null)
        {
            menuHandler.countView.setText(count);
            menuHandler.countView.setVisibility(TextUtils.isEmpty(count) ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * The tracking label of a menu item: its id's resource name, e.g. "menu_search", or its title
     * when the id has no name.
     */
    static String getMenuItemName(MenuItem item)
    {
        try
        {
            return BaseApplication.getAppResources().getResourceEntryName(item.getItemId());
        }
        catch(Resources.NotFoundException e)
        {
            return String.valueOf(item.getTitle());
        }
    }

    /**
     * T must be both a content list and an item-creator holder, so the adapter can page through
     * the list and build its items from the same object.
     */
    public abstract <T extends ContentManager.ContentList<?> & ContentListAdapter.ItemCreatorHolder> EndlessContentListAdapter<?> createAdapter(AdapterView<?> adapterView, T adapterRef, List<?> items, ContentListAdapter.Style style);

    /**
     * The default supplies no item creator.
     */
    public ContentListAdapter.ItemCreator createItemCreator()
    {
        return null;
    }

    /**
     * Unlike getCurrentFragment, this ignores the tablet container and returns null whenever the
     * content stack is missing or empty.
     */
    final Fragment getTopFragment()
    {
        return contentViewWorker == null || contentViewWorker.isEmpty() ? null : contentViewWorker.getTopFragment();
    }

    /**
     * Clicks are acted on only while My Stuff is current. In edit mode they toggle selection,
     * gated by canShowContent. Otherwise the item opens as a video in the selected channel,
     * without channel or result lists, at its playheadIndex.
     */
    public final void onContentItemClicked(ContentListAdapter adapter, ContentListItemBase listItem)
    {
        Fragment topFragment = getCurrentFragment();

        if(topFragment instanceof MyStuffFragment)
        {
            MyStuffFragment stuffFragment = (MyStuffFragment) topFragment;
            int position = listItem.playheadIndex;
            if(stuffFragment.editMode)
            {
                if(CatalogUtils.canShowContent())
                {
                    stuffFragment.toggleItemSelection(adapter.getItem(position), position);
                }
            }
            else
            {
                openVideo(listItem, catalogController.getSelectedChannel(), null, null, position);
            }
        }
    }

    /**
     * JSON that NavigationItem rejects yields null rather than an exception, so callers receive
     * null entries for malformed items.
     */
    @Override
    public NavigationItem parse(JSONObject json)
    {
        NavigationItem navigationItem;
        try
        {
            navigationItem = new NavigationItem(json);
        }
        catch(JSONException ignored)
        {
            navigationItem = null;
        }
        return navigationItem;
    }

    /**
     * A top fragment implementing DisplayLabels supplies the search title and subtitle; otherwise
     * the base class values are used.
     */
    @Override
    public final String getSearchTitle()
    {
        return getTopFragment() instanceof Content.DisplayLabels ? ((Content.DisplayLabels) getTopFragment()).getHeading() : super.getSearchTitle();
    }

    @Override
    public final String getSearchSubtitle()
    {
        return getTopFragment() instanceof Content.DisplayLabels ? ((Content.DisplayLabels) getTopFragment()).getSubheading() : super.getSearchSubtitle();
    }

    public final DynamicContentViewWorker getContentViewWorker()
    {
        return contentViewWorker;
    }

    /**
     * The startup dialogs that onSplashVisibilityChanged held back while the ad was shown open
     * once it is hidden.
     */
    @Override
    public final void onAdHidden()
    {
        CatalogNotifier.getInstance().showStartupDialogs(this);
    }

    /**
     * The results are split into granted and denied lists for onGranted and onDenied. Only the
     * location permission is tracked.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Permissions.dispatchPermissionResults(permissions, grantResults, this);
    }

    @Override
    public final void onGranted(@NonNull List<String> permissions)
    {
        if(permissions.contains(Manifest.permission.ACCESS_FINE_LOCATION))
        {
            Permissions.trackPermissionResult(Permissions.PermissionResult.LOCATION_ACCEPT);
        }
    }

    @Override
    public final void onDenied(@NonNull List<String> permissions)
    {
        if(permissions.contains(Manifest.permission.ACCESS_FINE_LOCATION))
        {
            Permissions.trackPermissionResult(Permissions.PermissionResult.LOCATION_DENY);
        }
    }
}
