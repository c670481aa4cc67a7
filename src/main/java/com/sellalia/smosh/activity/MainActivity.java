/*
 * Plugs this app's parts into the shared catalog activity. Each create method hands the base class
 * the app's own fragment, dialog, controller or list item implementation. createAdapter turns raw
 * content into list items, and getPlaceholderDrawable builds and caches one tinted background per
 * channel color. The drawer and back-stack overrides keep the history screen in view. login shows
 * the login dialog and reports its outcome to a page listener, and parse picks the navigation item
 * type from its URL.
 */
package com.sellalia.smosh.activity;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.SparseArray;
import android.widget.AdapterView;
import android.widget.Toast;

import com.sellalia.common.catalog.LoginDialog;
import com.sellalia.common.catalog.activity.ChannelPageHandler;
import com.sellalia.common.catalog.activity.ChannelPager;
import com.sellalia.common.catalog.activity.PageListener;
import com.sellalia.common.catalog.article.ArticleBaseFragment;
import com.sellalia.common.catalog.contentdetails.AccountSettingsFragment;
import com.sellalia.common.catalog.contentdetails.MyStuffFragment;
import com.sellalia.common.catalog.contentdetails.SettingsFragment;
import com.sellalia.common.catalog.contentdetails.VideoDetailFragment;
import com.sellalia.common.catalog.feed.ChannelPage;
import com.sellalia.common.network.content.ContentManager;
import com.sellalia.common.network.content.NavigationItem;
import com.sellalia.common.util.DebugLog;
import com.sellalia.common.view.contentlist.ContentListAdapter;
import com.sellalia.common.view.contentlist.EndlessContentListAdapter;
import com.sellalia.smosh.ForgotPasswordDialog;
import com.sellalia.smosh.content.ContentItemFactory;
import com.sellalia.smosh.content.ContentListView;
import com.sellalia.smosh.detail.ArticleFragment;
import com.sellalia.smosh.detail.HistoryTabSet;
import com.sellalia.smosh.article.ArticleList;
import com.sellalia.smosh.article.ArticleModuleLoader;
import com.sellalia.smosh.f.SmoshCatalog;
import com.slidingmenu.lib.SlidingMenu;
import com.smosh.android.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends com.sellalia.common.catalog.activity.MainActivity {

    private SparseArray<Drawable> drawableCache = new SparseArray<Drawable>();

    public MainActivity() {
        super(new com.sellalia.smosh.session.SmoshSessionTracker(), new SplashLayoutListener());
    }

    @Override
    public final ContentListAdapter.ItemCreator createItemCreator() {
        return ContentItemFactory.getInstance();
    }

    @Override
    protected final MyStuffFragment createFavoritesFragment() {
        return new HistoryTabSet();
    }

    @Override
    protected final SettingsFragment createHomeFragment() {
        return new AccountSettingsFragment();
    }

    @Override
    public final LoginDialog createLoginDialog(Activity activity) {
        return new ForgotPasswordDialog(activity);
    }

    @Override
    public final EndlessContentListAdapter createAdapter(AdapterView parent, ContentManager.ContentList list, List content, ContentListAdapter.Style style) {
        ContentListView contentListView = new ContentListView(this, parent, style);
        if (content != null) {
            List converted = new ArrayList(content.size());
            ContentItemFactory itemFactory = ContentItemFactory.getInstance();
            // Each content object is converted by the shared item factory, in DETAILS style for
            // the CDP list style and SUMMARY otherwise. Objects the factory returns null for are
            // dropped, so the converted list can be shorter than content.
            for (Object itemContent : content) {
                boolean detailStyle = (style == ContentListAdapter.Style.CDP);
                ContentListAdapter.ItemStyle itemStyle = detailStyle ? ContentListAdapter.ItemStyle.DETAILS : ContentListAdapter.ItemStyle.SUMMARY;
                ContentListAdapter.ContentListItem item = itemFactory.newItem(itemContent, itemStyle);
                if (item != null) {
                    converted.add(item);
                }
            }

            contentListView.getWrappedAdapter().setItems(converted);
        }

        // With a content list, the adapter is given it as its source. Without one, the adapter is
        // marked as done adding items.
        if (list != null) {
            contentListView.setSource(list);
        } else {
            contentListView.setDoneAddingItems();
        }

        return contentListView;
    }

    @Override
    protected final ChannelPager createCatalogController() {
        return new MusicListPresenter(this);
    }

    @Override
    protected final ChannelPageHandler createTabletController() {
        return new ChannelHeaderHelper(this);
    }

    @Override
    protected final ArticleBaseFragment createArticleFragment() {
        return new ArticleFragment();
    }

    @Override
    protected final VideoDetailFragment createVideoDetailFragment() {
        return new com.sellalia.smosh.detail.VideoDetailFragment();
    }

    @Override
    public final Drawable getPlaceholderDrawable(ChannelPage channel) {
        int color = Color.BLACK;
        if (channel != null && channel.navigationItem != null) {
            color = channel.navigationItem.color;
        }

        // Black counts as no color. A missing channel, a missing navigation item or a black item
        // color all fall back to the header_text color.
        if (color == Color.BLACK) {
            color = getResources().getColor(R.color.header_text);
        }

        // Drawables are cached by color, so every caller asking for the same color gets the same
        // LayerDrawable instance.
        Drawable columnsDrawable = drawableCache.get(color);
        if (columnsDrawable == null) {
            Drawable contentBackground = getResources().getDrawable(R.drawable.channel_page_background_base);
            // Keeps the RGB bits and sets alpha to 230 (0xE6), so 0xFF3366CC becomes 0xE63366CC.
            // The result is drawn over the base background.
            ColorDrawable contentColumns = new ColorDrawable((color & 0xFFFFFF) | 230 << 24);
            columnsDrawable = new LayerDrawable(new Drawable[]{contentBackground, contentColumns});
            drawableCache.append(color, columnsDrawable);
        }

        return columnsDrawable;
    }

    @Override
    public final void toggleDrawer() {
        // From the history screen this toggles the top menu. From any other screen it pushes a new
        // history screen instead.
        if (currentFragment instanceof HistoryTabSet) {
            SlidingMenu slidingMenu2 = getCachedSlidingMenu();
            slidingMenu2.showTopMenu(!slidingMenu2.isTopMenuShowing());
        } else {
            pushFragment(new HistoryTabSet());
        }
    }

    @Override
    protected final void popBackStackDeferred() {
        // After the deferred pop, a history screen on top leaves edit mode. Anything else,
        // including no fragment at all, is replaced by a new history screen.
        super.popBackStackDeferred();
        final Fragment fragment = currentFragment;
        if (fragment != null && fragment instanceof HistoryTabSet) {
            ((HistoryTabSet) fragment).setEditMode(false);
        } else {
            showFragment(new HistoryTabSet(), false);
        }
    }

    @Override
    public final void login(final PageListener listener) {
        try {
            dismissOverlays();

            // The cast requires show to return a ForgotPasswordDialog. Any other type throws, and
            // the catch below reports that as a failed login.
            LoginDialog loginDialog = ForgotPasswordDialog.show(this, this, getString(R.string.login_title));
            ((ForgotPasswordDialog) loginDialog).setListener(new LoginDialog.LoginDialogListener() {
                @Override
                public final void onDismissedWithToken(String token) {
                    DebugLog.logTrace(activityClass, "UserAuthToken grabbed");
                    listener.onRefresh();
                }

                @Override
                public final void onDismissed() {
                    // Dismissing the dialog without a token shows a message and reports visibility
                    // true. An exception while showing the dialog also shows the message but
                    // reports false.
                    SmoshCatalog.showMessage(getApplicationContext(), "Unable to login", Toast.LENGTH_LONG);
                    listener.onVisibilityChanged(true);
                }
            });
        } catch (Exception e) {
            SmoshCatalog.showMessage(getApplicationContext(), "Unable to login", Toast.LENGTH_LONG);
            listener.onVisibilityChanged(false);
        }
    }

    @Override
    public final NavigationItem parse(JSONObject jsonItem) {
        // The URL alone decides the type. Article API URLs get an ArticleModuleLoader built with
        // the shared item factory; all others get a plain NavigationItem.
        String url = jsonItem.optString("NavigationUrl");
        NavigationItem item = null;

        try {
            if (ArticleList.isArticleApiUrl(url)) {
                item = new ArticleModuleLoader(jsonItem, ContentItemFactory.getInstance());
            } else {
                item = new NavigationItem(jsonItem);
            }
        } catch (JSONException e) {
        }

        // A JSONException from either constructor is swallowed, so the caller receives null for
        // that item.
        return item;
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        // The dialog state is restored before the base class restores its own state.
        ForgotPasswordDialog.restoreDialog(savedInstanceState, this, this);
        super.onRestoreInstanceState(savedInstanceState);
    }
}
