/*
 * Renders each row of the history and favorites lists, binding a FragmentContentItem to a recycled
 * row view, fetching the item's details and then its thumbnail, and handling the row's long press
 * and its share or delete button. getView binds the item and starts any request. The results come
 * back through onSuccess, onError, onFavoriteAdded and onFavoriteFailed, which update the item on
 * the main thread, and notifyDataSetChanged or onLoadComplete then leads to the row being bound
 * again. Static values loaded by the first getView are shared by every instance and read by
 * getItemSizeMin, onSuccess and onClick. On phones in edit mode the button deletes the item;
 * otherwise it opens a share popup anchored at the button.
 */
package com.sellalia.common.catalog.view.contentlist;

import android.app.Activity;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.sellalia.common.catalog.BaseApplication;
import com.sellalia.common.catalog.R;
import com.sellalia.common.catalog.activity.MainActivity;
import com.sellalia.common.catalog.activity.adapters.ShareAppsAdapter;
import com.sellalia.common.catalog.content.CatalogContent;
import com.sellalia.common.catalog.content.ContentItem;
import com.sellalia.common.catalog.content.VideoContent;
import com.sellalia.common.catalog.contentdetails.MyStuffFragment;
import com.sellalia.common.catalog.feed.AccountManager;
import com.sellalia.common.catalog.feed.FavoriteAddRequest;
import com.sellalia.common.catalog.json.ContentApiClient;
import com.sellalia.common.catalog.history.HistoryDatabase;
import com.sellalia.common.catalog.history.HistorySync;
import com.sellalia.common.catalog.util.CatalogUtils;
import com.sellalia.common.network.ImageDownloader;
import com.sellalia.common.util.AppUtils;
import com.sellalia.common.util.DebugLog;
import com.sellalia.common.util.PopupDialog;
import com.sellalia.common.view.contentlist.BaseContentListItemRenderer;
import com.sellalia.common.view.contentlist.ContentListAdapter;
import com.sellalia.common.view.image.AnimationImageView;
import com.sellalia.common.view.image.DownloadedImageView;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * One renderer instance acts as listener for every row it binds: row views, share buttons, detail
 * requests, favorite deletes and image downloads all call back into it, so per-row state travels
 * on the item (as a view tag or request tag) rather than on the renderer.
 */
public final class MyStuffListItemRenderer<T extends Enum<T> & ContentListAdapter.ContentListItemType<T>, I extends FragmentContentItem<T>>
extends BaseContentListItemRenderer implements View.OnClickListener, View.OnLongClickListener,
ContentApiClient.ContentListener, FavoriteAddRequest.FavoriteAddListener, ImageDownloader.ImageDownloadListener {

    protected final Class<?> logTag = getClass();
    /**
     * Pixel height of the item description, read from resources by the first getView; it stays 0
     * until then, so a phone getItemSizeMin called before any row is bound returns 0.
     */
    protected static int itemDescriptionHeight;
    private static int imageBackgroundColor;
    /**
     * Captured once, so every later bind and click uses the tablet flag as it was when the first
     * row was bound.
     */
    private static boolean tabletLayout;
    private static boolean resourcesLoaded;
    /**
     * When false, the button is shown even for items whose details have not loaded; when true, it
     * waits for details.
     */
    private static boolean shareEnabled;

    @Override
    public final int getItemSizeMin(ContentListAdapter adapter, ContentListAdapter.ContentListItem item, int listId,
            int itemId, int listIdSub) {
        // Tablet rows are at least 9/16 of the list span, multiplied before dividing so integer
        // division loses less, e.g. a span of 1280 gives 11520 / 16 = 720; phone rows use
        // itemDescriptionHeight.
        return CatalogUtils.isTabletDevice() ? ((adapter.getListSpan() * 9) / 16) : itemDescriptionHeight;
    }

    @Override
    public final int getItemSpanMin(ContentListAdapter adapter, ContentListAdapter.ContentListItem item, int listId,
            int itemId, int listIdSub) {
        // Each item needs the full list span, so a row holds one item.
        return adapter.getListSpan();
    }

    @Override
    public final View getView(Activity activity, ContentListAdapter adapter, ContentListAdapter.ContentListItem contentItem,
            int listId, int itemId, int listIdSub, View view, ViewGroup viewGroup) {
        // Unchecked cast: the adapter must only hand this renderer items of type I.
        I item = (I) contentItem;

        // These static values are loaded once per process by the first getView and are shared by
        // every renderer instance. tabletLayout is the tablet flag at that moment.
        if (!resourcesLoaded) {
            tabletLayout = CatalogUtils.isTabletDevice();
            imageBackgroundColor = BaseApplication.getAppResources().getColor(
                    R.color.contentGallery_imageBackground);
            itemDescriptionHeight = BaseApplication.getAppResources().getDimensionPixelSize(
                    R.dimen.contentItem_description_height);
            // Share stays enabled only when the content_url resource contains no '%' character.
            shareEnabled = !BaseApplication.getAppResources().getString(R.string.content_url)
                    .contains("%");

            resourcesLoaded = true;
        }

        ViewHolder holder;

        // Only freshly inflated rows get listeners and a holder; recycled rows reuse both through
        // the view tag, so findViewById runs once per row view.
        if (view == null) {
            LayoutInflater inflater = LayoutInflater.from(activity);

            view = inflater.inflate(R.layout.my_stuff_list_item, viewGroup, false);

            holder = new ViewHolder();
            // onLongClick finds the item through the row's tag, which is why the holder is stored
            // with setTag below.
            view.setOnLongClickListener(this);
            holder.image = (DownloadedImageView) view.findViewById(R.id.image);
            holder.loading = (AnimationImageView) view.findViewById(R.id.loading);
            // The image's tag is its loading spinner, so onImageDownloadComplete can stop the
            // spinner given only the ImageView.
            holder.image.setTag(holder.loading);
            holder.title = (TextView) view.findViewById(R.id.title);
            holder.borderTop = view.findViewById(R.id.border_top);
            holder.borderLeft = view.findViewById(R.id.border_left);
            holder.deleteProgress = (AnimationImageView) view.findViewById(R.id.delete_progress);
            holder.shareButton = (ImageView) view.findViewById(R.id.share_btn);
            // onClick reads the item from this button's tag, which each bind replaces further
            // down.
            holder.shareButton.setOnClickListener(this);
            holder.label = (TextView) view.findViewById(R.id.label);
            holder.selected = view.findViewById(R.id.selected);
            view.setTag(holder);
        }
        else {
            holder = (ViewHolder) view.getTag();
        }

        MainActivity mainActivity = (MainActivity) activity;
        // The list view's tag must hold the MyStuffTab this list shows; the tab is stored on the
        // item and switched on for phone labels.
        MyStuffFragment.MyStuffTab tab = (MyStuffFragment.MyStuffTab) adapter.listView.getTag();

        // The item is bound to the activity, adapter and tab only on its first bind. tabName gets
        // the name of the tab.
        if (!item.ready) {
            item.activity = mainActivity;
            item.contentAdapter = adapter;
            item.fragmentHost = tab;
            item.tabName = tab == MyStuffFragment.MyStuffTab.HISTORY ? BaseApplication.getAppResources().getString(
                    R.string.my_stuff_history_tab) : BaseApplication.getAppResources().getString(
                            R.string.my_stuff_favorites_tab);
            item.ready = true;
        }

        // The row position is kept so onClick can scroll this row into view before anchoring the
        // share popup to it.
        item.playheadIndex = listId;
        // A recycled holder moves between items, so its item is replaced on every bind for
        // onLongClick.
        holder.item = item;

        // Without a visible fragment the row is returned without being bound.
        MyStuffFragment fragment = item.getVisibleFragment();

        if (fragment != null) {
            holder.shareButton.setTag(item);

            if (!tabletLayout) {
                switch (tab) {
                case HISTORY:
                    holder.label.setVisibility(View.VISIBLE);
                    holder.label.setText(R.string.my_stuff_history_label);
                    break;

                case FAVORITES:
                    holder.label.setVisibility(View.GONE);
                    break;

                default:
                    break;
                }

                // The delete spinner runs while pendingUpdate is set, which onClick does when a
                // delete starts and the completion paths clear.
                holder.deleteProgress.showAnimation(item.pendingUpdate);

                // In edit mode the top and left borders switch to the inactive drawable.
                int background = fragment.editMode ? R.drawable.item_border_top_inactive
                        : R.drawable.item_border_top;
                holder.borderTop.setBackgroundResource(background);
                holder.borderLeft.setBackgroundResource(background);
            }
            else if (holder.selected != null) {
                if (fragment.editMode) {
                    holder.selected.setVisibility(View.VISIBLE);
                    holder.selected.setBackgroundResource(item.editSelected
                            ? R.drawable.my_stuff_item_selected
                            : R.drawable.my_stuff_item_unselected);
                }
                else {
                    holder.selected.setVisibility(View.GONE);
                }
            }

            ImageView shareButton = holder.shareButton;

            // The button doubles as share (normal mode) and delete (edit mode); with share enabled
            // and no details yet it stays hidden.
            if (!shareEnabled || item.hasDetails()) {
                if (fragment.editMode) {
                    // The delete button is hidden on tablets and while a delete is pending, so a
                    // pending row offers no second delete.
                    shareButton.setVisibility((tabletLayout || item.pendingUpdate) ? View.GONE : View.VISIBLE);
                    shareButton.setImageResource(R.drawable.ic_delete);
                }
                else {
                    shareButton.setImageResource(R.drawable.ic_action_share_with_shadow);
                    shareButton.setVisibility(View.VISIBLE);
                }
            }
            else {
                shareButton.setVisibility(View.GONE);
            }

            // Title is optional in the layout.
            if (holder.title != null) {
                holder.title.setText(item.getTitle());
            }

            // Once onError has set detailsLoadFailed, the image is cleared and nothing is fetched again.
            // Otherwise an item without details requests them, and onSuccess rebinds the row
            // through notifyDataSetChanged. An item with details downloads its thumbnail.
            if (!item.detailsLoadFailed) {
                if (!item.hasDetails()) {
                    // The item goes as the request tag, which onSuccess and onError cast back;
                    // each bind of an item still lacking details starts another request.
                    new ContentApiClient().loadVideoDetail(item.id, this, item);
                }
                else {
                    holder.loading.showAnimation(true);
                    // The spinner shown here is stopped by onImageDownloadComplete, whether or not
                    // the download succeeds.
                    holder.image.download(item.getThumbnailUrl(activity, false), imageBackgroundColor, this);
                }
            }
            else {
                holder.image.clear();
                holder.loading.showAnimation(false);
            }
        }

        return view;
    }

    @Override
    public final boolean onLongClick(View view) {
        // Returning true consumes the press so no click follows; if edit mode is already on, false
        // lets normal click handling run.
        ViewHolder holder = (ViewHolder) view.getTag();
        I item = holder.item;
        MyStuffFragment fragment = item.getVisibleFragment();

        /* Long press enters edit mode unless it is already on */
        if (!fragment.editMode) {
            fragment.setEditMode(true);
            item.editSelected = true;
            return true;
        }

        return false;
    }

    /**
     * Non-static so it can hold an item of the renderer's type I; title and selected may be null
     * when the layout lacks them.
     */
    private final class ViewHolder {

        AnimationImageView loading;
        DownloadedImageView image;
        TextView title;
        View borderTop;
        View borderLeft;
        AnimationImageView deleteProgress;
        ImageView shareButton;
        TextView label;
        View selected;
        I item;
    }

    @Override
    public final void onImageDownloadComplete(ImageView imageView, boolean success) {
        // The tag was set to the loading spinner in getView; a null tag is ignored.
        AnimationImageView loading = (AnimationImageView) imageView.getTag();

        if (loading != null) {
            loading.showAnimation(false);
        }
    }

    @Override
    public final void onSuccess(ContentApiClient.Endpoint endpoint, int requestId, Object tag,
            ContentItem[] contentItems, int order) {
        try {
            // The tag is the item passed to loadVideoDetail; only the first returned content item
            // is used.
            final I item = (I) tag;
            // An empty array or a result of another type throws here and is caught below, routing
            // the item to onError so it is marked failed.
            final CatalogContent catalogContent = new CatalogContent((VideoContent) contentItems[0]);
            // Tablet layout asks for thumbnail mode 1 (medium).
            final int thumbnailMode = tabletLayout ? 1 : 0;
            // If the activity is no longer alive the result is dropped and nothing on the item
            // changes.
            final MainActivity mainActivity = item.activity;

            if (CatalogUtils.isActivityAlive(mainActivity)) {
                // Both URLs are read before posting, and the item fields are written inside the
                // main-thread runnable so getView never sees them half-updated;
                // notifyDataSetChanged then rebinds the row with them.
                final String thumbnailImgUrl = catalogContent.getThumbnailUrl(mainActivity, 0, thumbnailMode);

                /* Notify on main thread */
                mainActivity.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        item.shareUrl = catalogContent.shareUrl;
                        item.setThumbnailUrl(thumbnailImgUrl, 0);
                        item.contentAdapter.notifyDataSetChanged();
                    }
                });
            }
        }
        catch (Exception e) {
            DebugLog.log(logTag, "Error downloading the thumbnail image: " + e.getMessage());
            onError(endpoint, requestId, tag, 0);
        }
    }

    @Override
    public final void onError(ContentApiClient.Endpoint endpoint, int requestId, final Object tag, int statusCode) {
        /* Notify on main thread */
        CatalogUtils.postToMainThread(new Runnable() {

            @Override
            public void run() {
                I item = (I) tag;
                item.detailsLoadFailed = true;
                item.contentAdapter.notifyDataSetChanged();
            }
        });

        DebugLog.log(logTag, "Error downloading the thumbnail image with contentId: " + requestId);
    }

    @Override
    public final void onClick(final View view) {
        // Only the share/delete button is handled; the row's long press goes to onLongClick.
        if (view.getId() == R.id.share_btn) {
            final I item = (I) view.getTag();
            final MyStuffFragment fragment = item.getVisibleFragment();

            if (fragment != null) {
                // Phone edit mode deletes; tablets and normal mode share.
                if (!tabletLayout && fragment.editMode) {
                    // The rebind shows the delete spinner and hides the button before the request
                    // starts.
                    item.pendingUpdate = true;
                    item.contentAdapter.notifyDataSetChanged();

                    MyStuffFragment.MyStuffTab tab = item.fragmentHost;

                    if (tab != null) {
                        switch (tab) {
                        case HISTORY:
                            String failMessage = BaseApplication.getAppResources().getString(
                                    R.string.history_content_delete_fail);

                            // performDelete removes the local history row and then reports success
                            // on the main thread; onLoadComplete's second argument is false here
                            // and true in the favorite callbacks.
                            HistorySync.DeleteListener deleteListener = new HistorySync.DeleteListener(failMessage) {

                                @Override
                                public void performDelete() {
                                    HistoryDatabase historyDb = new HistoryDatabase(BaseApplication.getAppContext());
                                    historyDb.deleteById(Integer.toString(item.id));

                                    CatalogUtils.postToMainThread(new Runnable() {

                                        @Override
                                        public void run() {
                                            item.onLoadComplete(true, false);
                                        }
                                    });
                                }
                            };

                            HistorySync historySync = new HistorySync();
                            historySync.deleteHistory(new int[] {
                                item.id
                            }, deleteListener);
                            break;

                        case FAVORITES:
                            // This renderer receives the result through onFavoriteAdded or
                            // onFavoriteFailed, and the tag carries the item back to them.
                            FavoriteAddRequest request = new FavoriteAddRequest(this);
                            int contentId = item.id;

                            if (AccountManager.isLoggedIn()) {
                                ArrayList<NameValuePair> params = new ArrayList<NameValuePair>(1);
                                params.add(new BasicNameValuePair("contentId", String.valueOf(contentId)));

                                FavoriteAddRequest.FavoriteAddTag favoriteTag = new FavoriteAddRequest.FavoriteAddTag(
                                        "Delete", contentId, item);

                                request.sendRequest(R.string.api_favorite_delete, params, favoriteTag);
                            }
                            else {
                                DebugLog.log(request.getClass(), "Native user not logged in when deleting favorite");
                                item.pendingUpdate = false;
                                item.contentAdapter.notifyDataSetChanged();
                            }
                            break;

                        default:
                            break;
                        }
                    }
                }
                else {
                    // Scrolling first lets the button reach its final screen position before the
                    // popup anchor is taken from it.
                    CatalogUtils.scrollToPosition(fragment.getCurrentTabState().listView, item.playheadIndex,
                            new AppUtils.ScrollCallback() {

                                @Override
                                public void onScrollFinished() {
                                    boolean abort = true;

                                    // get the center for the clicked view.
                                    final int[] location = new int[2];
                                    view.getLocationInWindow(location);
                                    // Anchor is the button's centre in window coordinates, e.g. a
                                    // 48x48 button at (600, 300) gives (624, 324).
                                    int anchorY = location[1] + view.getHeight() / 2;
                                    int anchorX = location[0] + view.getWidth() / 2;
                                    String title = item.tabName;

                                    // The popup is built once per fragment and reused; later taps
                                    // either re-show it or move it.
                                    if (fragment.shareDialog == null) {
                                        fragment.shareDialog = new PopupDialog.Builder(fragment.activity,
                                                R.layout.share_dialog)
                                                .setWidth(fragment.getResources().getDimensionPixelSize(
                                                        R.dimen.share_dialog_width))
                                                .setArrow(2, R.drawable.share_dialog_flag,
                                                        R.dimen.share_dialog_flag_padding)
                                                .setAnchor(anchorX, anchorY,
                                                        R.dimen.mystuff_share_overlay_offset)
                                                .create();
                                        abort = false;
                                    }
                                    else if (anchorX == fragment.shareDialog.anchorX
                                            && anchorY == fragment.shareDialog.anchorY) {
                                        /* Same anchor: show again unless it was just shown there */
                                        if (fragment.lastShareTapSkipped
                                                || SystemClock.elapsedRealtime() - fragment.shareDialog.cancelTime >= 750L) {
                                            abort = false;
                                        }
                                    }
                                    else {
                                        // A different anchor moves the existing popup there and
                                        // shows it.
                                        fragment.shareDialog.positionAt(anchorX, anchorY,
                                                R.dimen.mystuff_share_overlay_offset);
                                        abort = false;
                                    }

                                    // Example at the same anchor: cancelTime 10000 ms and a tap at
                                    // 10400 ms gives 400 < 750, so the tap is skipped unless the
                                    // previous one was.
                                    if (!abort) {
                                        /* List of available apps for sharing */
                                        ListView listView = (ListView) fragment.shareDialog.layout.content;
                                        // The adapter is rebuilt on each show so the share targets
                                        // act on the tapped item.
                                        listView.setAdapter(new ShareAppsAdapter(fragment.activity, listView, item,
                                                fragment));
                                        fragment.shareDialog.show();
                                    }

                                    // lastShareTapSkipped records whether this tap was skipped. After a
                                    // skipped tap, the next tap at the same anchor shows the
                                    // dialog whatever the delay.
                                    fragment.lastShareTapSkipped = abort;
                                }
                            }, item);
                }
            }
        }
    }

    @Override
    public final void onFavoriteAdded(FavoriteAddRequest.FavoriteAddTag favoriteTag) {
        // The tag was set to the item when the delete request was sent; completion runs on the
        // main thread.
        final I item = (I) favoriteTag.tag;

        /* Notify on main thread */
        CatalogUtils.postToMainThread(new Runnable() {

            @Override
            public void run() {
                item.onLoadComplete(true, true);
            }
        });
    }

    @Override
    public final void onFavoriteFailed(FavoriteAddRequest.FavoriteAddTag favoriteTag, int statusCode) {
        // The item is completed with failure on the main thread, which is expected to clear its
        // pending state.
        DebugLog.logDebug(logTag, "Error " + statusCode + " when deleting favorite");

        final I item = (I) favoriteTag.tag;

        /* Notify on main thread */
        CatalogUtils.postToMainThread(new Runnable() {

            @Override
            public void run() {
                item.onLoadComplete(false, true);
            }
        });
    }
}
