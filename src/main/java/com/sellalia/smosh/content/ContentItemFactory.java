/*
 * Single shared factory that turns content into list items for the ContentType2 list. All JSON
 * entry points go through createItemFromJson, which builds items only for VIDEO content and
 * returns null for any other type or for a parse error. newItem dispatches on the runtime type of
 * its argument. Ready-made list items pass through, JSON takes the same VIDEO-only path, and
 * Content objects become ArticleItem, MY_STUFF or plain ContentItem entries.
 */
package com.sellalia.smosh.content;

import com.sellalia.common.catalog.content.CatalogContent;
import com.sellalia.common.catalog.history.HistoryContent;
import com.sellalia.common.catalog.view.contentlist.FragmentContentItem;
import com.sellalia.common.network.content.Content;
import com.sellalia.common.network.content.PageModule;
import com.sellalia.common.util.DebugLog;
import com.sellalia.common.view.contentlist.ContentListAdapter;
import com.sellalia.smosh.article.Article;
import com.sellalia.smosh.content.ContentListView.ContentType2;
import com.sellalia.smosh.article2.ArticleItem;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * {@code ItemCreator} implementation. Creates {@link com.sellalia.smosh.content.ContentItem}s from content objects,
 * page modules and JSON data.
 */
public final class ContentItemFactory implements CatalogContent.ContentFactory, ContentListAdapter.ItemCreator<ContentListView.ContentType2> {

	/**
	 * Created eagerly when the class loads; the private constructor keeps this the only instance.
	 */
	private static ContentItemFactory instance = new ContentItemFactory();

	public static ContentItemFactory getInstance() {
		return instance;
	}

	/**
	 * Content, catalog, related, item and viewing-item parsing all share one rule, so each returns
	 * null for non-video JSON.
	 */
	@Override
	public Content create(JSONObject data) throws JSONException {
		return createItemFromJson(data);
	}

	@Override
	public CatalogContent parseContent(JSONObject data) throws JSONException {
		return createItemFromJson(data);
	}

	@Override
	public CatalogContent createRelated(JSONObject data) throws JSONException {
		return createItemFromJson(data);
	}

	@Override
	public Content newContentItem(JSONObject itemData) {
		return createItemFromJson(itemData);
	}

	@Override
	public Content newContentViewingItem(JSONObject itemData) {
		return createItemFromJson(itemData);
	}

    /** Convert a Content.ContentType to a ContentListView.ContentType2 */
    private static ContentType2 toContentType(Content.ContentType2 type) {
        // Every type except VIDEO maps to null, and so does a null input.
        if (type != null) {
            switch (type) {
                case VIDEO:
                    return ContentType2.VIDEO;
                default:
                    break;
            }
        }
        return null;
    }

    /** Create a content item from the JSON data; only video content is supported. */
    private ContentItem createItemFromJson(final JSONObject jsonObject) {
        ContentItem contentItem = null;
        // A missing contentType reads as 0 and is passed to typeById; a null result leaves
        // contentItem null.
        Content.ContentType2 type = Content.ContentType2.typeById(jsonObject.optInt("contentType", 0));
        Content.ContentType2.subTypeFor(type, jsonObject.optInt("contentSubType", 0));
        try {
            if (type != null) {
                switch (type) {
                    case VIDEO:
                        contentItem = new ContentItem(toContentType(type), jsonObject);
                        break;
                }
            }
        } catch (Exception error) {
            DebugLog.logException(getClass(), "Error parsing item data: ", error);
        }
        return contentItem;
    }

	@Override
    public List<ContentListAdapter.ContentListItem<ContentType2>> newViewingItems(PageModule module) {
        // Returns null, so newItem gives null for any PageModule argument.
        return null;
    }

	private ContentItemFactory() {
		// hide constructor
	}

	@Override
	public ContentListAdapter.ContentListItem<ContentType2> newItem(Object data, ContentListAdapter.ItemStyle style) {
        ContentListAdapter.ContentListItem<ContentType2> listItem = null;
        // A list item comes back unchanged only when its type is a ContentType2; any other list
        // item gives null.
        if ( data instanceof ContentListAdapter.ContentListItem ) {
            if ( ((ContentListAdapter.ContentListItem) data).getListItemType() instanceof ContentType2 ) {
                listItem = (ContentListAdapter.ContentListItem<ContentType2>) data;
            }
        } else if ( data instanceof PageModule ) {
            List<ContentListAdapter.ContentListItem<ContentType2>> items = newViewingItems((PageModule) data);
            listItem = items != null && !items.isEmpty() ? items.get(0) : null;
        } else if ( data instanceof JSONObject ) {
            // JSON without a contentType key is rejected before any parsing.
            if ( ((JSONObject) data).has("contentType") ) {
                listItem = createItemFromJson((JSONObject) data);
            }
        } else if ( data instanceof Content ) {
            Content content = (Content) data;
            // Content with a null type, or with a type other than ARTICLE or VIDEO, yields null.
            if (content.type != null) {
                switch (content.type) {
                    case ARTICLE:
                        // The cast requires ARTICLE-typed content to be an Article instance.
                        listItem = new ArticleItem((Article) content);
                        break;
                    case VIDEO:
                        // && binds tighter than ||. Any HistoryContent becomes MY_STUFF, while
                        // CatalogContent does so only when it is marked as a favorite.
                        if ( content instanceof HistoryContent || content instanceof CatalogContent && ((CatalogContent) content).inFavorites ) {
                            listItem = new FragmentContentItem<>(ContentType2.MY_STUFF, content);
                        } else {
                            // Plain video content gets a VIDEO-typed ContentItem.
                            listItem = new ContentItem(toContentType(content.type), content);
                        }
                        break;
                }
            }
        }

        return listItem;
	}
}
