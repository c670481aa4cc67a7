/*
 * Turns one CatalogContent article into list rows: a header row, then for each section an optional
 * media row (image or video) and an optional HTML row, then a footer row for the next article.
 * Each ArticleItem carries a view type. Each HTML row gets a type offset by its section index, so
 * the ListView never hands one section's WebView to another row. getView switches on that type to
 * build or reuse a row. onImageDownloadComplete hides the loading view next to a finished image.
 * ArticlePageFragment reads items directly to detect footer taps and clears it when its view is
 * destroyed.
 */
package com.sellalia.common.catalog.article;

import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.sellalia.common.catalog.R;
import com.sellalia.common.catalog.activity.MainActivity;
import com.sellalia.common.catalog.content.ArticleSection;
import com.sellalia.common.catalog.content.CatalogContent;
import com.sellalia.common.catalog.util.CatalogUtils;
import com.sellalia.common.catalog.view.contentlist.ContentListItemBase;
import com.sellalia.common.media.PlaybackSource;
import com.sellalia.common.media.video.VideoView;
import com.sellalia.common.network.ImageDownloader;
import com.sellalia.common.network.content.Content;
import com.sellalia.common.view.image.AnimationImageView;
import com.sellalia.common.view.image.DownloadedImageView;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

public final class ArticleAdapter extends BaseAdapter implements ImageDownloader.ImageDownloadListener {

    /**
     * Base row types. Every type must stay below getViewTypeCount; HTML rows use
     * ITEM_TYPE_SUBTEXT_HEADER plus their section index.
     */
    private static final int ITEM_TYPE_EMPTY = 0;
    private static final int ITEM_TYPE_HEADER = 1;
    private static final int ITEM_TYPE_IMAGE = 2;
    private static final int ITEM_TYPE_VIDEO = 3;
    /**
     * Package-visible so ArticlePageFragment can tell a footer tap from other rows.
     */
    static final int ITEM_TYPE_END = 4;
    private static final int ITEM_TYPE_SUBTEXT_HEADER = 5;

    private MainActivity activity;
    private LayoutInflater inflater;
    private final CatalogContent article;
    /**
     * Shared with ArticlePageFragment, which indexes it by list position in onItemClick and clears
     * it in onDestroyView.
     */
    List<ArticleItem> items;

    /**
     * Put in front of every HTML row. Tablets link article-tablet-style.css and phones link
     * article-phone-style.css, both resolved against the asset base URL given to
     * loadDataWithBaseURL.
     */
    private String htmlHeader;
    private int thumbnailHeight;
    private int imageBackgroundColor;

    public ArticleAdapter(MainActivity activity, CatalogContent article) {
        this.activity = activity;
        this.inflater = activity.getLayoutInflater();
        this.article = article;

        // MessageFormat treats single quotes as escapes, so any apostrophe added to this template
        // would need doubling.
        String template = CatalogUtils.isTabletDevice() ? "tablet" : "phone";
		htmlHeader = MessageFormat.format("<!DOCTYPE HTML>\n" +
        		"<html><head><meta charset=\"UTF-8\">" +
        		"<link href=\"file:///android_asset/article-{0}-style.css\" " +
        		"rel=\"stylesheet\" media=\"all\" /></head><body>\n", template);
        buildItems(article);

        Resources res = activity.getResources();
        thumbnailHeight = res.getDimensionPixelSize(R.dimen.article_thumbnail_height);
        imageBackgroundColor = res.getColor(R.color.contentGallery_imageBackground);
    }

    /**
     * The capacity sectionCount * 2 + 2 fits the most rows possible: two per section, plus the
     * header and the footer.
     */
    private void buildItems(CatalogContent article) {
        ArrayList<ArticleSection> sections = article.articleSections;
        int sectionCount = sections.size();

        // Add items to the list. Each item - with the exception of the header - falls into
        // one of these two categories:
        // item.label != null - the item is containing a webview that shows the html content,
        // item.article != null - the item is an article preview item
        // Save room for header, footer and spacing
        items = new ArrayList<ArticleItem>(sectionCount * 2 + 2);
        // The header is always at index 0 and uses the no-argument constructor, so its type is
        // ITEM_TYPE_HEADER.
        items.add(new ArticleItem());

        for (int i = 0; i < sectionCount; i++) {
            ArticleSection section = sections.get(i);
            ContentListItemBase content = section.contentItem;
            String html = section.htmlContent;

            // A media row gets IMAGE or VIDEO; any other content type becomes an EMPTY placeholder
            // row.
            if (content != null) {
                ArticleItem item = new ArticleItem(
                        itemTypeFor(content, null), null, content);
                items.add(item);
            }

            // With section i = 2 and non-empty HTML, the type is 5 + 2 = 7. Empty HTML stays
            // ITEM_TYPE_EMPTY (0) with no offset. Null HTML adds no row at all.
            if (html != null) {
                int htmlType = itemTypeFor(null, html);
                ArticleItem item = new ArticleItem(
                        htmlType == ITEM_TYPE_EMPTY ? htmlType : htmlType + i, html, null);
                items.add(item);
            }
        }

        // Add the footer
        items.add(new ArticleItem(ITEM_TYPE_END, null, article.nextArticle));
    }

    /**
     * Callers pass exactly one non-null argument; a non-null article is checked first.
     */
    private static int itemTypeFor(CatalogContent article, String html) {
        int typeId;
        if (article != null) {
            if (article.type == Content.ContentType2.IMAGE) {
                typeId = ITEM_TYPE_IMAGE;
            } else if (article.type == Content.ContentType2.VIDEO) {
                typeId = ITEM_TYPE_VIDEO;
            } else {
                typeId = ITEM_TYPE_EMPTY;
            }
        } else {
            if (!CatalogUtils.isEmptyOrNull(html)) {
                typeId = ITEM_TYPE_SUBTEXT_HEADER;
            } else {
                typeId = ITEM_TYPE_EMPTY;
            }
        }
        return typeId;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    /**
     * Media and footer rows return their CatalogContent and HTML rows return their String. The
     * header has neither, so it returns null.
     */
    @Override
    public Object getItem(int position) {
        ArticleItem item = items.get(position);
        if (item.article != null) {
            return item.article;
        } else if (item.label != null) {
            return item.label;
        } else {
            return null;
        }
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Five base types plus one per row leave room for every HTML type. Every row counts toward
     * getCount, so the top type, 5 + (sections - 1), stays below the count. For example, 3
     * sections with HTML alone give 5 rows, a count of 10 and a top type of 7.
     */
    @Override
    public int getViewTypeCount() {
        return 5 + getCount();
    }

    @Override
    public int getItemViewType(int position) {
        return items.get(position).type;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        ArticleItemViewHolder holder;
        CatalogContent content;
        int typeId = getItemViewType(position);

        // Different row types are used in the implementation
        switch (typeId) {
            // An empty row is a bare View, and a recycled one is returned unchanged.
            case ITEM_TYPE_EMPTY:
                if (convertView == null) {
                    view = new View(parent.getContext());
                } else {
                    view = convertView;
                }
                return view;
            case ITEM_TYPE_HEADER:
                // Update the header info
                if (convertView == null) {
                    view = inflater.inflate(R.layout.article_header, parent, false);
                    holder = new ArticleItemViewHolder();
                    holder.titleView = (TextView) view.findViewById(R.id.title);
                    holder.avatarView = (DownloadedImageView) view.findViewById(R.id.avatar);
                    view.setTag(holder);
                } else {
                    view = convertView;
                    holder = (ArticleItemViewHolder) view.getTag();
                }
                holder.titleView.setText(article.getTitle());

                // The avatar is made visible on every bind; its download passes no listener, so no
                // loading view is involved.
                CatalogUtils.setVisibilityIfChanged(holder.avatarView, View.VISIBLE);
                holder.avatarView.download(article.avatarUrl);
                setLayoutHeight(view, ViewGroup.LayoutParams.WRAP_CONTENT);
                return view;
            case ITEM_TYPE_IMAGE:
                // Update the feed content
                if (convertView == null) {
                    view = inflateItem(R.layout.article_image_item, parent);
                    holder = new ArticleItemViewHolder();
                    holder.imageView = (DownloadedImageView) view.findViewById(R.id.image);
                    holder.loadingView = (AnimationImageView) view.findViewById(R.id.loading);
                    view.setTag(holder);
                } else {
                    view = convertView;
                    holder = (ArticleItemViewHolder) view.getTag();
                }

                // The old image is cleared first so a recycled row doesn't flash the previous
                // image. The loading view stays visible until onImageDownloadComplete hides it.
                content = (CatalogContent) getItem(position);
                CatalogUtils.setVisibilityIfChanged(holder.loadingView, View.VISIBLE);
                holder.imageView.clear();
                holder.loadingView.showAnimation(true);
                String url = content.getThumbnailUrl(null, false);

                CatalogUtils.setVisibilityIfChanged(holder.imageView, View.VISIBLE);
                holder.imageView.download(url, imageBackgroundColor, this);
                return view;
            // The VideoView's tag stores the bound content id, so a video loads only when the row
            // shows different content. Scrolling back to the same row doesn't restart playback,
            // and initialize runs only on a VideoView that isn't initialized yet.
            case ITEM_TYPE_VIDEO:
                if (convertView == null) {
                    view = inflateItem(R.layout.content_details_video_frame, parent);
                } else {
                    view = convertView;
                }

                VideoView videoView = (VideoView) view.findViewById(R.id.video);
                Object id = videoView.getTag();
				content = (CatalogContent) getItem(position);
                if (id == null || ((Integer)id).intValue() != content.id) {
                	if (!videoView.initialized)
                		videoView.initialize(activity, activity, null);
                	videoView.setTag(content.id);
                	PlaybackSource p = new PlaybackSource(content, false);
                	videoView.loadVideo(p, p.autoPlay);
                }
                return view;
            // The footer shows the next article's title, thumbnail and avatar, taken from the item
            // built at the end of buildItems.
            case ITEM_TYPE_END:
                if (convertView == null) {
                    view = inflater.inflate(R.layout.article_footer, parent, false);
                    holder = new ArticleItemViewHolder();
                    holder.titleView = (TextView) view.findViewById(R.id.title);
                    holder.imageView = (DownloadedImageView) view.findViewById(R.id.image);
                    holder.avatarView = (DownloadedImageView) view.findViewById(R.id.avatar);
                    view.setTag(holder);
                } else {
                    view = convertView;
                    holder = (ArticleItemViewHolder) view.getTag();
                }

                content = (CatalogContent) getItem(position);
                holder.titleView.setText(content.getTitle());

                String thumbnailUrl = content.getThumbnailUrl(null, false);
                holder.imageView.download(thumbnailUrl, imageBackgroundColor, this);

                CatalogUtils.setVisibilityIfChanged(holder.avatarView, View.VISIBLE);
                holder.avatarView.download(content.avatarUrl);
                setLayoutHeight(view, ViewGroup.LayoutParams.WRAP_CONTENT);
                return view;
        }

        // Only HTML rows reach this point. Each has its own view type, so a recycled convertView
        // is always the same row's WebView and is returned without reloading. The page is
        // htmlHeader plus the section HTML, loaded with the asset base URL that the stylesheet
        // link points into.
        if (convertView == null) {
            WebView mDescription = new WebView(parent.getContext());
            setLayoutHeight(mDescription, ViewGroup.LayoutParams.WRAP_CONTENT);
            final String data = (String) getItem(position);

            StringBuilder page = new StringBuilder(htmlHeader);
            page.append(data);
            mDescription.loadDataWithBaseURL("file:///android_asset/", page.toString(), "text/html", "UTF-8", null);
            view = mDescription;
        } else {
            view = convertView;
        }

        return view;
    }

    /**
     * AbsListView.LayoutParams are used because these rows sit inside a ListView; the width always
     * matches the parent.
     */
    private static void setLayoutHeight(View view, int height) {
        CatalogUtils.setLayoutSizeWithType(view,
                AbsListView.LayoutParams.MATCH_PARENT, height,
                AbsListView.LayoutParams.class);
    }

    /**
     * Image and video rows get a fixed height of thumbnailHeight instead of wrapping their
     * content.
     */
    private View inflateItem(int layoutId, ViewGroup parent) {
        View view = inflater.inflate(layoutId, parent, false);
        setLayoutHeight(view, this.thumbnailHeight);
        return view;
    }

    /**
     * The loading view is found by id among the image view's siblings, which relies on both
     * sharing a parent in the item layout.
     */
    @Override
    public void onImageDownloadComplete(ImageView imageView, boolean fromCache) {
        ViewGroup parent = (ViewGroup) imageView.getParent();
        View loadingView = parent.findViewById(R.id.loading);
        CatalogUtils.setVisibilityIfChanged(loadingView, View.GONE);
    }

    /**
     * type plus at most one payload: label for HTML rows, article for media and footer rows, and
     * neither for the header.
     */
    static final class ArticleItem {

        public final int type;
        public final String label;
        public final CatalogContent article;

        public ArticleItem(int type, String label, CatalogContent article) {
            this.type = type;
            this.label = label;
            this.article = article;
        }

        /**
         * Used only for the header row.
         */
        ArticleItem() {
            this(ITEM_TYPE_HEADER, null, null);
        }
    }

    private static final class ArticleItemViewHolder {

        public TextView titleView;
        public DownloadedImageView imageView;
        public DownloadedImageView avatarView;
        public AnimationImageView loadingView;
    }
}
