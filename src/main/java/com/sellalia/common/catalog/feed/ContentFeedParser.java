/*
 * Parses an XML catalog feed into CatalogContent items through SAX callbacks. startElement opens a
 * new item at each Content or searchresult element and reads paging totals from the root
 * collection's attributes. It also turns media-content attributes into playable MP4 versions of
 * the item held in current. handleElement copies each recognised tag's text onto that item. When
 * it receives the item's own tag, it keeps the item in items only if the item has a source URL or
 * an external source. The ContentTag constants fill the static tagMap with their lowercased names
 * as the enum loads, and the page totals gathered along the way are returned by the PagedSource
 * getters.
 */
package com.sellalia.common.catalog.feed;

import android.text.Html;
import android.text.TextUtils;

import com.sellalia.common.BaseApplication;
import com.sellalia.common.catalog.R;
import com.sellalia.common.catalog.content.CatalogContent;
import com.sellalia.common.catalog.util.CatalogUtils;
import com.sellalia.common.network.content.Content;
import com.sellalia.common.network.feed.PagedSource;
import com.sellalia.common.network.feed.XmlElementHandler;
import com.sellalia.common.util.DebugLog;

import java.net.URL;
import java.util.HashMap;
import java.util.Locale;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public abstract class ContentFeedParser extends XmlElementHandler implements PagedSource<CatalogContent> {
    /**
     * Runtime class of the concrete parser, used as the tag for every log message written below.
     */
    private final Class<?> contentClass = getClass();

    /**
     * Prefix put before relative content paths. It is read from the app's string resources once,
     * when this class is initialised, so those resources must be reachable by then.
     */
    private static final String contentUrlPrefix =
            BaseApplication.getAppResources().getString(
                    R.string.content_url_prefix);
    /**
     * Page total from the root PageCount attribute or a nonzero TotalPages element, whichever is
     * read last; returned by getPageNumber.
     */
    private int totalPages;
    /**
     * Item total from the root TotalCount attribute or the TotalCount element; the element
     * overwrites it even with zero.
     */
    private int totalCount;

    /**
     * Feed element names known to the parser. Each constant's constructor registers its name in
     * the static tagMap, lowercased with Locale.US so that the keys do not change with the device
     * locale, and a lookup key must be lowercase to match.
     */
    enum ContentTag {
        CONTENT_COLLECTION("ContentCollection"),
        API_RESPONSE("ApiResponse"),

        // Success element
        SUCCESS("Success"),

        // whole `content` block
        CONTENT("Content"),

        // whole `SearchResults` block
        SEARCH_RESULTS("SearchResults"),
        SEARCH_RESULT("searchresult"),

        // unused search related elements
        SHOW_SEARCH_SPONSORED_RESULTS("ShowSearchSponsoredResults"),
        SEARCH_CRITERIA("SearchCriteria"),

        // paging elements
        TOTAL_PAGES("TotalPages"),
        TOTAL_COUNT("TotalCount"),

        // content attributes
        CONTENT_ID("ContentID"),
        CONTENT_TYPE("ContentType"), // currently unused
        ID("ID"),
        DOC_TYPE("DocType"),
        CHANNEL_ID("ChannelID"),
        CHANNEL_NAME("ChannelName"),
        CATEGORY_ID("CategoryID"),
        CATEGORY_NAME("Category"),
        PURCHASE_STATUS_ID("PurchaseStatusID"),
        PURCHASE_STATUS_NAME("PurchaseStatusName"),
        CONTENT_TITLE("ContentTitle"),
        TITLE("Title"),
        CONTENT_DESCRIPTION("ContentDescription"),
        DESCRIPTION("Description"),
        IS_PUBLISHED("IsPublished"),
        PUBLISHED_DATE("PublishedDate"),
        PUBLISH_DATE("PublishDate"),
        CREATED_DATE("DateCreated"),
        CREATED_ON("CreatedOn"),

        // member attributes
        SUBMITTER("Submitter"),
        MEMBER_NAME("Member"),
        MEMBER_ID("MemberID"),
        MEMBER_COUNTRY("MemberCountry"),
        LAST_LOGON("LastLogon"),

        // thumbnail attributes
        CHILD_CONTENT_COUNT("ChildContentCount"),
        THUMBNAIL("Thumbnail"),
        THUMBNAIL_URL("ThumbNailURL"),
        THUMBNAIL_URL_2("ThumbnailUrl2"),
        THUMBNAIL_URL_3("ThumbnailUrl3"),
        MEDIA_GROUP("media-group"),
        MEDIA_CONTENT("media-content"),

        // source attributes
        SITE_URL("SiteUrl"),
        URI("uri"),
        URL("Url"),
        CONTENT_URL("ContentURL"),
        CONTENT_URL_STANDARD("StandardResContentUrl"),
        CONTENT_URL_480("ContentUrlRes_480"),
        CONTENT_URL_720("ContentUrlRes_720"),
        CONTENT_URL_IPAD("ContentUrlRes_iPad"),
        SOURCE_STATIC_URL("ContentStaticURL"),
        IMAGE_FILE_URI("imageFileUri"),
        SOURCE_VIDEO("SourceVideo"),

        // video attributes
        VIDEO_LENGTH_IN_SECONDS("VideoLengthInSeconds"),
        RUN_LENGTH("RunLength"),
        HAS_MP4("HasMP4"),

        // social attributes
        COMMENT_COUNT("CommentCount"),
        NUMBER_OF_VIEWS("NumberOfViews"),
        VIEW_COUNT("ViewCount"),
        RATING_AVERAGE("Rating"),
        RATING_COUNT("RatingCount"),

        // maturity attributes
        MATURITY_RATING("MaturityRating"),
        AUDIENCE_RATING("AudienceRating"),
        ADULT("IsAdult"),

        // third party attributes
        EMBED_SOURCE("ContentEmbedSourceName"),
        IS_YOU_TUBE_CONTENT("IsYouTubeContent"),
        EMBED_CONTENT_ID("ThirdPartyUniqueId"),
        EMBED_PLAYLIST_ID("ThirdPartyPlaylistId"),

        // other attributes
        TOKEN("Token"),

        // collection elements
        TAG_COLLECTION("TagCollection"),
        TAG("Tag"),
        KEYWORDS("Keywords");

        ContentTag(String name) {
            tagMap.put(name.toLowerCase(Locale.US), this);
        }
    }
    /**
     * Shared name-to-tag table. It must already be assigned when ContentTag loads, because the
     * constants write into it from their constructors and a null map at that point would throw.
     */
    protected static HashMap<String, ContentTag> tagMap = new HashMap<String, ContentTag>();

    // load the enum so that its constants register themselves in tagMap
    static {
        // Because this block follows tagMap's initialiser in textual order, the map exists when
        // the constructors run and is filled before any parser instance is built.
        ContentTag.values();
    }

    /**
     * Type given to every new item in startElement. It stays null unless assigned, and a DocType
     * element that matches a known type replaces it for that item.
     */
    protected Content.ContentType2 defaultDocType;

    /**
     * The channelId here is always 0, so new items start with channelId 0 until a nonzero
     * ChannelID arrives.
     */
    protected ContentFeedParser(HashMap<String, ContentTag> tagMap, URL url) {
        // The base handler receives the table passed in, not the static field, because the
        // parameter shadows tagMap here.
        super(tagMap);
        this.url = url;
        this.channelId = 0;
    }

    final URL url;
    private final int channelId;

    @Override
    public void startElement(String uri, String localName, String name, Attributes attributes) throws SAXException {
        // The base handler sees every start tag first, before this class resolves the tag and
        // reacts to it.
        super.startElement(uri, localName, name, attributes);

        final ContentTag tag = (ContentTag) findElement(localName);
        // A Content or searchresult start replaces current, so an earlier item that handleElement
        // did not keep is lost at this point.
        if (tag == ContentTag.CONTENT || tag == ContentTag.SEARCH_RESULT) {
            current = new CatalogContent();
            ((CatalogContent) current).channelId = channelId;
            ((CatalogContent) current).type = defaultDocType;
            // Empties the inherited text buffer so that the new item's first value carries no
            // leftover characters.
            this.text.setLength(0);
        }
        else if (tag == ContentTag.CONTENT_COLLECTION || tag == ContentTag.API_RESPONSE) {
            // Attribute names are compared ignoring case. A blank or non-numeric PageCount or
            // TotalCount leaves the earlier total unchanged, and the parse error is only logged.
            int length = attributes.getLength();
            for (int i = 0; i < length; i++) {
                String attrName = attributes.getLocalName(i);
                // get the "PageCount"
                if (attrName.equalsIgnoreCase("PageCount")) {
                    String count = attributes.getValue(i);
                    if (count != null && count.length() > 0) {
                        try {
                            totalPages = Integer.parseInt(count.trim());
                        } catch (NumberFormatException nfe) {
                            DebugLog.logException(contentClass, "Format int error: PageCount = " + count, nfe);
                        }
                    }
                }
                // get the "TotalCount"
                else if (attrName.equalsIgnoreCase("TotalCount")) {
                    String count = attributes.getValue(i);
                    if (count != null && count.length() > 0) {
                        try {
                            totalCount = Integer.parseInt(count.trim());
                        } catch (NumberFormatException nfe) {
                            DebugLog.logException(contentClass, "Format int error: TotalCount = " + count, nfe);
                        }
                    }
                }
            }
        }
        else if (tag == ContentTag.MEDIA_CONTENT) {
            // media-content carries its data in attributes, so it is handled here at the start
            // tag, and handleElement does nothing for it.
            parseMediaContent(attributes);
        }
    }

    /**
     * Adds at most one playable version to current from a media-content element's Type, Url and
     * Height attributes, and only when the file is MP4 by name or by type. A Height that is
     * missing or fails to parse counts as 0, meaning unknown resolution.
     */
    private void parseMediaContent(Attributes attributes) {
        int length = attributes.getLength();
        String type = null;
        String url = null;
        int height = 0;  // unknown resolution
        for (int i = 0; i < length; i++) {
            String attrName = attributes.getLocalName(i);
            if (attrName.equalsIgnoreCase("Type")) {
                type = trimToNull(attributes.getValue(i));
            }
            else if (attrName.equalsIgnoreCase("Url")) {
                url = trimToNull(attributes.getValue(i));
            }
            else if (attrName.equalsIgnoreCase("Height")) {
                String strHeight = trimToNull(attributes.getValue(i));
                if (strHeight != null) {
                    try {
                        height = Integer.parseInt(strHeight);
                    } catch (NumberFormatException nfe) {
                        DebugLog.logException(contentClass, "Format int error: Height = " + strHeight, nfe);
                    }
                }
            }
        }

        // With no Url attribute, the item's existing source URL is reused and any Height that was
        // read is discarded, so the version is added at height 0.
        if (url == null) {
            url = ((CatalogContent) current).getSourceUrl();
            height = 0;
        }

        // The type alone is enough to qualify: type video/mp4 with a url ending in clip.mov passes
        // this test, and the extension is rewritten below.
        if (url != null && (url.contains(".mp4") || (type != null && type.contains("mp4")))) {
            if (!url.contains(".mp4")) {
                // Have mp4 content but unexpected file extension
                // Replace file extension with "mp4"
                int end = url.lastIndexOf('?');
                // With no query string, the extension is taken to run up to the end of the string.
                if (end < 0) {
                    end = url.length();
                }
                int start = url.lastIndexOf('.', end - 1) + 1;
                if (start > 0) {
                    url = url.substring(0, start) + "mp4" + url.substring(end);
                }
            }

            // Any value that starts with http, https included, is taken as already absolute.
            if (!url.startsWith("http")) {
                // Make sure the full url has an absolute path
                String sourceUrl = ((CatalogContent) current).getSourceUrl();
                if (sourceUrl == null) {
                    // fallback if we don't have the source url
                    url = contentUrlPrefix + url;
                }
                else {
                    // use the base url of the source up to and including "/media/"
                    int index = sourceUrl.indexOf("/media/") + 7;
                    if (index > 7) {
                        url = sourceUrl.substring(0, index) + url;
                    }
                    else {
                        url = contentUrlPrefix + url;
                    }
                }
            }

            ((CatalogContent) current).addVersion(url, height);
        }
    }

    /**
     * Returns the trimmed string, or null when the input is null or only whitespace.
     */
    private static String trimToNull(String str) {
        if (str != null) {
            str = str.trim();
            if (str.length() == 0) {
                str = null;
            }
        }
        return str;
    }

    /**
     * Returns the page total gathered during parsing, or 0 if the feed gave none.
     */
    @Override
    public final int getPageNumber() {
        return totalPages;
    }
    /**
     * Returns totalCount, the feed's item total, or 0 if the feed gave none.
     */
    @Override
    public final int getPageLimit() {
        return totalCount;
    }

    /**
     * Copies one recognised tag's text onto current, the item opened by startElement. Every field
     * case dereferences current, so those tags are expected inside an item. On a parse error,
     * numeric fields log and keep their earlier value, and several of them treat 0 as absent.
     */
    @Override
    public final void handleElement(Enum element, String value)
    {
        // Reused by the DocType and embed-source lookups to record whether a constant matched.
        boolean handled;
        ContentTag tag = (ContentTag) element;

        switch (tag)
        {
            case TOTAL_PAGES:
                try {
                    int pages = Integer.parseInt(value);
                    // A zero TotalPages element does not overwrite a PageCount already read from
                    // the root attributes.
                    if (pages != 0) {
                        totalPages = pages;
                    }
                } catch (NumberFormatException nfe) {
                    DebugLog.logException(contentClass, "Format int error: totalPages = " + value, nfe);
                }
                break;
            case TOTAL_COUNT:
                try {
                    totalCount = Integer.parseInt(value);
                } catch (NumberFormatException nfe) {
                    DebugLog.logException(contentClass, "Format int error: totalCount = " + value, nfe);
                }
                break;
            case CONTENT_COLLECTION:
            case API_RESPONSE:
            case SUCCESS:
            case SEARCH_RESULTS:
            case SHOW_SEARCH_SPONSORED_RESULTS:
            case SEARCH_CRITERIA:
                // ignore these
                break;
            case TOKEN:
                ((CatalogContent) current).setTokenQuery(value);
                break;
            case IS_PUBLISHED:
                // ignore for now, may be useful for filtering
                break;
            case CONTENT_ID:
                try {
                    int contentId = Integer.parseInt(value);
                    if (contentId != 0) {
                        ((CatalogContent) current).id = contentId;
                    }
                } catch (NumberFormatException nfe) {
                    DebugLog.logException(contentClass, "Format int error: contentId = " + value, nfe);
                }
                break;
            case DOC_TYPE:
            {
                handled = false;
                // Each ContentType2 name is compared ignoring case. With no match, the item keeps
                // defaultDocType or an earlier type, and the value is logged.
                Content.ContentType2[] types = Content.ContentType2.values();
                for (Content.ContentType2 type : types) {
                    if (type.name.equalsIgnoreCase(value)) {
                        ((CatalogContent) current).type = type;
                        handled = true;
                        break;
                    }
                }
                if (!handled) {
                    DebugLog.log(contentClass, "Unexpected DocType: " + value);
                }
                break;
            }
            case CHANNEL_ID:
                try {
                    int channelId = Integer.parseInt(value);
                    if (channelId != 0) {
                        ((CatalogContent) current).channelId = channelId;
                    }
                } catch (NumberFormatException nfe) {
                    DebugLog.logException(contentClass, "Format int error: channelId = " + value, nfe);
                }
                break;
            case CATEGORY_ID:
                try {
                    int categoryId = Integer.parseInt(value);
                    if (categoryId != 0) {
                        ((CatalogContent) current).categoryId = categoryId;
                    }
                } catch (NumberFormatException nfe) {
                    DebugLog.logException(contentClass, "Format int error: categoryId = " + value, nfe);
                }
                break;
            case ID:
            case CHANNEL_NAME:
            case CATEGORY_NAME:
            case SUBMITTER:
            case MEMBER_NAME:
            case MEMBER_ID:
            case CONTENT_TYPE:
            case PURCHASE_STATUS_ID:
            case PURCHASE_STATUS_NAME:
            case MEMBER_COUNTRY:
            case LAST_LOGON:
                // nothing to do, could be used for filtering, browsing, and sorting
                break;
            case CONTENT:
            case SEARCH_RESULT:
            {
                // An item that fails this check is never added to items, and the next item start
                // replaces it.
                String url = ((CatalogContent) current).getSourceUrl();

                // Ensure we have either a valid source URL or external source
                if ((url != null && url.length() > 0) || ((CatalogContent) current).externalSource != null) {
                    items.add(current);
                }
                break;
            }
            case CONTENT_TITLE:
            // Either tag overwrites the title, so the last one in the feed wins.
            case TITLE:
            {
                ((CatalogContent) current).title = value;
                break;
            }
            case CONTENT_DESCRIPTION:
            case DESCRIPTION:
            {
                // Html.fromHtml renders the markup and toString drops the styling, so tags are
                // removed and entities such as &amp; become plain characters.
                String htmlValue = Html.fromHtml(value).toString();
                ((CatalogContent) current).description = htmlValue;
                break;
            }
            case CREATED_DATE:
            case CREATED_ON:
            {
                // Creation dates fill publishDate only as a fallback, while PublishedDate and
                // PublishDate below always overwrite it, so a published date wins whatever the
                // element order.
                if (((CatalogContent) current).publishDate == null) {
                    ((CatalogContent) current).publishDate = CatalogUtils.parseDate(value);
                }
                break;
            }
            case PUBLISHED_DATE:
            case PUBLISH_DATE:
            {
                ((CatalogContent) current).publishDate = CatalogUtils.parseDate(value);
                break;
            }


            // The SourceVideo check below uses this value only if this element comes before
            // SourceVideo in the feed.
            case EMBED_CONTENT_ID:
            {
                ((CatalogContent) current).externalId = value;
                break;
            }
            case EMBED_PLAYLIST_ID:
            {
                break;
            }
            case EMBED_SOURCE:
            {
                // ExternalSource labels are matched ignoring case. An unknown label keeps any
                // earlier source, and it is logged only when DebugLog.debugEnabled is set and the
                // value is non-empty.
                handled = false;
                Content.ExternalSource[] sources = Content.ExternalSource.values();
                for (Content.ExternalSource source : sources) {
                    if (source.label.equalsIgnoreCase(value)) {
                        ((CatalogContent) current).externalSource = source;
                        handled = true;
                        break;
                    }
                }
                if (DebugLog.debugEnabled && !handled && !TextUtils.isEmpty(value)) {
                    DebugLog.log(contentClass, "Unexpected EmbedSource: " + value);
                }
                break;
            }
            case IS_YOU_TUBE_CONTENT:
                // Boolean.parseBoolean accepts only "true", in any letter case. A false or other
                // value leaves the external source as it was.
                if (value != null && Boolean.parseBoolean(value)) {
                    ((CatalogContent) current).externalSource = Content.ExternalSource.YOU_TUBE;
                }
                break;

            // The item becomes GALLERY even when the count is zero or fails to parse, and this
            // overrides DocType and defaultDocType.
            case CHILD_CONTENT_COUNT:
                try {
                    int childCount = Integer.parseInt(value);
                    if (childCount != 0) {
                        ((CatalogContent) current).childContentCount = childCount;
                    }
                } catch (NumberFormatException nfe) {
                    DebugLog.logException(contentClass, "Format int error: childCount = " + value, nfe);
                }
                ((CatalogContent) current).type = Content.ContentType2.GALLERY;
                break;
            // Thumbnail or ThumbNailURL fills slot 0, and ThumbnailUrl2 and ThumbnailUrl3 fill
            // slots 1 and 2.
            case THUMBNAIL:
            case THUMBNAIL_URL:
                ((CatalogContent) current).setThumbnailUrl(value, 0);
                break;
            case THUMBNAIL_URL_2:
                ((CatalogContent) current).setThumbnailUrl(value, 1);
                break;
            case THUMBNAIL_URL_3:
                ((CatalogContent) current).setThumbnailUrl(value, 2);
                break;
            case SITE_URL:
            case URI:
            case URL:
                // The first non-empty value among SiteUrl, uri and Url becomes the share URL, and
                // later ones are ignored.
                if (TextUtils.isEmpty(((CatalogContent) current).shareUrl)) {
                    ((CatalogContent) current).shareUrl = value;
                }
                break;
            // ContentURL always replaces the source URL, as do SourceVideo and a usable
            // StandardResContentUrl, so the last of these in the feed wins.
            case CONTENT_URL:
                ((CatalogContent) current).setSourceUrl(value);
                break;
            case SOURCE_STATIC_URL:
            case IMAGE_FILE_URI:
                // use as thumbnail and source only if none are set yet
                if (!((CatalogContent) current).hasThumbnail()) {
                    ((CatalogContent) current).setThumbnailUrl(value, 0);
                }
                if (TextUtils.isEmpty(((CatalogContent) current).getSourceUrl())) {
                    ((CatalogContent) current).setSourceUrl(value);
                }
                break;
            // When the URL lacks the external ID, only the embed source is dropped. The source URL
            // set here still lets a non-empty value pass the keep check.
            case SOURCE_VIDEO:
                ((CatalogContent) current).setSourceUrl(value);

                // make sure the source URL matches the expected embed ID
                if (!TextUtils.isEmpty(((CatalogContent) current).externalId) && !TextUtils.isEmpty(value)
                        && !value.contains(((CatalogContent) current).externalId)) {
                    ((CatalogContent) current).externalSource = null;
                }
                break;
            case CONTENT_URL_STANDARD:
            {
                if (value != null && value.length() > 0) {
                    String url = value;
                    // For example, content/a.jpg is skipped, and content/a.mp4 becomes
                    // contentUrlPrefix followed by content/a.mp4. The break inside leaves the
                    // whole switch, not just the if.
                    if (!url.startsWith("http")) {
                        // relative non-mp4 content paths are skipped
                        if (url.startsWith("content/") && !url.contains(".mp4")) {
                            break;
                        }
                        url = contentUrlPrefix + url;
                    }

                    ((CatalogContent) current).setSourceUrl(url);
                }
                break;
            }
            case CONTENT_URL_480:
            {
                // Relative 480 and 720 paths always get contentUrlPrefix, with no content/ filter,
                // and are added as versions at those heights.
                if (value != null && value.length() > 0) {
                    String url = value;
                    if (!url.startsWith("http")) {
                        url = contentUrlPrefix + url;
                    }
                    ((CatalogContent) current).addVersion(url, 480);
                }
                break;
            }
            case CONTENT_URL_720:
            {
                if (value != null && value.length() > 0) {
                    String url = value;
                    if (!url.startsWith("http")) {
                        url = contentUrlPrefix + url;
                    }
                    ((CatalogContent) current).addVersion(url, 720);
                }
                break;
            }
            case CONTENT_URL_IPAD:
            {
                // ignored
                break;
            }
            case HAS_MP4:
                // no action needed for now
                break;

            case RUN_LENGTH:
            case VIDEO_LENGTH_IN_SECONDS:
            {
                try {
                    // Both tags write runLength, and a zero is ignored so it cannot clear an
                    // earlier nonzero length.
                    int length = Integer.parseInt(value);
                    if (length != 0) {
                        ((CatalogContent) current).runLength = length;
                    }
                }
                catch (NumberFormatException nfe) {
                    DebugLog.logException(contentClass, "Format int error: runLength = " + value, nfe);
                }
                break;
            }
            case MEDIA_GROUP:
            case MEDIA_CONTENT:
                // handled elsewhere
                break;
            case TAG_COLLECTION:
            case TAG:
            case KEYWORDS:
                // ignored
                break;
            case NUMBER_OF_VIEWS:
            case VIEW_COUNT:
            {
                try {
                    // A zero view count is ignored, so the later of two view tags wins only when
                    // it is nonzero.
                    int viewCount = Integer.parseInt(value);
                    if (viewCount != 0) {
                        ((CatalogContent) current).viewCount = viewCount;
                    }
                }
                catch (NumberFormatException nfe) {
                    DebugLog.logException(contentClass, "Format int error: viewCount = " + value, nfe);
                }
                break;
            }
            case COMMENT_COUNT:
            {
                // Unlike the counts above, commentCount, ratingAverage and ratingCount accept zero
                // values too.
                try {
                    ((CatalogContent) current).commentCount = Integer.parseInt(value);
                }
                catch (NumberFormatException nfe) {
                    DebugLog.logException(contentClass, "Format int error: commentCount = " + value, nfe);
                }
                break;
            }
            case RATING_AVERAGE:
            {
                try {
                    ((CatalogContent) current).ratingAverage = Float.parseFloat(value);
                }
                catch (NumberFormatException nfe) {
                    DebugLog.logException(contentClass, "Format float error: ratingAverage = " + value, nfe);
                }
                break;
            }
            case RATING_COUNT:
            {
                try {
                    ((CatalogContent) current).ratingCount = Integer.parseInt(value);
                }
                catch (NumberFormatException nfe) {
                    DebugLog.logException(contentClass, "Format int error: ratingCount = " + value, nfe);
                }
                break;
            }
            // Both rating tags and IsAdult write seriesName2, so the last one in the feed wins,
            // and a false IsAdult leaves the value unchanged.
            case MATURITY_RATING:
            case AUDIENCE_RATING:
            {
                ((CatalogContent) current).seriesName2 = value;
                break;
            }
            case ADULT:
            {
                if (value != null && Boolean.parseBoolean(value)) {
                    ((CatalogContent) current).seriesName2 = "MA";  // MA | Mature Audiences
                }
                break;
            }
            default: {
                DebugLog.logInfo(contentClass, "Unhandled feed tag: " + tag + " = " + value);
                break;
            }
        }
    }
}
