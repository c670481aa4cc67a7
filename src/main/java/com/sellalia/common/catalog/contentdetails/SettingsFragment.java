/*
 * Builds the settings list from sections that a subclass supplies, handles row clicks, switches
 * between the login and logout rows, and opens the legal documents. On the first onActivityCreated
 * for a view, the base class runs setup, which builds each section: getSectionIds gives the order,
 * and createSections gives each section's factories. Built-in SettingsItemType rows are also
 * stored by type in settingsItems so that later code can find them. updateAccountItems then shows
 * either the login row or the logout row according to AccountManager state. The static
 * legal-document helpers, also called from the about-us page, push an in-app fragment when the
 * bundled raw file has content and otherwise open a URL taken from resources.
 */
package com.sellalia.common.catalog.contentdetails;

import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.RawRes;
import android.support.annotation.StringRes;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.sellalia.common.analytics.AnalyticsTracker;
import com.sellalia.common.catalog.R;
import com.sellalia.common.catalog.LoginDialog;
import com.sellalia.common.catalog.activity.MainActivity;
import com.sellalia.common.catalog.activity.adapters.SettingsAdapter;
import com.sellalia.common.catalog.content.SettingsCategory;
import com.sellalia.common.catalog.content.SettingsItem;
import com.sellalia.common.catalog.feed.AccountManager;
import com.sellalia.common.catalog.util.CatalogPrefs;
import com.sellalia.common.util.AppUtils;
import com.sellalia.common.util.DebugLog;
import com.sellalia.common.util.ThemedDialog;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Scanner;

/**
 * Manages all the settings page display logic.
 */
public abstract class SettingsFragment extends BaseCatalogFragment {

    /**
     * Tablet layouts look this up as expandable_item_content and phone layouts as list. It is
     * cleared in onDestroyView.
     */
    private ListView listView;
    /**
     * Null before setup and after onDestroyView. updateAccountItems checks for null before
     * notifying.
     */
    private SettingsAdapter adapter;

    /**
     * Holds the last item built for each built-in type. It is not cleared when the view is
     * destroyed, so a rebuilt view puts fresh items over the old entries and logs the duplicate
     * message for each one.
     */
    protected EnumMap<SettingsItemType, SettingsItem> settingsItems = new EnumMap<>(SettingsItemType.class);
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Must come after super. The base call runs setup, which fills settingsItems when a view
        // is first set up; before that, the LOGIN and LOGOUT lookups would find nothing.
        updateAccountItems(AccountManager.isLoggedIn());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AnalyticsTracker.trackView(activity, "Settings");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        listView = null;
        adapter = null;
    }

    @Override
    protected final int getLayoutId() {
        return R.layout.settings;
    }

    @Override
    public final int getMenuMode(boolean sideMenuShowing) {
        // Final, so subclasses keep mode 1 rather than the base default of 0.
        return 1;
    }
    
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Hands the menu to the activity instead of inflating the base class's main menu.
        activity.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void setupTabletLayout() {
        listView = (ListView) rootView.findViewById(R.id.expandable_item_content);
        listView.setDividerHeight(0);

        adapter = new SettingsAdapter(activity, this);
        List<SettingsCategory> settingsList = buildSettingsList(false);
        adapter.setCategories(settingsList);
        listView.setAdapter(adapter);

        TextView copyrightAppVersion = (TextView) rootView.findViewById(R.id.copyrightAppVersion);
        if (copyrightAppVersion != null) {
            copyrightAppVersion.append(" " + AppUtils.getAppVersionName(activity));
            copyrightAppVersion.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected final void setupPhoneLayout() {
        listView = (ListView) rootView.findViewById(R.id.list);
        listView.setDividerHeight(0);

        adapter = new SettingsAdapter(activity, this);
        List<SettingsCategory> settingsList = buildSettingsList(true);
        adapter.setCategories(settingsList);
        listView.setAdapter(adapter);
    }

    // -----------------------------------------------------
    // --------------- For logging in and out --------------
    // -----------------------------------------------------

    protected final void loginUser() {
        // Already logged in: the rows are only resynced and no dialog opens.
        if (AccountManager.isLoggedIn()) {
            // If already logged in.
            updateAccountItems(true);
        } else {
            // If not logged in.
            AnalyticsTracker.trackEvent("Settings", "login_show");

            // Refreshes the activity's action provider before the dialog is shown.
            activity.refreshActionProvider();

            LoginDialog loginDialog = LoginDialog.show(activity);
            loginDialog.setSource(LoginDialog.PageType.SETTING);
            loginDialog.setListener(new LoginDialog.LoginDialogListener() {

                @Override
                public void onDismissed() {
                }

                @Override
                public void onDismissedWithToken(String result) {
                    // Login is confirmed again through AccountManager rather than from the token
                    // passed in. A dismissal with a token but no login shows a toast.
                    if (AccountManager.isLoggedIn()) {
                        updateAccountItems(true);
                        DebugLog.logTrace(fragmentClass, "UserAuthToken grabbed");
                    } else {
                        Toast.makeText(activity, "Unable to login", Toast.LENGTH_LONG).show();
                    }
                }
            });
        }
    }

    protected final void logoutUser() {
        AnalyticsTracker.trackEvent("Settings", "logout");
        // Logs out before the rows are updated, so the refresh that follows shows the logged-out
        // state.
        AccountManager.logout(activity);
        updateAccountItems(false);
    }

    protected void updateAccountItems(boolean loggedIn) {
        SettingsItem loginItem = settingsItems.get(SettingsItemType.LOGIN);
        SettingsItem logoutItem = settingsItems.get(SettingsItemType.LOGOUT);
        // Rows switch only when both items were built. For example, sections that include LOGIN
        // but not LOGOUT leave visibility untouched, while activity.refresh still runs.
        if (loginItem != null && logoutItem != null) {
            loginItem.visible = !loggedIn;
            logoutItem.visible = loggedIn;
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
        activity.refresh();
    }

    // -----------------------------------------------------
    // --------------------- Defaults ----------------------
    // -----------------------------------------------------

    public final void onSettingsItemClick(final SettingsItem item) {
        // ABOUT_US_BUTTON opens the activity's settings screen. The toggle rows and
        // ABOUT_US_SECTION do nothing here.
        switch (item.type) {
            case CONTACT_US:
                AppUtils.sendSupportEmail(activity);
                break;
            case TERMS_OF_SERVICE:
                showTermsOfService(activity);
                break;
            case PRIVACY_POLICY:
                showPrivacyPolicy(activity);
                break;
            case ABOUT_US_BUTTON:
                activity.openSettings();
                break;
            case LOGIN:
                loginUser();
                break;
            case LOGOUT:
                logoutUser();
                break;
        }
    }


    // -----------------------------------------------------
    // ------------ Configure the settings page ------------
    // -----------------------------------------------------

    protected abstract int[] getSectionIds();

    /**
     * Returns the factories for one section id, or null to leave that section out. isPhone is true
     * only when called from the phone setup.
     */
    protected abstract SettingsItemFactory[] createSections(int sectionId, boolean isPhone);
    
    private List<SettingsCategory> buildSettingsList(boolean isPhone) {
        // An empty array gives an empty list.
        int[] ids = getSectionIds();
        // Sections keep the order of the ids, and null sections are skipped. For example, ids {10,
        // 20}, where section 20 returns null, give a one-element list holding category 10.
        List<SettingsCategory> list = new ArrayList<>(1);
        // Every section is built, in order
        for (int i = 0; i < ids.length; i++) {
            SettingsCategory section = buildSection(ids[i], isPhone);
            if (section != null) {
                list.add(section);
            }
        }
        return list;
    }
    
    private SettingsCategory buildSection(final int sectionId, final boolean isPhone) {
        SettingsItemFactory[] factories = createSections(sectionId, isPhone);
        if (factories == null) {
            return null;   
        }
        // Sized to the factory count, so each factory gives exactly one row, in the same order.
        SettingsItem[] items = new SettingsItem[factories.length];
        
        int i = 0;
        for (SettingsItemFactory factory : factories) {
            SettingsItem out;
            // The SettingsItemType constants have no bodies, so their class equals the enum class
            // and every built-in type takes this branch. Other factory implementations take the
            // else branch and are not stored in settingsItems.
            if (factory.getClass() == SettingsItemType.class) {
                // We have a pre-existing type, extracted from it
                SettingsItemType type = (SettingsItemType) factory;
                switch (type) {
                case AUTO_PLAY:
                    // Use default
                    out = type.createItem();
                    // The toggle's starting state comes from the saved preference.
                    out.checked = CatalogPrefs.isAutoplayNext(activity);
                    break;
                case NOTIFICATIONS:
                    // Built hidden. It is made visible and checked from preferences only when
                    // Google Play is installed, so without it the row is present but not shown.
                    SettingsItem.Builder builder = new SettingsItem.Builder().fromType(type);
                    // Hidden unless Google Play is installed
                    builder.visible = false;
                    out = builder.build();

                    if (AppUtils.isGooglePlayInstalled(activity)) {
                        out.checked = CatalogPrefs.isNotificationsEnabled(activity);
                        out.visible = true;
                    }
                    break;
                default:
                    // Use default
                    out = type.createItem();
                    break;
                }
                
                // Both items stay as rows in their sections, but later lookups such as
                // updateAccountItems reach only the one stored here.
                SettingsItem oldItem = settingsItems.put(type, out);
                if (oldItem != null) {
                    // The later item replaces the earlier one
                    DebugLog.log(fragmentClass, "Multiple usages of the same settings item type: " + type);
                }
            } else {
                // Other factories create their own item
                out = factory.createItem();
            }
            items[i++] = out;
        }
        // The category keeps the section id together with its rows.
        return new SettingsCategory(sectionId, items);
    }

    @Override
    public final void setTopPadding(int newPadding) {
        // A top padding change is forwarded to the activity as a top menu state change.
        activity.onTopMenuStateChanged(newPadding);
    }

    
    public static void onSettingButtonClick() {}

    // Tracking category, independent of the translated label
    private static final String TRACKER_SOURCE = "Settings";

    /**
     * Returns true when the caller should show the document inside the app. Returns false when it
     * was opened externally or the attempt failed and was reported.
     */
    private static boolean showLegalDocument(MainActivity activity, @RawRes int raw, @StringRes int onlineFallbackUrl, String eventName) {
        Resources res = activity.getResources(); 
        InputStream stream = res.openRawResource(raw);
        boolean displayInline;
        try {
            // The \\A delimiter makes the whole stream a single token, so hasNext is false only
            // for an empty resource.
            Scanner s = new Scanner(stream).useDelimiter("\\A");
            // Show the bundled document when it has content
            if (s.hasNext()) {
                displayInline = true;
            } else {
                // Fallback to online version
                try {
                    // On this path the event is tracked here, before the browser opens. On the
                    // inline path the caller tracks it instead.
                    AnalyticsTracker.trackEvent(TRACKER_SOURCE, eventName);
                    Uri uri = Uri.parse(AppUtils.getString(onlineFallbackUrl));
                    activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
                    displayInline = false;
                } catch (Exception e) {
                    // Any failure, such as an unparsable URL or no app able to handle the view
                    // intent, shows a themed dialog, then logs and tracks the error. The
                    // trackEvent above may already have fired.
                    ThemedDialog.create(activity).setDescription(R.string.about_us_dialog_terms_fail).addPrimaryButton(android.R.string.ok, "ok").show(activity);
                    final String terms_of_service_error_dialog_message = res.getString(R.string.about_us_dialog_terms_fail);
                    DebugLog.log(AccountSettingsFragment.class, terms_of_service_error_dialog_message);
                    AnalyticsTracker.trackEvent(TRACKER_SOURCE, "Terms_services_error", "unable to link " + eventName + ": " + e.getMessage());
                    displayInline = false;
                }
            }
        } finally {
            // The stream is closed on every path. A failure to close is only logged and does not
            // change the result.
            try {
                stream.close(); 
            } catch (IOException ioe) {
                DebugLog.logException(AccountSettingsFragment.class, "Error closing terms of use stream", ioe);
            }
        }
        return displayInline;
    }
    
    public static void showTermsOfService(MainActivity activity){
        final String trackerName = activity.getString(R.string.tracker_name_terms_of_service);
        boolean done = showLegalDocument(activity, R.raw.terms_of_use, R.string.settings_terms_of_use_url, trackerName);
        // Only an inline result pushes the fragment. A false result means the helper has already
        // handled the request.
        if (done) {
            activity.pushFragment(new TermsOfUseFragment());
            AnalyticsTracker.trackEvent(TRACKER_SOURCE, trackerName);
        }
    }
    
    public static void showPrivacyPolicy(MainActivity activity) {
        final String trackerName = activity.getString(R.string.tracker_name_privacy_policy);
        boolean done = showLegalDocument(activity, R.raw.privacy_policy, /* fallback */R.string.settings_privacy_policy_url, trackerName);
        // Same flow as the terms of service, with the privacy raw file and URL.
        if (done) {
            activity.pushFragment(new PrivacyPolicyFragment());
            AnalyticsTracker.trackEvent(TRACKER_SOURCE, trackerName);
        }
    }

    /**
     * Any implementation can supply rows. SettingsItemType is the built-in one that buildSection
     * treats specially.
     */
    public interface SettingsItemFactory {

        SettingsItem createItem();
    }

    /**
     * Master list of all possible settings items.
     */
    public enum SettingsItemType implements SettingsItemFactory {
        
        /**
         * The arguments are the label text, the description text, whether the row shows an arrow,
         * and whether it is a toggle. Only AUTO_PLAY and NOTIFICATIONS are toggles.
         */
        ABOUT_US_SECTION(R.string.settings_item_about_us_title, R.string.about_us_description, false, false),
        ABOUT_US_BUTTON(R.string.settings_item_about_us_title, R.string.settings_item_about_us_description, true, false),
        AUTO_PLAY(R.string.settings_item_autoplay_next_title, R.string.settings_item_autoplay_next_description, false, true),
        NOTIFICATIONS(R.string.settings_item_notifications_title, R.string.settings_item_notifications_description, false, true),
        CONTACT_US(R.string.settings_item_contact_us_title, R.string.settings_item_contact_us_description, true, false),
        TERMS_OF_SERVICE(R.string.settings_item_terms_title, R.string.settings_item_terms_description, true, false),
        PRIVACY_POLICY(R.string.settings_item_privacy_title, R.string.settings_item_privacy_description, true, false),

        LOGIN(R.string.settings_item_account_login_title, R.string.settings_item_account_login_description, true, false),
        LOGOUT(R.string.settings_item_account_logout_title, R.string.settings_item_account_logout_description, true, false);

        public final int labelRes;
        public final int descriptionRes;
        public final boolean showArrow;
        public final boolean isToggle;

        SettingsItemType(int labelRes, int descriptionRes, boolean showArrow, boolean isToggle) {
            this.labelRes = labelRes;
            this.descriptionRes = descriptionRes;
            this.showArrow = showArrow;
            this.isToggle = isToggle;
        }

        @Override
        public final SettingsItem createItem() {
            // Each call builds a new item, so two sections that ask for the same type get separate
            // items.
            return new SettingsItem.Builder().fromType(this).build();
        }
    }

}
