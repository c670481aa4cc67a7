package com.sellalia.common.catalog.contentdetails;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;

import com.sellalia.common.activities.ad.AdFragment;
import com.sellalia.common.catalog.R;
import com.sellalia.common.catalog.activity.MainActivity;
import com.sellalia.common.network.ads.AdViewFactory;
import com.sellalia.common.util.AppUtils;

/**
 * A fragment displayed in any MainActivity.
 */
public abstract class BaseCatalogFragment extends AdFragment {

    /**
     * Class used as the logging tag.
     */
    public final Class<?> fragmentClass = getClass();

    /**
     * Whether the device we're running on is a tablet.
     */
    public boolean isTablet;

    /**
     * Empty constructor for the fragment framework, which re-creates fragments with a no-argument
     * constructor.
     */
    public BaseCatalogFragment() {
    }

    /**
     * Creates a fragment that shows a banner ad.
     */
    public BaseCatalogFragment(int layoutResId) {
        super(layoutResId, AdViewFactory.AdType2.BANNER, false);
    }

    /**
     * The activity containing this fragment. This can only be accessed between
     * {@link #onAttach(Activity)} and {@link #onDetach()}.
     */
    public MainActivity activity;

    /**
     * A reference to the root view so that it can be re-used when the view is created again.
     */
    public View rootView;

    /**
     * @param sideMenuShowing whether the side menu is showing
     * @return the options menu mode for this page, or 0 for the main menu
     */
    public int getMenuMode(boolean sideMenuShowing) {
        return 0;
    }

    /**
     * @return The layoutId to inflate in this fragment
     */
    protected abstract int getLayoutId();

    /**
     * Sets up the views on phones. Called once per view after the activity has been created.
     */
    protected abstract void setupPhoneLayout();

    /**
     * Sets up the views on tablets. Called once per view after the activity has been created.
     */
    protected abstract void setupTabletLayout();

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Throws ClassCastException if the host is not a MainActivity. Subclasses rely on this
        // field being set from here until onDetach.
        this.activity = (MainActivity) activity;
    }

    @Override
    public void onDetach() {
        // Cleared before super.onDetach() so isActivityAlive() reports false from this point on.
        this.activity = null;
        super.onDetach();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read once per fragment instance and decides in onActivityCreated which setup method
        // runs.
        this.isTablet = AppUtils.getDeviceType(getResources().getConfiguration()) == AppUtils.DeviceType.TABLET;
    }

    /**
     * True once a setup method has run for the current root view. It is reset in onDestroyView so
     * a newly created view is set up again.
     */
    protected boolean contentLoaded;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Re-use the existing root view if there is one
        if (rootView == null) {
            this.rootView = createContentView(inflater, container, savedInstanceState);
        } else {
            // The view must be detached from its old parent before it can be added again
            ((ViewGroup) rootView.getParent()).removeView(rootView);
        }
        return rootView;
    }

    protected View createContentView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(getLayoutId(), container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (!contentLoaded) {
            if (isTablet) {
                setupTabletLayout();
            } else {
                setupPhoneLayout();
            }
            contentLoaded = true;
            // Built with attachOnActivityCreated false: the banner frame is attached once set up.
            attachAd();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Dropping the view here means the next onCreateView inflates a fresh layout.
        rootView = null;
        contentLoaded = false;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // A non-positive id means no main menu resource is configured, so the default menu
        // handling applies.
        if (R.menu.main <= 0) {
            super.onPrepareOptionsMenu(menu);
        } else {
            // Replace the current menu with the main menu
            menu.clear();
            // Uses the attached activity's inflater, so this must only run while attached.
            activity.getMenuInflater().inflate(R.menu.main, menu);
        }
    }

    public final boolean isActivityAlive() {
        return activity != null && !activity.isFinishing();
    }

}
