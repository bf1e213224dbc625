/*
 * Wraps one Apache DefaultHttpClient, made lazily by the synchronized getInstance, over a
 * thread-safe connection manager so callers on several threads can share it. makeHttpRequest and
 * ping both send through execute, which puts connect and read timeouts on that request alone. Both
 * abort the request on any exception and return null or false instead of throwing.
 */
package com.zenlelor.iap;

import android.util.Log;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

/**
 * One shared HTTP client for the purchase servers; each request carries its own timeout.
 */
public class NwHttpClient
{
	private static final String TAG = "NwHttpClient";

	private static NwHttpClient s_Instance = null;

	private final DefaultHttpClient mHttpClient;

	private NwHttpClient()
	{
		HttpParams params = new BasicHttpParams();
		SchemeRegistry scheme = new SchemeRegistry();
		// Only http on port 80 and https on port 443, with the library's default SSL socket
		// factory, are registered.
		scheme.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		scheme.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
		mHttpClient = new DefaultHttpClient(new ThreadSafeClientConnManager(params, scheme), params);
	}

	public static synchronized NwHttpClient getInstance()
	{
		if (s_Instance == null)
			s_Instance = new NwHttpClient();
		return s_Instance;
	}

	public static String md5(String s)
	{
		// Delegates to TMobileIAPActivityGame.md5.
		return TMobileIAPActivityGame.md5(s);
	}

	/**
	 * GETs url and returns the response body, or null when the request fails or the server
	 * answers with other than a 2xx status.
	 */
	public String makeHttpRequest(String url, int timeoutMs)
	{
		HttpGet request = new HttpGet(url);
		try {
			HttpResponse response = execute(request, timeoutMs);
			int status = response.getStatusLine().getStatusCode();
			// The body is read in full whatever the status; a response with no entity counts as an
			// empty body.
			String body = response.getEntity() != null ? EntityUtils.toString(response.getEntity()) : "";
			// For example, 204 returns the body, possibly empty, while 404 or 500 return null.
			return (status >= 200 && status < 300) ? body : null;
		} catch (Exception e) {
			// Aborting releases the connection, so it is not left half-used in the shared pool.
			request.abort();
			if (AppConfig.isDebugEnabled())
				Log.d(TAG, "makeHttpRequest failed: " + e);
			return null;
		}
	}

	/**
	 * True when the server at url answers a HEAD request with a status below 400.
	 */
	public boolean ping(String url, int timeout)
	{
		HttpHead request = new HttpHead(url);
		try {
			HttpResponse response = execute(request, timeout);
			// Consuming the entity hands the connection back to the pool.
			EntityUtils.consume(response.getEntity());
			// Redirects and other 3xx statuses count as reachable; any 4xx or 5xx status gives
			// false.
			return response.getStatusLine().getStatusCode() < 400;
		} catch (Exception e) {
			request.abort();
			if (AppConfig.isDebugEnabled())
				Log.d(TAG, "ping failed: " + e);
			return false;
		}
	}

	private HttpResponse execute(HttpRequestBase request, int timeoutMs) throws java.io.IOException
	{
		// These are the request's own params, so one call's timeout does not change the client's
		// defaults or other requests.
		HttpParams params = request.getParams();
		HttpConnectionParams.setConnectionTimeout(params, timeoutMs);
		HttpConnectionParams.setSoTimeout(params, timeoutMs);
		return mHttpClient.execute(request);
	}
}
