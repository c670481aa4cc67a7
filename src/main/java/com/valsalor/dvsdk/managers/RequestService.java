/*
 * Queues ad measurement requests, holds them in memory or in an SQLite "requests" table, and
 * passes them to RequestManagerCallback.sendRequest, reacting to four intent actions that
 * IntentService handles one at a time on its worker thread. New requests go into the callback's
 * in-memory map, which is flushed into the table once it passes ten entries or the table already
 * holds rows. Each send pass sends stored NotSent rows that have an impression id and marks them
 * Sending, then sends eligible in-memory requests. Success removes the request and runs another
 * pass; failure resets it to NotSent.
 */
package com.valsalor.dvsdk.managers;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.valsalor.dvsdk.requests.RequestData;
import com.valsalor.dvsdk.requests.RequestType;

import java.util.LinkedHashMap;

/**
 * Service that is owner of sending and queuing up requests
 */

public class RequestService extends IntentService{
    /**
     * Static, so it is shared by every instance of the service and outlives single intents; the
     * database and the pending map are fetched from it on every use.
     */
    private static RequestManagerCallback mRequestManagerCallback;

    public static final String ADD_REQUESTS_TO_QUEUE = "add_requests_to_que";
    public static final String REQUEST_SENT_SUCCESSFULLY = "request_sent_successfully";
    public static final String EXTRA_REQUEST_ID = "extra_request_id";

    public static final String EXTRA_REQUEST_DATA = "get_saved_requests_count";
    public static final String REQUEST_SENT_FAILED = "request_sent_failed";
    public static final String REFRESH_PENDING_REQUESTS = "refresh_pending_requests";

    private static final int MAX_PENDING_REQUESTS = 10;
    /**
     * Selects rows that already have an impression id and are still NotSent. Status is stored as
     * the enum ordinal, so reordering RequestData.RequestStatus would change the meaning of rows
     * already in the table.
     */
    private static final String QUERY_REQUESTS_READY_NOT_SENT = "impressionId IS NOT NULL " +
            "AND requestStatusColumn = " + RequestData.RequestStatus.NotSent.ordinal();

    private static String TAG = RequestService.class.getSimpleName();

    /**
     * Maps a view id to the impression id returned by that view's successful visit request, so
     * later requests of the same view can be completed in sendPendingRequests. Static, so entries
     * last as long as the process.
     */
    private static LinkedHashMap<Integer, String> visitOfView = new LinkedHashMap<>();
    /**
     * Cached row count of the requests table, where -1 means it has not been counted yet. Inserts
     * add to it and deletes subtract the number of rows they removed.
     */
    private static int mPendingSavedRequestsCount = -1;

    /**
     * Every intent path reads the database and the pending map through this callback, so it must
     * be set before the first intent is handled.
     */
    public static void setManagerCallback(RequestManagerCallback callback)
    {
        mRequestManagerCallback = callback;
    }

    public RequestService(String name) {
        super(name);
    }

    /**
     * Android creates a service declared in the manifest through its public no-argument
     * constructor; this one names the worker thread after the class.
     */
    public RequestService() {
        super(TAG);
    }

    /**
     * Copies every in-memory pending request into the table inside one transaction. The map is
     * cleared only after setTransactionSuccessful, so if an SQLException reaches the catch, false
     * is returned with the requests still in memory, and endTransaction in the finally block rolls
     * the inserts back. Boolean fields are read back later by comparing the stored column with 1.
     */
    private boolean savePendingRequests(){
        SQLiteDatabase sqLiteDatabase = mRequestManagerCallback.getDatabase();
        LinkedHashMap<Integer, RequestData> pendingRequestsMap = mRequestManagerCallback.getPendingRequests();
        try{
            sqLiteDatabase.beginTransaction();
            for (RequestData requestData : pendingRequestsMap.values()) {
                ContentValues values = new ContentValues();
                values.put("apiKey", requestData.getApiKey());
                values.put("requestUrl", requestData.getRequestUrl());
                values.put("webViewUrl", requestData.getWebViewUrl());
                values.put("mainWindowName", requestData.getMainWindowName());
                values.put("viewsFoundCount", requestData.getViewsFoundCount());
                values.put("javaScriptEnabled", requestData.isJavaScriptEnabled());
                values.put("requestId", requestData.getRequestId());
                values.put("adWidth", requestData.getAdWidth());
                values.put("adHeight", requestData.getAdHeight());
                values.put("measuredMilliseconds", requestData.getMeasuredMilliseconds());
                values.put("initTimeMilliseconds", requestData.getInitTimeMilliseconds());
                // The type is stored as its ordinal and rebuilt with RequestType.fromInt when the
                // row is read back.
                values.put("type", requestData.getRequestType().ordinal());
                values.put("errorMessage", requestData.getErrorMessage());
                // Display requests fill the thirteen bucket columns, video requests (seven buckets)
                // the first seven. A null array leaves them out of the row.
                if (requestData.getBuckets() != null) {
                    values.put("buckets0", requestData.getBuckets()[0]);
                    values.put("buckets1", requestData.getBuckets()[1]);
                    values.put("buckets2", requestData.getBuckets()[2]);
                    values.put("buckets3", requestData.getBuckets()[3]);
                    values.put("buckets4", requestData.getBuckets()[4]);
                    values.put("buckets5", requestData.getBuckets()[5]);
                    values.put("buckets6", requestData.getBuckets()[6]);
                    if (requestData.getBuckets().length > 7) {
                        values.put("buckets7", requestData.getBuckets()[7]);
                        values.put("buckets8", requestData.getBuckets()[8]);
                        values.put("buckets9", requestData.getBuckets()[9]);
                        values.put("buckets10", requestData.getBuckets()[10]);
                        values.put("buckets11", requestData.getBuckets()[11]);
                        values.put("buckets12", requestData.getBuckets()[12]);
                    }
                }
                values.put("impressionId", requestData.getImpressionId());
                values.put("requestStatusColumn", requestData.getRequestStatus().ordinal());
                values.put("viewId", requestData.getViewId());
                values.put("longitude", requestData.getLongitude());
                values.put("latitude", requestData.getLatitude());
                values.put("orientation", requestData.getOrientation());
                values.put("audioBucket", requestData.getAudioBucket());
                // The quarter number goes into the videoRequestType column and comes back through
                // BucketsManager.BucketsType.fromInteger.
                values.put("videoRequestType", requestData.getQuarterNumber());
                values.put("isNative", requestData.isNative());
                values.put("additionalParams", requestData.getAdditionalParams());

                // Later updates and deletes find rows by requestId or viewId, not by the table's
                // own _Id.
                sqLiteDatabase.insert("requests", null, values);
                mPendingSavedRequestsCount++;
            }

            sqLiteDatabase.setTransactionSuccessful();
            pendingRequestsMap.clear();
        }catch (SQLException e){
            return false;
        }finally {
            sqLiteDatabase.endTransaction();
        }
        return true;
    }

    /**
     * Counts the table's rows once, fetching only the _Id column, and caches the result; rows of
     * every status are counted. While the cache is zero or more, the value is returned without a
     * query.
     */
    private int getPendingSavedRequestsCount(){
        if(mPendingSavedRequestsCount < 0)
        {
            SQLiteDatabase sqLiteDatabase = mRequestManagerCallback.getDatabase();
            Cursor cursor = null;

            try {
                cursor = sqLiteDatabase.query(
                        "requests",
                        new String[]{"_Id"},
                        null,
                        null,
                        null,
                        null,
                        null
                );

                mPendingSavedRequestsCount = cursor.getCount();
            } finally {
                cursor.close();
            }
        }

        return mPendingSavedRequestsCount;
    }

    /**
     * Method that is responsible for sending the saved requests
     * @return is send successfully or not
     */
    private boolean sendPendingRequests(){
        // Without a bootstrap or a network connection nothing is sent or changed and false is
        // returned, so the queue waits for a later intent to start another pass.
        if(mRequestManagerCallback.isBootstrapExists() && DVConnectivityManager.isConnected()){
            SQLiteDatabase sqLiteDatabase = mRequestManagerCallback.getDatabase();

            // Grouping by requestId returns one row per request id, so a request stored more than
            // once is sent once per pass.
            Cursor cursor = sqLiteDatabase.query(
                    "requests",
                    null,
                    QUERY_REQUESTS_READY_NOT_SENT,
                    null,
                    "requestId",
                    null,
                    null,
                    null
            );

            // Each row becomes a new RequestData; the bucket array is always rebuilt with thirteen
            // entries, even for rows saved from a seven-bucket video request.
            while(cursor.moveToNext()){
                RequestData requestData = new RequestData();
                requestData.setApiKey(cursor.getString(cursor.getColumnIndex("apiKey")));
                requestData.setWebViewUrl(cursor.getString(cursor.getColumnIndex("webViewUrl")));
                requestData.setMainWindowName(cursor.getString(cursor.getColumnIndex("mainWindowName")));
                requestData.setViewsFoundCount(cursor.getInt(cursor.getColumnIndex("viewsFoundCount")));
                requestData.setJavaScriptEnabled(cursor.getInt(cursor.getColumnIndex("javaScriptEnabled")) == 1);
                requestData.setAdWidth(cursor.getInt(cursor.getColumnIndex("adWidth")));
                requestData.setAdHeight(cursor.getInt(cursor.getColumnIndex("adHeight")));
                requestData.setMeasuredMilliseconds(cursor.getInt(cursor.getColumnIndex("measuredMilliseconds")));
                requestData.setInitTimeMilliseconds(cursor.getInt(cursor.getColumnIndex("initTimeMilliseconds")));
                requestData.setRequestType(RequestType.fromInt(cursor.getInt(cursor.getColumnIndex("type"))));
                requestData.setErrorMessage(cursor.getString(cursor.getColumnIndex("errorMessage")));
                requestData.setBuckets(new long[]{cursor.getLong(cursor.getColumnIndex("buckets0")),
                        cursor.getLong(cursor.getColumnIndex("buckets1")),
                        cursor.getLong(cursor.getColumnIndex("buckets2")),
                        cursor.getLong(cursor.getColumnIndex("buckets3")),
                        cursor.getLong(cursor.getColumnIndex("buckets4")),
                        cursor.getLong(cursor.getColumnIndex("buckets5")),
                        cursor.getLong(cursor.getColumnIndex("buckets6")),
                        cursor.getLong(cursor.getColumnIndex("buckets7")),
                        cursor.getLong(cursor.getColumnIndex("buckets8")),
                        cursor.getLong(cursor.getColumnIndex("buckets9")),
                        cursor.getLong(cursor.getColumnIndex("buckets10")),
                        cursor.getLong(cursor.getColumnIndex("buckets11")),
                        cursor.getLong(cursor.getColumnIndex("buckets12"))
                });
                requestData.setImpressionId(cursor.getString(cursor.getColumnIndex("impressionId")));
                requestData.setViewId(cursor.getInt(cursor.getColumnIndex("viewId")));
                requestData.setRequestUrl(cursor.getString(cursor.getColumnIndex("requestUrl")));
                requestData.setRequestType(RequestType.fromInt(cursor.getInt(cursor.getColumnIndex("type"))));
                requestData.setRequestId(cursor.getInt(cursor.getColumnIndex("requestId")));
                requestData.setLongitude(cursor.getDouble(cursor.getColumnIndex("longitude")));
                requestData.setLatitude(cursor.getDouble(cursor.getColumnIndex("latitude")));
                requestData.setOrientation(cursor.getInt(cursor.getColumnIndex("orientation")));
                requestData.setAudioBucket(cursor.getInt(cursor.getColumnIndex("audioBucket")));
                requestData.setQuarterNumber(BucketsManager.BucketsType.fromInteger(cursor.getInt(cursor.getColumnIndex("videoRequestType"))));
                requestData.setNative(cursor.getInt(cursor.getColumnIndex("isNative")) == 1);
                requestData.setAdditionalParams(cursor.getString(cursor.getColumnIndex("additionalParams")));

                mRequestManagerCallback.sendRequest(requestData);

            }
            //Build update database values to order that all row that were retrieved from db will be signed with status
            ContentValues values = new ContentValues();
            // The update runs after every row has been sent and uses the same filter, so the rows
            // just sent become Sending and are skipped by later passes until a failure resets
            // them.
            values.put("requestStatusColumn", RequestData.RequestStatus.Sending.ordinal());
            //Update database to update status of retrieved rows as sending
            sqLiteDatabase.update("requests", values, QUERY_REQUESTS_READY_NOT_SENT, null);
            //Close the DB resources of getting the not sent requests
            cursor.close();

            // In-memory requests go out after the stored ones. A NotSent request is sent if it has
            // an impression id or is itself a visit request; one with no impression id takes the
            // id from visitOfView once its view's visit has succeeded. Sent requests stay in the
            // map, marked Sending, until a success removes them.
            for (final RequestData requestData : mRequestManagerCallback.getPendingRequests().values()) {

                if((requestData.getImpressionId() != null || requestData.getRequestType() == RequestType.VisitRequest)
                        && requestData.getRequestStatus() == RequestData.RequestStatus.NotSent){
                    mRequestManagerCallback.sendRequest(requestData);
                    requestData.setRequestStatus(RequestData.RequestStatus.Sending);
                }else if(requestData.getImpressionId() == null &&
                        visitOfView.containsKey(requestData.getViewId())){
                    requestData.setImpressionId(visitOfView.get(requestData.getViewId()));
                    mRequestManagerCallback.sendRequest(requestData);
                    requestData.setRequestStatus(RequestData.RequestStatus.Sending);
                }
            }

        }else{
            return false;
        }
        return true;
    }

    /**
     * Records the impression id a view's visit returned. In-memory requests of the view get it
     * only when viewId is positive and the id is non-empty, while the table update and the
     * visitOfView entry are written for any input. Example: view 5 with id "abc" sets "abc" on
     * every pending and stored request of view 5, so the next pass sees them as ready.
     */
    private void updateVisit(int viewId, String impressionId){
        SQLiteDatabase sqLiteDatabase = mRequestManagerCallback.getDatabase();
        LinkedHashMap<Integer, RequestData> pendingRequestsMap = mRequestManagerCallback.getPendingRequests();
        if(viewId > 0 && impressionId != null && !impressionId.isEmpty()){
            for (RequestData requestData : pendingRequestsMap.values()) {
                if(requestData.getViewId() == viewId){
                    requestData.setImpressionId(impressionId);
                }
            }
        }

        ContentValues values = new ContentValues();
        values.put("impressionId", impressionId);

        sqLiteDatabase.update("requests",
                values,
                "viewId =? ",
                new String[]{String.valueOf(viewId)});
        visitOfView.put(viewId, impressionId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent is ignored.
        if(intent != null){
            SQLiteDatabase sqLiteDatabase = mRequestManagerCallback.getDatabase();
            LinkedHashMap<Integer, RequestData> pendingRequestsMap = mRequestManagerCallback.getPendingRequests();

            switch (intent.getAction()){
                case ADD_REQUESTS_TO_QUEUE:
                    // Requests are keyed by requestId, so a second request with the same id
                    // replaces the first in the map.
                    RequestData requestData = (RequestData) intent.getSerializableExtra(EXTRA_REQUEST_DATA);
                    if(requestData != null){
                        //Add the new request to a map under sequence number
                        pendingRequestsMap.put(requestData.getRequestId(), requestData);
                        //Case that the number of saved requests on cache exceeds the MAX_PENDING_REQUESTS limit or there are pending requests that need to be
                        //saved to DB before making send flow request
                        if(pendingRequestsMap.size() > MAX_PENDING_REQUESTS || getPendingSavedRequestsCount() > 0){
                            savePendingRequests();
                        }
                        // A send pass follows every added request, whether or not the flush ran.
                        sendPendingRequests();
                    }
                    break;
                case REQUEST_SENT_SUCCESSFULLY:
                    RequestData sentRequestData = (RequestData) intent.getSerializableExtra(EXTRA_REQUEST_DATA);
                    if(sentRequestData != null){
                        // A visit that returned an impression id releases the waiting requests of
                        // its view before the next send pass.
                        if(sentRequestData.getRequestType() == RequestType.VisitRequest &&
                                sentRequestData.getImpressionId() != null){
                            updateVisit(sentRequestData.getViewId(), sentRequestData.getImpressionId());
                        }
                        if(pendingRequestsMap.containsKey(sentRequestData.getRequestId())){
                            pendingRequestsMap.remove(sentRequestData.getRequestId());
                        }
                        // delete returns the number of rows removed, which comes off the cached
                        // count; a request held only in memory deletes nothing and leaves the
                        // count unchanged.
                        mPendingSavedRequestsCount -= sqLiteDatabase.delete("requests",
                                "requestId =? ",
                                new String[]{String.valueOf(sentRequestData.getRequestId())});
                        sendPendingRequests();
                    }
                    break;

                case REQUEST_SENT_FAILED:
                    // 0 is the default when the extra is missing, so an id of 0 is ignored.
                    int requestId = intent.getIntExtra(EXTRA_REQUEST_ID, 0);
                    if(requestId != 0){
                        // Setting NotSent, in memory or in the table, makes a later send pass
                        // retry the request; this action does not start a pass itself.
                        if(pendingRequestsMap.containsKey(requestId)){
                            pendingRequestsMap.get(requestId).setRequestStatus(RequestData.RequestStatus.NotSent);
                        }else {
                            ContentValues values = new ContentValues();
                            values.put("requestStatusColumn", RequestData.RequestStatus.NotSent.ordinal());
                            sqLiteDatabase.update("requests",
                                    values,
                                    "requestId =? ",
                                    new String[]{String.valueOf(requestId)});
                        }
                    }
                    break;
                case REFRESH_PENDING_REQUESTS:
                    // Starts a send pass without changing any queued request first.
                    sendPendingRequests();
                    break;
            }
        }
    }
}
