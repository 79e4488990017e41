package com.telvator.bfglib.bfgwebview;

import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the dashboard page and the files of its host through HttpURLConnection, so they pass
 * through the installed HttpResponseCache: a preload fills the cache, and the dashboard later
 * finds its files there. Requests to other hosts are left to the WebView.
 */
public class bfgCacheWebViewClient extends WebViewClient {

	private String mGDNDynamicUrl;

	public void setGDNDynamicUrl(String url) {
		mGDNDynamicUrl = url;
	}

	@Override
	public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
		Uri uri = request.getUrl();
		// Only GETs to exactly the dashboard's host are fetched here (case-sensitive); returning
		// null lets the WebView load the request itself.
		if (mGDNDynamicUrl == null || !"GET".equals(request.getMethod())
				|| uri.getHost() == null || !uri.getHost().equals(Uri.parse(mGDNDynamicUrl).getHost())) {
			return null;
		}

		try {
			HttpURLConnection connection = (HttpURLConnection)new URL(uri.toString()).openConnection();
			// Lets the request be answered from, and stored in, the installed HttpResponseCache.
			connection.setUseCaches(true);
			// This sends the request; any status but 200 goes back to the WebView, which fetches
			// it again.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}

			// "text/html; charset=utf-8" gives the mime type and the encoding.
			String mimeType = "application/octet-stream";
			// Stays null when the header has no charset; without a Content-Type the mime type
			// stays application/octet-stream.
			String encoding = null;
			String contentType = connection.getContentType();
			if (contentType != null) {
				String[] parts = contentType.split(";");
				mimeType = parts[0].trim();
				for (int i = 1; i < parts.length; i++) {
					String part = parts[i].trim();
					if (part.startsWith("charset=")) {
						encoding = part.substring("charset=".length());
					}
				}
			}
			return new WebResourceResponse(mimeType, encoding, connection.getInputStream());
		} catch (IOException e) {
			return null;
		}
	}
}
