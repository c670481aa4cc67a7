/*
 * Base class for clients of a JSON HTTP API. Subclasses supply onSuccess and onError and may
 * override buildHeaders and onHeader. executeSync builds each request as a GET, a JSON POST or a
 * form-encoded POST, adds the buildHeaders headers, and sends it on a new DefaultHttpClient with a
 * 10 second connect and read timeout. A pooled JsonResponseHandler passes response headers to the
 * owning client, updates membership when the request carried the current auth token, and turns the
 * body into a JSONArray, JSONObject or string. sendRequest runs this on a new thread and reports
 * through the callbacks; fetch runs it on the caller's thread.
 */
package com.sellalia.common.network;

import android.content.Context;
import android.text.TextUtils;

import com.sellalia.common.BaseApplication;
import com.sellalia.common.R;
import com.sellalia.common.network.config.CountryCodeCache;
import com.sellalia.common.util.AppUtils;
import com.sellalia.common.util.DebugLog;
import com.sellalia.common.util.ObjectPool;
import com.sellalia.common.util.Preferences;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class ApiClient {

  /**
   * One pool shared by every ApiClient and thread. Handlers are reused, so owner and authToken are
   * set for each request and cleared afterwards; handlers go back into the pool under a lock on
   * pool.
   */
  private static ObjectPool<JsonResponseHandler> pool = new ObjectPool<JsonResponseHandler>() {

    @Override
    public JsonResponseHandler createInstance() {
      return new JsonResponseHandler();
    }
  };

  public final Class<?> logTag = getClass();

  /**
   * Used for both the connection timeout and the socket read timeout.
   */
  private int timeoutMillis = 10000;

  /**
   * Send a request on a background thread, as a form POST if params are given, else as a GET
   *
   * @param url The url to call
   * @param params A List of NameValue parameters
   */
  public final void sendRequest(String url, List<NameValuePair> params, Object userContext) {
    executeAsync(url, null, params, userContext);
  }

  /**
   * Send a request on a background thread, as a JSON POST if params are given, else as a GET
   *
   * @param url The url to call
   * @param params The JSON body
   */
  public final void sendRequest(String url, JSONObject params, Object userContext) {
    executeAsync(url, params, null, userContext);
  }


  /**
   * rId names a string resource holding the URL, resolved through AppUtils.getString.
   */
  public final void sendRequest(int rId, List<NameValuePair> params, Object userContext) {
    String url = AppUtils.getString(rId);
    sendRequest(url, params, userContext);
  }

  public final void sendRequest(int rId, JSONObject params, Object userContext) {
    String url = AppUtils.getString(rId);
    sendRequest(url, params, userContext);
  }

  /**
   * Blocks the calling thread. Any exception, including a malformed JSON object body, is logged
   * and yields null; otherwise the result is a JSONObject, a JSONArray or a string, which is empty
   * when there is no body.
   */
  public final Object fetch(String url) {
    Object result = null;
    try {
      result = executeSync(url, null, null);
    }
    catch (Exception e) {
      DebugLog.logWarn(logTag, "Error making request");
    }
    return result;
  }

  public final Object fetch(String url, JSONObject params) {
    Object result = null;
    try {
      result = executeSync(url, params, null);
    }
    catch (Exception e) {
      DebugLog.logWarn(logTag, "Error making request");
    }
    return result;
  }

  private void executeAsync(final String url, final JSONObject jsonPostArgs,
      final List<NameValuePair> formPostArgs, final Object userContext) {

    Runnable runnable = new Runnable() {

      @Override
      public void run() {

        try {
          // Callbacks run on this new thread. A JSONArray or string result fails the cast, and any
          // exception from onSuccess itself also lands in the catch, so both end up in onError
          // with the exception message.
          Object responseObj = executeSync(url, jsonPostArgs, formPostArgs);
          JSONObject json = (JSONObject) responseObj;
          onSuccess(json, userContext);
        }
        catch (Exception e) {
          DebugLog.logWarn(logTag, "Error making request");
          onError(e.getMessage(), userContext);
        }
      }
    };

    Thread httpThread = new Thread(runnable, "HttpRequestThread");
    httpThread.start();
  }

  private Object executeSync(String url, JSONObject jsonPostArgs, List<NameValuePair> formPostArgs)
      throws IOException {
    DebugLog.logTrace(logTag, "request url: " + url);

    HttpParams httpParams = new BasicHttpParams();
    HttpConnectionParams.setConnectionTimeout(httpParams, timeoutMillis);
    HttpConnectionParams.setSoTimeout(httpParams, timeoutMillis);
    HttpClient httpClient = new DefaultHttpClient(httpParams);

    HttpRequestBase request;
    // A JSON body takes precedence if both kinds are given; with neither, the request is a GET.
    if (jsonPostArgs != null || formPostArgs != null) {
      HttpPost post = new HttpPost(url);

      StringEntity entity;
      if (jsonPostArgs != null) {
        // The JSON body is sent as UTF-8 with content type application/json; form parameters are
        // URL-encoded in UTF-8.
        entity = new StringEntity(jsonPostArgs.toString(), HTTP.UTF_8);
        entity.setContentType("application/json");
      }
      else {
        entity = new UrlEncodedFormEntity(formPostArgs, HTTP.UTF_8);
      }

      post.setEntity(entity);
      request = post;
    }
    else {
      request = new HttpGet(url);
    }

    // Add the default headers
    Map<String, String> headerMap = buildHeaders();
    if (headerMap != null) {
      Set<Entry<String, String>> entries = headerMap.entrySet();
      for (Entry<String, String> entry : entries) {
        String headerName = entry.getKey();
        String headerValue = entry.getValue();
        // Entries with an empty name or value are skipped.
        if (!TextUtils.isEmpty(headerName) && !TextUtils.isEmpty(headerValue)) {
          request.setHeader(headerName, headerValue);
        }
      }
    }
    // The token actually sent is handed to the handler, which compares it with the stored token
    // when the response arrives. A buildHeaders override that omits this header turns off
    // membership updates.
    String authToken = (headerMap == null) ? null : headerMap.get("X-Defy-AuthToken");

    JsonResponseHandler responseHandler = pool.acquire();
    responseHandler.authToken = authToken;
    responseHandler.owner = this;
    Object result;
    try {
      // execute calls handleResponse and returns what it returns. Each request uses its own
      // client, whose connection manager is shut down even when execute throws.
      result = httpClient.execute(request, responseHandler);
    }
    finally {
      httpClient.getConnectionManager().shutdown();
    }
    // The handler's per-request fields are cleared before it returns to the pool, so a reused
    // handler starts with no owner and no token.
    responseHandler.owner = null;
    responseHandler.authToken = null;
    // Return the handler to the pool
    if (responseHandler != null) {
      synchronized (pool) {
        pool.pool.add(responseHandler);
      }
    }
    return result;
  }

  /**
   * Override this when extends ApiClient to customize headers
   */
  public Map<String, String> buildHeaders() {
    HashMap<String, String> headerMap = new HashMap<String, String>();

    Context context = BaseApplication.getAppContext();
    // Each header is added only when its value is non-empty. The auth token is read from
    // preferences at call time, and handleResponse checks it against the stored value again.
    String countryCode = CountryCodeCache.getCountryCode();
    String siteName = context.getString(R.string.page_builder_site_name);
    String applicationName = context.getString(R.string.api_app_name);
    String authToken = Preferences.getUserAuthToken(context);

    if (!TextUtils.isEmpty(siteName)) {
      headerMap.put("X-Defy-SiteName", siteName);
    }
    if (!TextUtils.isEmpty(applicationName)) {
      headerMap.put("X-Defy-ApplicationName", applicationName);
    }
    if (!TextUtils.isEmpty(countryCode)) {
      headerMap.put("X-Defy-CountryCode", countryCode);
    }
    if (!TextUtils.isEmpty(authToken)) {
      headerMap.put("X-Defy-AuthToken", authToken);
    }

    return headerMap;
  }

  abstract protected void onSuccess(JSONObject response, Object userContext);

  abstract protected void onError(String response, Object userContext);


  protected void onHeader(Header header) {
  }

  public static boolean isEnabled() {
    return true;
  }

  private static final class JsonResponseHandler implements ResponseHandler<Object> {

    public ApiClient owner;
    public String authToken;

    @Override
    public Object handleResponse(HttpResponse response) throws IOException {

      Header[] headers = response.getAllHeaders();
      if (headers != null && headers.length > 0) {
        // isEnabled is static and returns true, so headers are always examined.
        if (owner == null || isEnabled()) {
          Context context = BaseApplication.getAppContext();
          String currentToken = Preferences.getUserAuthToken(context);
          // Membership headers are only taken over if the request was sent with the current token
          boolean hasResponseToken = false;
          // For example, if the request was sent with token A and A is still stored, membership
          // headers are applied. If the stored token changed or was cleared meanwhile, headers
          // only reach onHeader.
          if (!TextUtils.isEmpty(authToken)) {
            if (authToken.equals(currentToken)) {
              hasResponseToken = true;
            }
          }
          if (hasResponseToken) {
            int subscription = -1;
            String responseToken = null;
            for (Header header : headers) {
              String name = header.getName();
              if (name.equalsIgnoreCase("X-Defy-Subscription")) {
                // -1 marks that no subscription header was seen. A non-numeric value throws
                // NumberFormatException out of the request.
                subscription = Integer.parseInt(header.getValue());
              }
              if (name.equalsIgnoreCase("X-Defy-AuthToken")) {
                responseToken = header.getValue();
              }
              if (owner != null) {
                owner.onHeader(header);
              }
            }
            // Membership updates when either header is present; the missing one is passed as -1 or
            // null.
            if (subscription >= 0 || !TextUtils.isEmpty(responseToken)) {
              MembershipManager.updateMembership(subscription, responseToken);
            }
          }
          else {
            if (owner != null) {
              for (Header header : headers) {
                owner.onHeader(header);
              }
            }
          }
        }
      }

      String strBody =
          response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity());
      // With no entity or an empty body, the empty string is returned.
      if (strBody.length() == 0) {
        return strBody;
      }
      // A body starting with '[' that fails to parse as an array falls through; since it does not
      // start with '{', it is returned as a raw string.
      if (strBody.charAt(0) == '[') {
        try {
          return new JSONArray(strBody);
        }
        catch (JSONException e) {
          e.printStackTrace();
        }
      }
      if (strBody.charAt(0) == '{') {
        try {
          return new JSONObject(strBody);
        }
        catch (JSONException e) {
          // A malformed object body becomes an IOException, so fetch returns null and sendRequest
          // reports it through onError.
          throw new IOException("Error parsing json response");
        }
      }

      return strBody;
    }

  }
}
