/*
 * Builds the Volley GET request that fetches bootstrap data for an API key and reports the result
 * through a BootstrapRequestCallback. getRequest asks RequestUrlBuilder for the URL, parses the
 * response body as JSON into BootstrapData on Volley's worker thread, and hands the result to the
 * callback on delivery. Failures of either kind reach the same callback with the error message.
 * Unlike the other requests in this package, it produces no stored RequestData.
 */
package com.valsalor.dvsdk.requests;

import android.content.Context;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.valsalor.dvsdk.entities.BootstrapData;
import com.valsalor.dvsdk.entities.LogLevel;
import com.valsalor.dvsdk.managers.BootstrapRequestCallback;
import com.valsalor.dvsdk.utils.LogsDispatcher;
import com.valsalor.dvsdk.utils.RequestUrlBuilder;

import org.json.JSONException;
import org.json.JSONObject;

public class BootstrapRequest extends BaseRequest {

    /**
     * May be null; the success and failure paths both check it before calling, so with no callback
     * the result is dropped.
     */
    private final BootstrapRequestCallback bootstrapRequestCallback;
    private final String apiKey;

    public BootstrapRequest(Context context,
                            Integer requestId,
                            String apiKey,
                            LogsDispatcher logsDispatcher,
                            BootstrapRequestCallback bootstrapRequestCallback,
                            RequestUrlBuilder requestUrlBuilder) {

        super(context);
        this.requestUrlBuilder = requestUrlBuilder;
        this.logsDispatcher = logsDispatcher;
        this.bootstrapRequestCallback = bootstrapRequestCallback;
        this.apiKey = apiKey;
        this.requestId = requestId;
    }

    @Override
    public RequestType getRequestType() {
        return RequestType.BootstrapRequest;
    }

    @Override
    public RequestData prepareRequestData() {
        // Returns null because this request is sent directly through getRequest rather than kept
        // as RequestData for later sending.
        return null;
    }

    public Request getRequest() {
        String url = requestUrlBuilder.buildBootstrapUrl(apiKey);

        Request<BootstrapData> request = new Request<BootstrapData>(Request.Method.GET, url,
                new Response.ErrorListener(){
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Runs for network errors and also for the Response.error returned below
                        // when the body is not valid JSON; error.getMessage() may be null.
                        logsDispatcher.dispatchMessage("BOOTSTRAP FAILED", LogLevel.ERROR);
                        if (bootstrapRequestCallback != null) {
                            bootstrapRequestCallback.bootstrapRequestFailed(error.getMessage());
                        }
                    }
                }){
            @Override
            protected Response<BootstrapData> parseNetworkResponse(NetworkResponse response) {

                String parsed;
                try {
                    parsed = new String(response.data);

                    // Invalid JSON throws JSONException, which becomes a Response.error, so Volley
                    // calls the error listener instead of deliverResponse. On success the parsed
                    // object goes through setBootstrapData, and the success response then carries
                    // the inherited bootstrapData field.
                    setBootstrapData(new BootstrapData(new JSONObject(parsed)));

                } catch (JSONException e) {
                    e.printStackTrace();
                    return Response.error(new VolleyError(e.getMessage()));
                }
                return Response.success(bootstrapData, HttpHeaderParser.parseCacheHeaders(response));
            }

            @Override
            protected void deliverResponse(BootstrapData data) {
                if (bootstrapRequestCallback != null) {
                    // Success is logged only when a callback is present, unlike failure, which is
                    // always logged.
                    logsDispatcher.dispatchMessage("BOOTSTRAP SUCCEEDED", LogLevel.INFO);
                    bootstrapRequestCallback.bootstrapRequestFinished(data);
                }
            }
        };

        return request;
    }
}
