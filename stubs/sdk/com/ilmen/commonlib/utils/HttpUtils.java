/*
 * Stand-in for com.ilmen.commonlib.utils.HttpUtils, a library that no registry serves: written
 * from the app's calls. It holds the app's Volley request queue; the queue keeps the server's
 * session cookie. Where the system property "app.server" names a server (scheme://host:port),
 * every request is sent there instead of the host that the code names.
 */
package com.ilmen.commonlib.utils;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.Volley;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.URI;

public class HttpUtils {
	public static final String SERVER_PROPERTY = "app.server";

	private static HttpUtils instance = null;
	private RequestQueue queue = null;

	public static HttpUtils getInstance() {
		if (instance == null) {
			instance = new HttpUtils();
		}
		return instance;
	}

	public void initialize(Context context) {
		// HttpURLConnection, which Volley's HurlStack uses, sends and keeps cookies through this.
		CookieHandler.setDefault(new CookieManager(null, CookiePolicy.ACCEPT_ALL));
		queue = Volley.newRequestQueue(context.getApplicationContext(), new HurlStack(new HurlStack.UrlRewriter() {
			@Override
			public String rewriteUrl(String originalUrl) {
				return rewrite(originalUrl);
			}
		}));
		queue.start();
	}

	public RequestQueue getQueue() {
		return queue;
	}

	/** The url with its scheme, host and port taken from the "app.server" setting, where it is set. */
	public static String rewrite(String url) {
		String server = System.getProperty(SERVER_PROPERTY);
		if (server == null || server.length() == 0) {
			return url;
		}
		URI u = URI.create(url);
		String rest = u.getRawPath() == null ? "" : u.getRawPath();
		if (u.getRawQuery() != null) {
			rest += "?" + u.getRawQuery();
		}
		return server.replaceAll("/+$", "") + rest;
	}
}
