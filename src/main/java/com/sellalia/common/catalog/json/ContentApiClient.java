/*
 * Builds JSON request bodies for the detail, gallery-image and related-content endpoints, sends
 * them through the inherited sendRequest, and turns each reply into ContentItem arrays for a
 * ContentListener. Each request travels as a ContentRequest passed as the extra object to
 * sendRequest, and it comes back to onSuccess or onError, where it selects the parser and the
 * listener. A reply counts as a success only when its "success" field is 1 and it carries a "data"
 * object. Otherwise the code from the first "messages" entry goes to the listener's onError.
 * loadInAppNotification runs outside this path: it fetches and parses notifications directly on
 * the calling thread.
 */
package com.sellalia.common.catalog.json;

import android.content.res.Resources;
import android.net.Uri;

import com.sellalia.common.BaseApplication;
import com.sellalia.common.catalog.R;
import com.sellalia.common.catalog.content.ContentItem;
import com.sellalia.common.catalog.content.ContentPage;
import com.sellalia.common.catalog.content.GalleryPage;
import com.sellalia.common.catalog.content.InAppNotification;
import com.sellalia.common.catalog.content.VideoContent;
import com.sellalia.common.catalog.content.VideoPage;
import com.sellalia.common.catalog.util.CatalogUtils;
import com.sellalia.common.network.ApiClient;
import com.sellalia.common.network.content.Content;
import com.sellalia.common.network.content.ContentManager;
import com.sellalia.common.util.DebugLog;
import com.sellalia.common.util.JsonUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ContentApiClient extends ApiClient {

    /**
     * Each constant's path comes from a string resource, read when the enum class is first
     * initialised. VIDEO_RELATED and GALLERY_RELATED use the same resource, so they differ only in
     * how send builds the body and how onSuccess parses the reply.
     */
    public enum Endpoint {
        VIDEO_DETAIL (CatalogUtils.getString(R.string.api_video_detail)),
        AUDIO_DETAIL (CatalogUtils.getString(R.string.api_audio_detail)), 
        GALLERY_IMAGES (CatalogUtils.getString(R.string.api_gallery)),
        IMAGE_DETAIL (CatalogUtils.getString(R.string.api_image_detail)),
        VIDEO_RELATED (CatalogUtils.getString(R.string.api_related)),
        GALLERY_RELATED (CatalogUtils.getString(R.string.api_related))
        ;
                
        public final String path;
        
        private Endpoint(String value) {
            path = value;
        }
    };
    
    public interface ContentListener {
        /**
         * items may be null. total is 1 for a detail item, the page total for gallery images and
         * the calcTotal result for related lists.
         */
        void onSuccess(Endpoint endpoint, int itemId, Object data, ContentItem[] items, int total);
        void onError(Endpoint endpoint, int itemId, Object data, int status);
    }
    
    /**
     * Carried as the extra object through sendRequest and back into onSuccess or notifyError,
     * which is how a reply finds its listener. Its own extra field is the caller's value, returned
     * to the listener as data.
     */
    public static final class ContentRequest {
        public final Endpoint endpoint;
        public final int id;
        /**
         * Sent as "pageSize" for GALLERY_IMAGES and as "minRecordCount" for the related endpoints.
         * The detail endpoints leave it out of the body.
         */
        public final int pageSize;
        public final ContentListener listener;
        public final Object extra;
        public ContentRequest(Endpoint endpoint, int id, ContentListener listener, Object extra) {
            // Requests built without a page size use 10.
            this(endpoint, id, 10, listener, extra);
        }
        
        public ContentRequest(Endpoint endpoint, int id, int pageSize, ContentListener listener, Object extra) {
            this.endpoint = endpoint;
            this.id = id;
            this.pageSize = pageSize;
            this.listener = listener;
            this.extra = extra;
        }
    }
    
    public ContentApiClient() {
        super();
    }
    
    public void loadVideoDetail(final int videoId, final ContentListener listener, final Object extra) {
        send(new ContentRequest(Endpoint.VIDEO_DETAIL, videoId, listener, extra));
    }
    
    /**
     * Only gallery images take a page size from the caller. Extra is null, so the listener
     * receives null as data.
     */
    public void loadGalleryImages(final int galleryId, final int pageSize, final ContentListener listener) {
        send(new ContentRequest(Endpoint.GALLERY_IMAGES, galleryId, pageSize, listener, null));
    }
    
    public void loadVideoRelated(final int videoId, final ContentListener listener) {
        send(new ContentRequest(Endpoint.VIDEO_RELATED, videoId, listener, null));
    }
    
    public void loadGalleryRelated(final int galleryId, final ContentListener listener) {
        send(new ContentRequest(Endpoint.GALLERY_RELATED, galleryId, listener, null));
    }

    /**
     * Fetches the in-app notifications at url on the calling thread and hands the parsed list to
     * the listener as its data. The body is either the list itself or an envelope whose "data" is
     * the list. A failed or empty fetch gives onError with status 0.
     */
    public void loadInAppNotification(final String url, final ContentListener listener) {
        // fetch returns an untyped Object, so the instanceof checks choose between a bare array
        // and an envelope's "data" array. Any other type leaves array null.
        final Object response = fetch(url);
        JSONArray array = null;
        if (response instanceof JSONArray) {
            array = (JSONArray) response;
        } else if (response instanceof JSONObject) {
            array = ((JSONObject) response).optJSONArray("data");
        }
        final ArrayList<InAppNotification> notifications = JsonUtils.parseList(array,
                new JsonUtils.JsonObjectParser<InAppNotification>() {
                    @Override
                    public InAppNotification parse(JSONObject object) {
                        return new InAppNotification(object);
                    }
                });
        if (notifications == null) {
            listener.onError(null, 0, null, 0);
        } else {
            // Endpoint and id are null and 0 because no ContentRequest exists on this path.
            listener.onSuccess(null, 0, notifications, null, notifications.size());
        }
    }
    
    @Override
    protected final void onSuccess(final JSONObject data, Object extra) {
        try {
            JSONObject itemData = null;
            if (DebugLog.debugEnabled) {
                DebugLog.logDebug(getClass(), "onSuccess: " + data);
            }            
            // getInt throws when "success" is missing or not numeric, and the catch below then
            // reports status 0. Any value other than 1 leaves itemData null and takes the error
            // branch.
            if (data.getInt("success") == 1) {
                itemData = data.getJSONObject("data");
            }
            ContentItem[] items = null;
            // The defaults of 1 suit the detail endpoints. Each branch that parses nothing sets
            // both values to 0.
            int itemCount = 1, total = itemCount;
            if (null != itemData) {
                // The cast expects extra to be the ContentRequest that send handed to sendRequest.
                final ContentRequest request = (ContentRequest) extra;
                if (null != request.listener) {
                    switch (request.endpoint) {
                        case VIDEO_DETAIL :
                        case AUDIO_DETAIL :
                        case IMAGE_DETAIL :
                            // The three detail endpoints share one parser, and its result is cast
                            // to VideoContent. A reply parsed into another type throws
                            // ClassCastException, which the outer catch turns into onError with
                            // status 0.
                            VideoContent videoItem = (VideoContent) ContentJsonParser.getInstance().parse(itemData);
                            if (null != videoItem) {
                                items = new ContentItem[] { videoItem };
                                // subTypeId is passed to VideoSubType.fromId. A MOVIE result sets
                                // viewCount to 0.
                                final Content.VideoSubType dataType = Content.VideoSubType.fromId(videoItem.subTypeId);
                                if (Content.VideoSubType.MOVIE.equals(dataType)) {
                                    videoItem.viewCount = 0;
                                }
                            } else {
                                total = itemCount = 0;
                            }
                            break;
                        case GALLERY_IMAGES :
                            final ContentPage galleryPage =
                                (ContentPage) CollectionPageParser.getInstance().parse(itemData);
                            if (null != galleryPage) {
                                items = galleryPage.items;
                                // Gallery images report the page total as given, without
                                // calcTotal.
                                total = galleryPage.total;
                            } else {
                                total = itemCount = 0;
                            }
                            break;
                        case VIDEO_RELATED :
                            final VideoPage videoRelatedPage =
                                RelatedPageParser.getInstance().parse(itemData);
                            if (null != videoRelatedPage) {
                                items = videoRelatedPage.items;
                                // A page with no data array still counts as a success, and
                                // itemCount 0 goes into calcTotal.
                                itemCount = items == null ? 0 : items.length;
                                // The arguments arrive at calcTotal as pageSize, pageNumber and
                                // totalPageCount, in that order.
                                total = calcTotal(videoRelatedPage.pageSize, videoRelatedPage.pageNumber,
                                        videoRelatedPage.totalPageCount, itemCount);
                            } else {
                                total = itemCount = 0;
                            }
                            break;
                        case GALLERY_RELATED :
                            final GalleryPage galleryRelatedPage =
                                GalleryPageParser.getInstance().parse(itemData);
                            if (null != galleryRelatedPage) {
                                items = galleryRelatedPage.items;
                                itemCount = items == null ? 0 : items.length;
                                // Uses the same page arithmetic as VIDEO_RELATED. For example,
                                // pageSize 10, pageNumber 1, totalPageCount 3 and 10 items is not
                                // the last page, so the total is 10 × (3 − 1) = 20.
                                total = calcTotal(galleryRelatedPage.pageSize, galleryRelatedPage.pageNumber,
                                        galleryRelatedPage.totalPageCount, itemCount);
                            } else {
                                total = itemCount = 0;
                            }
                            break;
                        default :
                            total = itemCount = 0;
                            break;
                    }
                    // Also called when parsing produced nothing, so listeners must accept null
                    // items with total 0.
                    request.listener.onSuccess(request.endpoint, request.id, request.extra, items, total);
                } else {
                    // Without a listener the parsed reply is only logged and then dropped.
                    DebugLog.log(logTag, "No listener for " + request.endpoint +
                            " (" + request.id + ")");
                }
            } else {
                int statusCode = 0;                
                // getJSONArray throws when "messages" is absent, so such an error reply reaches
                // the catch and is reported with status 0. Only the first message's "code" is
                // read, and optInt gives 0 when it is missing.
                final JSONArray errorMessages = data.getJSONArray("messages");
                if (errorMessages.length() > 0) {
                    statusCode = errorMessages.getJSONObject(0).optInt("code");
                }
                notifyError(null, statusCode, extra);
            }
        } catch (final Exception e) {
            // Any exception here, including failed casts and missing keys, becomes status 0. The
            // exception message is used only for logging.
            notifyError(e.getMessage(), 0, extra);
        } 
    }
    
    /**
     * Example: pageSize 10, pageNumber 5, totalPageCount 5 and 3 items gives 3 + 10 × 4 = 43. With
     * pageNumber 2, totalPageCount 5 and 10 items it gives 10 × (5 − 1) = 40.
     */
    private static int calcTotal(int pageSize, int pageNumber, int totalPageCount, int itemCount) {
        // When pageNumber is at or past totalPageCount, the result is the full pages before this
        // one plus this page's items. Otherwise it is every page but the last at pageSize. For
        // example, pageSize 10, pageNumber 1, totalPageCount 0 and 7 items takes the first branch:
        // 7 + 10 × 0 = 7.
        return (pageNumber >= totalPageCount) ? itemCount + pageSize * (pageNumber - 1) : 
               totalPageCount == 0 ? itemCount + pageSize * (pageNumber - 1) : pageSize * (totalPageCount - 1);
    }
    
    /**
     * Reports a failure to the listener in the ContentRequest, with that request's endpoint, id
     * and extra. The message only reaches the log, never the listener.
     */
    private void notifyError(final String message, final int statusCode, final Object extra) {
        final ContentRequest request = (ContentRequest) extra;
        if (null != request && null != request.listener) {
            request.listener.onError(request.endpoint, request.id, request.extra, statusCode);
        } else {
            DebugLog.log(logTag, "No listener for " + request.endpoint +
                " (" + request.id + "), Error: " + message);
        }
    }
    
    @Override
    protected final void onError(final String message, final Object extra) {
        notifyError(message, 0, extra);
    }

    /**
     * Builds a JSON body for each endpoint and resolves the endpoint path to a site URI. The
     * request itself goes to sendRequest as extra so that the reply can be matched back to it.
     */
    public void send(final ContentRequest req) {
        try {            
            JSONObject data = null;
            switch (req.endpoint) {
            case VIDEO_DETAIL:
            case AUDIO_DETAIL:
                data = new JSONObject();
                data.put("id", req.id);
                break;
            case IMAGE_DETAIL:
                data = new JSONObject();
                data.put("id", req.id);
                break;
            case GALLERY_IMAGES:
                data = new JSONObject();
                data.put("id", req.id);
                data.put("pageSize", req.pageSize);
                // Gallery image requests always send allowAdult false and allowGIF true; callers
                // cannot change them.
                data.put("allowAdult", false);
                data.put("allowGIF", true);
                break;
            case VIDEO_RELATED:
            case GALLERY_RELATED:
                data = new JSONObject();
                data.put("id", req.id);
                // Related lists send the page size as minRecordCount, together with version, site
                // name and application name read from app resources.
                data.put("minRecordCount", req.pageSize);
                final Resources res = BaseApplication.getAppResources();
                data.put("version",
                        res.getString(R.string.page_builder_version));                            
                data.put("siteName",
                        res.getString(R.string.page_builder_site_name));                            
                data.put("applicationName",
                        res.getString(R.string.api_app_name));      
                break;
            }
            final Uri uri = ContentManager.buildSiteUriWithOptions(
                    req.endpoint.path, null, true).build();
            final String url = uri.toString();
            sendRequest(url, data, req);
        } catch (JSONException e) {
            notifyError("Error: " + e.getMessage(), 0, null);
        }
    }

    
}
