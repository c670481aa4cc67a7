/*
 * Sends one blocking HTTP GET or POST through Apache HttpClient and keeps the outcome in public
 * fields. A caller builds the request with a URL, chains addParam calls, then calls send. For a
 * GET, send turns the parameters into a query string; for a POST, it turns them into a UTF-8 form
 * body. It then hands the request to execute, which records the status code, the reason phrase and
 * the body text read by readStream. I/O failures during execution are logged, not thrown, so after
 * send the fields can still hold their earlier values, or 0 and null on a fresh object.
 */
package com.sellalia.common.network;

import com.sellalia.common.util.AppUtils;
import com.sellalia.common.util.DebugLog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class HttpRequest
{
	/**
	 * Set only when a response arrives; stays 0 on a fresh object if execution fails.
	 */
	public int statusCode;
	public String reasonPhrase;
	/**
	 * Stays null when the response has no entity; otherwise every line ends in "\n", so non-empty
	 * text has a trailing newline.
	 */
	public String body;
	private String url;

	/**
	 * Kept in insertion order; a name added twice is sent twice.
	 */
	private ArrayList<NameValuePair> params;
	/**
	 * Copied onto the GET or POST before it is executed.
	 */
	private ArrayList<NameValuePair> headers;

	public HttpRequest(String url)
	{
		this.url = url;
		this.params = new ArrayList<NameValuePair>();
		this.headers = new ArrayList<NameValuePair>();
	}

	/**
	 * The URL comes from a string resource through AppUtils.
	 */
	public HttpRequest(int urlResId)
	{
		this(AppUtils.getString(urlResId));
	}

	/**
	 * Returns this so calls chain, e.g. addParam("a", "1").addParam("b", "x y").
	 */
	public final HttpRequest addParam(String name, String value)
	{
		this.params.add(new BasicNameValuePair(name, value));
		return this;
	}

	/**
	 * Encoding errors from URLEncoder or UrlEncodedFormEntity propagate from here, while network
	 * IOExceptions are caught inside execute.
	 */
	public final void send(HttpMethod method) throws Exception
	{
        switch (method)
        {
	        case GET:
                String combinedParams = "";
	            if(!this.params.isEmpty())
	            {
                    combinedParams += "?";
                    for(NameValuePair p : this.params)
	                {
                        // Only the value is URL-encoded; the name is appended exactly as given.
                        String paramString = p.getName() + "=" + URLEncoder.encode(p.getValue(), "UTF-8");
                        // A length above 1 means something already follows the "?", so a separator
                        // is needed; a=1 and b="x y" give "?a=1&b=x+y".
                        if(combinedParams.length() > 1)
                        {
                            combinedParams  +=  "&" + paramString;
                        }
                        else
                        {
                            combinedParams += paramString;
                        }
	                }
	            }
                HttpGet getRequest = new HttpGet(this.url + combinedParams);
                for(NameValuePair h : this.headers)
                {
                    getRequest.addHeader(h.getName(), h.getValue());
                }
		        execute(getRequest);
		        break;
	        case POST:
                HttpPost postRequest = new HttpPost(this.url);
                for(NameValuePair h : this.headers)
                {
                    postRequest.addHeader(h.getName(), h.getValue());
                }
                // With no parameters the POST is sent with no body.
                if(!this.params.isEmpty())
		        {
                    UrlEncodedFormEntity entity = new UrlEncodedFormEntity(this.params, "UTF-8");
                    postRequest.setEntity(entity);
                }

                execute(postRequest);
                break;
        }
	}

	private void execute(HttpUriRequest request)
	{
		// A new client is made on every call, and the finally block shuts its connection manager
		// down whether or not the request succeeded.
		HttpClient client = new DefaultHttpClient();
		HttpResponse httpResponse;
		try
		{
			httpResponse = client.execute(request);
			this.statusCode = httpResponse.getStatusLine().getStatusCode();
			this.reasonPhrase = httpResponse.getStatusLine().getReasonPhrase();
			HttpEntity entity = httpResponse.getEntity();

			if (entity != null)
			{
				InputStream instream = entity.getContent();
				// readStream closes the stream itself in its finally block before this close runs.
				this.body = readStream(instream);
				instream.close();
			}
		}
		catch (IOException e)
		{
			// Only IOException is caught here, so runtime exceptions from the client escape from
			// send.
			DebugLog.logException(getClass(), "error executing request: " + request, e);
		}
		finally
		{
			client.getConnectionManager().shutdown();
		}
	}

	public enum HttpMethod {GET, POST}

	private static String readStream(InputStream is)
	{
        // No charset is given, so InputStreamReader decodes with the platform default.
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
		try
		{
            String line;
            while ((line = reader.readLine()) != null)
            {
                // readLine strips line terminators, so re-adding "\n" turns "\r\n" endings into
                // "\n".
                sb.append(line).append("\n");
            }
        }
        catch (IOException e)
        {
            // After a read error, the text collected so far is still returned.
            DebugLog.logException(HttpRequest.class, "error converting stream to string: " + sb.length(), e);
        }
        finally
        {
			try
			{
				is.close();
			}
			catch (IOException e)
			{
				DebugLog.logException(HttpRequest.class, "unable to close stream", e);
			}
		}
		return sb.toString();
	}
}
