package com.telvator.bfglib;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * In-app browser for the "startURL" extra (terms, privacy, support pages). Closing it tells the
 * manager through removeWebBrowser.
 */
public class bfgWebBrowser extends bfgActivity {

	private WebView mWebView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mWebView = new WebView(this);
		// Enabled so the support and policy pages run their scripts.
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.setWebViewClient(new WebViewClient() {
			// Web pages stay in the browser; other schemes (store, mail) go to the app handling them.
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Returning false lets the WebView load the page itself; true means the link was
				// handed off.
				if (url.startsWith("http:") || url.startsWith("https:")) {
					return false;
				}
				// Schemes such as market: or mailto: go to the app registered for them.
				bfgManager.sharedInstance().navigateToURL(url);
				return true;
			}
		});
		setContentView(mWebView);

		mWebView.loadUrl(getIntent().getStringExtra("startURL"));
	}

	// Back walks the page history first, then closes the browser.
	@Override
	public void onBackPressed() {
		if (mWebView.canGoBack()) {
			mWebView.goBack();
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public void onDestroy() {
		// Only a real close is reported, not a rotation.
		if (isFinishing() && bfgManager.sharedInstance() != null) {
			((bfgManagerInternal)bfgManager.sharedInstance()).removeWebBrowser();
		}
		// Released before super.onDestroy, and only after the close has been reported.
		mWebView.destroy();
		super.onDestroy();
	}
}
