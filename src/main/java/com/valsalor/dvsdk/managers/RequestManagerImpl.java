/*
 * Sends tracking calls over HTTP with Volley and reports each outcome to RequestService by intent.
 * New requests are not sent here: addRequest passes their RequestData to the service. sendRequest
 * turns a RequestData into a GET by choosing a builder for its type, and each builder's listeners
 * report back through requestSucceeded or requestFailed, which start the service again. The
 * constructor makes this object the service's callback and listens on local broadcasts for
 * connectivity and bootstrap events. It also opens a writable database that getDatabase shares.
 */
package com.valsalor.dvsdk.managers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteDatabase;
import android.support.v4.content.LocalBroadcastManager;

import com.android.volley.VolleyError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.Volley;
import com.valsalor.dvsdk.entities.LogLevel;
import com.valsalor.dvsdk.entities.Visit;
import com.valsalor.dvsdk.requests.BaseRequest;
import com.valsalor.dvsdk.requests.BootstrapRequest;
import com.valsalor.dvsdk.requests.ErrorRequest;
import com.valsalor.dvsdk.requests.RequestData;
import com.valsalor.dvsdk.utils.LogsDispatcher;
import com.valsalor.dvsdk.utils.RequestUrlBuilder;

import java.io.UnsupportedEncodingException;
import java.util.LinkedHashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Plays both roles of the exchange with RequestService: as RequestManager it accepts and sends
 * requests, and as RequestManagerCallback it is the object the constructor hands to the service,
 * giving access to the pending map, the database and the bootstrap flag.
 */
public class RequestManagerImpl implements RequestManager, RequestManagerCallback {

    /**
     * Local broadcast action that marks bootstrap data as received; once seen, isBootstrapExists
     * returns true for the life of this object.
     */
    public static final String BOOTSTRAP_RECEIVED = "bootstrap_received";
    private final LogsDispatcher logsDispatcher;
    /**
     * One Volley queue for every outgoing call, both the bootstrap request and the ones built by
     * sendRequest.
     */
    private RequestQueue queue;
    /**
     * Map from Integer keys to RequestData that keeps insertion order; getPendingRequests hands
     * out this same instance, not a copy, so changes made by callers show here.
     */
    private LinkedHashMap<Integer, RequestData> offlineRequestsQueue;
    private final RequestUrlBuilder requestUrlBuilder;
    /**
     * Optional listener for successful visit calls; it stays null until setVisitRequestCallback
     * runs, and the visit response path checks for null before using it.
     */
    private VisitRequestCallback visitRequestCallback;
    private DBHelper mHelper;
    private Context mContext;
    /**
     * Opened once in the constructor through DBHelper, so every caller of getDatabase gets this
     * same connection.
     */
    private SQLiteDatabase mDb;
    /**
     * Starts false and becomes true only when a BOOTSTRAP_RECEIVED broadcast arrives; nothing sets
     * it back to false.
     */
    private boolean bootstrapExists = false;

    /**
     * Sets up the queue, the receiver, the database and the service link, then asks the service
     * once to refresh pending requests, whatever the connectivity state.
     */
    public RequestManagerImpl(Context context, LogsDispatcher logsDispatcher, RequestUrlBuilder requestUrlBuilder) {
        this.logsDispatcher = logsDispatcher;
        // Volley.newRequestQueue also starts the queue's worker threads, so requests added later
        // are processed without a separate start call.
        queue = Volley.newRequestQueue(context);
        offlineRequestsQueue = new LinkedHashMap<>();
        IntentFilter filter = new IntentFilter();
        filter.addAction("connectivity_status_changed");
        filter.addAction(BOOTSTRAP_RECEIVED);
        // One receiver handles both actions: a change to online asks the service to refresh
        // pending requests, and the bootstrap action sets the flag. LocalBroadcastManager delivers
        // these on the main thread.
        BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if ("connectivity_status_changed".equals(action)){
                    // A missing extra reads as false, so an intent without connectivity_status
                    // counts as offline and starts nothing.
                    final boolean connectivityStatus = intent.getBooleanExtra("connectivity_status", false);

                    // Only a change to online acts; an offline broadcast is ignored, so pending
                    // work waits for the next online broadcast or the next construction.
                    if (connectivityStatus){
                        // get pending requests
                        Intent requestIntent = new Intent(context,RequestService.class);
                        requestIntent.setAction("refresh_pending_requests");
                        context.startService(requestIntent);
                    }
                }else if (BOOTSTRAP_RECEIVED.equals(action)){
                    bootstrapExists = true;
                }
            }
        };
        // Registered with the local broadcast manager only, so system-wide broadcasts that use
        // these action names never reach this receiver.
        LocalBroadcastManager.getInstance(context).registerReceiver(mMessageReceiver, filter);
        mContext = context;
        mHelper = new DBHelper(context);
        // getWritableDatabase may create or upgrade the database the first time it runs, and that
        // work happens on the constructing thread.
        mDb = mHelper.getWritableDatabase();
        // set interface for callback
        RequestService.setManagerCallback(this);

        this.requestUrlBuilder = requestUrlBuilder;
        // The callback is registered before this refresh is requested, so the service already
        // holds this manager by the time it can act on the intent.
        Intent requestIntent = new Intent(context,RequestService.class);
        requestIntent.setAction("refresh_pending_requests");
        context.startService(requestIntent);
    }

    @Override
    public void setVisitRequestCallback(VisitRequestCallback callback) {
        visitRequestCallback = callback;
    }

    @Override
    public void setVisit(Integer hashCode, String impressionId) {
        // Only logs the pair at debug level; no field and no request is changed.
        logsDispatcher.dispatchMessage("VISIT RECEIVED " + hashCode + " " + impressionId, LogLevel.DEBUG);
    }

    @Override
    public boolean addRequest(BaseRequest request) {
        // prepareRequestData yields the value that travels in the intent, so RequestData has to be
        // a type Intent.putExtra accepts, Serializable or Parcelable.
        RequestData data = request.prepareRequestData();

        Intent requestIntent = new Intent(mContext,RequestService.class);
        requestIntent.setAction("add_requests_to_que");
        // Despite its name, this key carries the RequestData itself; requestSucceeded puts the
        // same kind of payload under the same key.
        requestIntent.putExtra("get_saved_requests_count", data);
        mContext.startService(requestIntent);
        logsDispatcher.dispatchMessage("ADDING REQUEST TYPE " + data.getRequestType(), LogLevel.DEBUG);
        // Returns true in every case, since the request is only handed to the service here and is
        // neither sent nor checked.
        return true;
    }

    @Override
    public void sendBootstrapRequest(BootstrapRequest request) {
        // Goes straight onto the Volley queue, so no intent reaches the service from here, and the
        // outcome is handled by whatever listeners BootstrapRequest set up.
        queue.add(request.getRequest());
    }

    @Override
    public void sendRequest(final RequestData data) {
        // Each case builds a GET with its own builder and adds it to the shared queue; that
        // builder's listeners later call requestSucceeded or requestFailed.
        logsDispatcher.dispatchMessage("SENDING REQUEST " + data.getRequestType(), LogLevel.INFO);
        Request request;
        switch (data.getRequestType()) {
            case VisitRequest:
                request = getVisitRequest(data);
                queue.add(request);
                break;

            case MeasureRequest:
                request = getMeasuredRequest(data);
                queue.add(request);
                break;

            case ViewedRequest:

                request = getViewedRequest(data);
                queue.add(request);
                break;

            case MuteRequest:
                request = getMuteRequest(data);
                queue.add(request);
                break;

            case PauseRequest:
                request = getPauseRequest(data);
                queue.add(request);
                break;

            case BucketsRequest:
                request = getBucketsRequest(data);
                queue.add(request);
                break;

            case ErrorRequest:
                request = getErrorRequest(data);
                queue.add(request);
                break;

            case SyncOperation:
                request = getSyncRequest(data);
                queue.add(request);
                break;

            case BucketsVideoRequest:
                request = getBucketsVideoRequest(data);
                queue.add(request);
                break;
            // A type with no case is logged above and then dropped: nothing is queued and neither
            // requestSucceeded nor requestFailed runs, so the service hears nothing about it.
            default:
                break;
        }
    }

    @Override
    public void requestSucceeded(RequestData data, String result) {
        // The result argument is not forwarded; the service receives the whole RequestData, which
        // on the visit path already holds the new impression id.
        logsDispatcher.dispatchMessage("REQUEST " + data.getRequestType() + " SENT SUCCESSFULLY ", LogLevel.INFO);
        Intent requestIntent = new Intent(mContext,RequestService.class);
        requestIntent.setAction("request_sent_successfully");
        requestIntent.putExtra("get_saved_requests_count", data);
        // Uses the same extra key as addRequest, so the service reads a RequestData under one key
        // for both adding and success.
        mContext.startService(requestIntent);
    }

    @Override
    public void requestFailed(Integer requestId, VolleyError error) {
        // Only the request id reaches the service; the VolleyError is not passed on, so any status
        // or body shows up only in the builders' debug logs.
        Intent requestIntent = new Intent(mContext,RequestService.class);
        requestIntent.setAction("request_sent_failed");
        requestIntent.putExtra("extra_request_id", requestId);
        mContext.startService(requestIntent);

    }



    @Override
    public LinkedHashMap<Integer, RequestData> getPendingRequests() {
        return offlineRequestsQueue;
    }

    @Override
    public SQLiteDatabase getDatabase() {
        return mDb;
    }

    @Override
    public boolean isBootstrapExists() {
        return bootstrapExists;
    }

    /**
     * Builds the GET for a mute event. If getRequestUrl returns non-null, that string is sent as
     * is and none of the other fields are read; otherwise the URL builder composes it from
     * impression id, extra params, location and the four accumulation values.
     */
    public Request getMuteRequest(final RequestData data){

        String requestUrl;
        if (data.getRequestUrl() != null) {
            requestUrl = data.getRequestUrl();
        } else {
            requestUrl = requestUrlBuilder.buildMuteUrl(data.getImpressionId(),
                    data.getAdditionalParams(),
                    data.getLongitude(),
                    data.getLatitude(),
                    data.getViewablePortraitAccumulation(),
                    data.getViewableLandscapeAccumulation(),
                    data.getPortraitAccumulation(),
                    data.getLandscapeAccumulation());
        }

        // The response type is NetworkResponse: parseNetworkResponse passes the raw response
        // through with Volley's cache headers, and deliverResponse ignores the body and reports
        // success with a null result.
        Request request = new Request<NetworkResponse>(Request.Method.GET, requestUrl,
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // The failure is reported first. The response body is logged only when
                        // error.networkResponse is non-null.
                        requestFailed(data.getRequestId(), error);
                        try {
                            if (error.networkResponse != null) {
                                // Decoded as UTF-8, a charset every Java platform must support, so
                                // the catch below is not expected to run in practice.
                                String volleyError = new String(error.networkResponse.data, "UTF-8");
                                logsDispatcher.dispatchMessage("MUTE LOG:" + volleyError, LogLevel.DEBUG);
                            }
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                    }
                }){

            @Override
            protected Response<NetworkResponse> parseNetworkResponse(NetworkResponse response) {
                // Runs on a Volley worker thread for any reply Volley treats as success;
                // deliverResponse then runs on the main thread.
                return Response.success(response, HttpHeaderParser.parseCacheHeaders(response));
            }

            @Override
            protected void deliverResponse(NetworkResponse response) {
                requestSucceeded(data, null);
            }
        };

        return request;
    }

    /**
     * Built the same way as getMuteRequest, apart from the pause URL builder and the PAUSE log
     * tag.
     */
    public Request getPauseRequest(final RequestData data){

        String requestUrl;
        if (data.getRequestUrl() != null) {
            requestUrl = data.getRequestUrl();
        }else {
            requestUrl = requestUrlBuilder.buildPauseUrl(data.getImpressionId(),
                    data.getAdditionalParams(),
                    data.getLongitude(),
                    data.getLatitude(),
                    data.getViewablePortraitAccumulation(),
                    data.getViewableLandscapeAccumulation(),
                    data.getPortraitAccumulation(),
                    data.getLandscapeAccumulation());
        }

        Request request = new Request<NetworkResponse>(Request.Method.GET, requestUrl,
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // The failure is reported before the body is decoded, so the service is
                        // told even when there is no network response to log.
                        requestFailed(data.getRequestId(), error);
                        try {
                            if (error.networkResponse != null) {
                                String volleyError = new String(error.networkResponse.data, "UTF-8");
                                logsDispatcher.dispatchMessage("PAUSE LOG:" + volleyError, LogLevel.DEBUG);
                            }
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                    }
                }){

            @Override
            protected Response<NetworkResponse> parseNetworkResponse(NetworkResponse response) {
                return Response.success(response, HttpHeaderParser.parseCacheHeaders(response));
            }

            @Override
            protected void deliverResponse(NetworkResponse response) {
                requestSucceeded(data, null);
            }
        };

        return request;
    }
    /**
     * Bucket URLs take measured milliseconds and the bucket data, with no additional params; a
     * stored URL still takes precedence over building one.
     */
    public Request getBucketsRequest (final RequestData data){
        String requestUrl;
        if (data.getRequestUrl() != null) {
            requestUrl = data.getRequestUrl();
        }else {
            requestUrl = requestUrlBuilder.buildBucketsUrl(data.getImpressionId(),
                    data.getMeasuredMilliseconds(),
                    data.getBuckets(),
                    data.getLongitude(),
                    data.getLatitude(),
                    data.getViewablePortraitAccumulation(),
                    data.getViewableLandscapeAccumulation(),
                    data.getPortraitAccumulation(),
                    data.getLandscapeAccumulation());
        }

        Request request = new Request<NetworkResponse>(Request.Method.GET, requestUrl,
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        requestFailed(data.getRequestId(), error);
                        try {
                            if (error.networkResponse != null) {
                                String volleyError = new String(error.networkResponse.data, "UTF-8");
                                logsDispatcher.dispatchMessage("BUCKETS LOG:" + volleyError, LogLevel.DEBUG);
                            }
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                    }
                }){

            @Override
            protected Response<NetworkResponse> parseNetworkResponse(NetworkResponse response) {
                return Response.success(response, HttpHeaderParser.parseCacheHeaders(response));
            }

            @Override
            protected void deliverResponse(NetworkResponse response) {
                requestSucceeded(data, null);
            }
        };

        return request;
    }
    /**
     * The video variant adds the quarter number and audio bucket and does pass additional params.
     * Its error log reuses the BUCKETS tag, so the log text alone does not show which of the two
     * bucket calls failed.
     */
    public Request getBucketsVideoRequest (final RequestData data){
        String requestUrl;
        if (data.getRequestUrl() != null) {
           requestUrl = data.getRequestUrl();
        }else {
            requestUrl = requestUrlBuilder.buildVideoBucketsUrl(data.getImpressionId(),
                    data.getQuarterNumber(),
                    data.getMeasuredMilliseconds(),
                    data.getBuckets(),
                    data.getAudioBucket(),
                    data.getAdditionalParams(),
                    data.getLongitude(),
                    data.getLatitude(),
                    data.getViewablePortraitAccumulation(),
                    data.getViewableLandscapeAccumulation(),
                    data.getPortraitAccumulation(),
                    data.getLandscapeAccumulation());
        }

        Request request = new Request<NetworkResponse>(Request.Method.GET, requestUrl,
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        requestFailed(data.getRequestId(), error);
                        try {
                            if (error.networkResponse != null) {
                                String volleyError = new String(error.networkResponse.data, "UTF-8");
                                logsDispatcher.dispatchMessage("BUCKETS LOG:" + volleyError, LogLevel.DEBUG);
                            }
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                    }
                }){

            @Override
            protected Response<NetworkResponse> parseNetworkResponse(NetworkResponse response) {
                return Response.success(response, HttpHeaderParser.parseCacheHeaders(response));
            }

            @Override
            protected void deliverResponse(NetworkResponse response) {
                requestSucceeded(data, null);
            }
        };

        return request;
    }
    /**
     * Error reports carry only impression id, measured time, message and location; no accumulation
     * values are sent.
     */
    public Request getErrorRequest(final RequestData data){
        String requestUrl;
        if (data.getRequestUrl() != null) {
            requestUrl = data.getRequestUrl();
        }else {
            requestUrl = requestUrlBuilder.buildErrorUrl(data.getImpressionId(),
                    data.getMeasuredMilliseconds(),
                    data.getErrorMessage(),
                    data.getLongitude(),
                    data.getLatitude());
        }

        // Typed as ErrorRequest, but parseNetworkResponse returns success with a null result, so
        // deliverResponse always receives null and only reports success.
        Request request = new Request<ErrorRequest>(Request.Method.GET, requestUrl,
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Logs at error level before reporting; mute, pause and the bucket calls
                        // log nothing at that level and only log the body at debug level.
                        logsDispatcher.dispatchMessage("ERROR FAILED", LogLevel.ERROR);
                        requestFailed(data.getRequestId(), error);
                        try {
                            if (error.networkResponse != null) {
                                String volleyError = new String(error.networkResponse.data, "UTF-8");
                                logsDispatcher.dispatchMessage("ERROR LOG:" + volleyError, LogLevel.DEBUG);
                            }
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                    }
                }){

            @Override
            protected Response parseNetworkResponse(NetworkResponse response) {
                return Response.success(null, HttpHeaderParser.parseCacheHeaders(response));
            }

            @Override
            protected void deliverResponse(ErrorRequest response) {
                requestSucceeded(data,null);
            }
        };

        return request;
    }

    /**
     * Uses the raw Request type, so the response passes through untyped; this is the only URL that
     * includes ad width and height.
     */
    public Request getMeasuredRequest(final RequestData data){
        String requestUrl;
        if (data.getRequestUrl() != null) {
            requestUrl = data.getRequestUrl();
        }else {
            requestUrl = requestUrlBuilder.buildMeasuredUrl(data.getImpressionId(),
                                                        data.getAdWidth(),
                                                        data.getAdHeight(),
                                                        data.getAdditionalParams(),
                                                        data.getMeasuredMilliseconds(),
                                                        data.getLongitude(),
                                                        data.getLatitude(),
                                                        data.getViewablePortraitAccumulation(),
                                                        data.getViewableLandscapeAccumulation(),
                                                        data.getPortraitAccumulation(),
                                                        data.getLandscapeAccumulation());
        }

        Request request = new Request(Request.Method.GET, requestUrl,
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        logsDispatcher.dispatchMessage("MEASURED FAILED", LogLevel.ERROR);
                        requestFailed(data.getRequestId(), error);
                        try {
                            if (error.networkResponse != null) {
                                String volleyError = new String(error.networkResponse.data, "UTF-8");
                                logsDispatcher.dispatchMessage("MEASURED LOG:" + volleyError, LogLevel.DEBUG);
                            }
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                    }
                }){

            @Override
            protected Response parseNetworkResponse(NetworkResponse response) {
                return Response.success(response, HttpHeaderParser.parseCacheHeaders(response));
            }

            @Override
            protected void deliverResponse(Object response) {

                requestSucceeded(data,null);
            }
        };

        return request;

    }

    public Request getSyncRequest(final RequestData data){
        // Logged as soon as the request is built, before it is queued or sent.
        logsDispatcher.dispatchMessage("STARTING SYNC REQUEST", LogLevel.INFO);
        String requestUrl;
        if (data.getRequestUrl() != null) {
            requestUrl = data.getRequestUrl();
        }else {
            requestUrl = requestUrlBuilder.buildSyncUrl(data.getImpressionId(),
                    data.getJsImpressionId(),
                    data.getLongitude(),
                    data.getLatitude());
        }
        Request request = new Request(Request.Method.GET, requestUrl,
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        logsDispatcher.dispatchMessage("SYNC FAILED", LogLevel.ERROR);
                        requestFailed(data.getRequestId(), error);
                        try {
                            if (error.networkResponse != null) {
                                String volleyError = new String(error.networkResponse.data, "UTF-8");
                                logsDispatcher.dispatchMessage("SYNC LOG:" + volleyError, LogLevel.DEBUG);
                            }
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                    }
                }){

            @Override
            protected Response parseNetworkResponse(NetworkResponse response) {
                // Logged while parsing on the worker thread, before delivery, so this line appears
                // even though requestSucceeded only runs later on the main thread.
                logsDispatcher.dispatchMessage("SYNC REQUEST SUCCEEDED", LogLevel.INFO);
                return Response.success(response, HttpHeaderParser.parseCacheHeaders(response));
            }

            @Override
            protected void deliverResponse(Object response) {
                requestSucceeded(data,null);
            }
        };

        return request;
    }

    /**
     * The viewed URL carries both the init and the measured times plus the isNative flag, along
     * with location and accumulations.
     */
    public Request getViewedRequest(final RequestData data){
        String requestUrl;
        if (data.getRequestUrl() != null) {
            requestUrl = data.getRequestUrl();
        }else {
            requestUrl = requestUrlBuilder.buildViewedUrl(data.getImpressionId(),
                    data.getInitTimeMilliseconds(),
                    data.getMeasuredMilliseconds(),
                    data.getLongitude(),
                    data.getLatitude(),
                    data.getViewablePortraitAccumulation(),
                    data.getViewableLandscapeAccumulation(),
                    data.getPortraitAccumulation(),
                    data.getLandscapeAccumulation(),
                    data.isNative());
        }

        final Request request = new Request(Request.Method.GET, requestUrl,
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        logsDispatcher.dispatchMessage("VIEWED FAILED", LogLevel.ERROR);
                        requestFailed(data.getRequestId(),error);
                        try {
                            if (error.networkResponse != null) {
                                String volleyError = new String(error.networkResponse.data, "UTF-8");
                                logsDispatcher.dispatchMessage("VIEWED LOG:" + volleyError, LogLevel.DEBUG);
                            }
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                    }
                }){

            @Override
            protected Response parseNetworkResponse(NetworkResponse response) {
                return Response.success(response, HttpHeaderParser.parseCacheHeaders(response));
            }

            @Override
            protected void deliverResponse(Object response) {
                requestSucceeded(data, null);
            }
        };

        return request;
    }

    /**
     * This is the only builder that reads the reply: the body must yield a Visit, whose impression
     * id is written back into the RequestData before success is reported. Its URL uses the API key
     * and page details rather than an impression id.
     */
    public Request getVisitRequest(final RequestData data){
        String requestUrl;
        if (data.getRequestUrl() != null) {
            requestUrl = data.getRequestUrl();
        }else {
            requestUrl = requestUrlBuilder.buildVisitUrl(data.getApiKey(),
                    data.getWebViewUrl(),
                    data.getMainWindowName(),
                    data.getViewsFoundCount(),
                    data.isJavaScriptEnabled(),
                    data.getLongitude(),
                    data.getLatitude());
        }


        final Request request = new Request<Visit>(Request.Method.GET, requestUrl,
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        logsDispatcher.dispatchMessage("VISIT FAILED", LogLevel.ERROR);
                        requestFailed(data.getRequestId(), error);
                        try {
                            if (error.networkResponse != null) {
                                String volleyError = new String(error.networkResponse.data, "UTF-8");
                                logsDispatcher.dispatchMessage("VISIT LOG:" + volleyError, LogLevel.DEBUG);
                            }
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                    }
                }){

            @Override
            protected Response<Visit> parseNetworkResponse(NetworkResponse response) {
                Visit visit = null;
                // Decoded with the platform default charset, not UTF-8 as in the error logs, so
                // non-ASCII text in the reply may decode differently where the two differ.
                String data = new String(response.data);
                try {
                    visit = new Visit(new JSONObject(data));
                } catch (JSONException jsonException) {
                    jsonException.printStackTrace();
                    // Turning the JSONException into a Volley error sends this reply down the
                    // error path, so the error listener reports the request as failed, using its
                    // id.
                    VolleyError error =  new VolleyError(jsonException.getMessage());
                    return Response.error(error);
                }

                return Response.success(visit, HttpHeaderParser.parseCacheHeaders(response));
            }

            @Override
            protected void deliverResponse(Visit response) {
                // A Visit body that is not valid JSON is reported as an error and does not reach
                // here. If the visit is null anyway, nothing below runs: no requestSucceeded, no
                // impression id update and no callback.
                if (response != null) {
                    // The impression id is stored on data first so that the RequestData passed to
                    // the service in requestSucceeded already carries it; swapping these two lines
                    // would send the old value.
                    data.setImpressionId(response.getImpressionId());
                    requestSucceeded(data, response.getImpressionId());
                    logsDispatcher.dispatchMessage("VISIT SUCCEEDED " + data.getViewId(), LogLevel.INFO);
                    logsDispatcher.dispatchMessage("(ID: " + response.getImpressionId() + ")", LogLevel.DEBUG);
                    // The listener is optional; without one, the visit is still reported to the
                    // service and logged.
                    if (visitRequestCallback != null) {
                        visitRequestCallback.visitRequestFinished(response);
                    }
                }
            }
        };

        return request;
    }
}
