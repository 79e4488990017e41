package com.telvator.bfglib.bfgwebview;

import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.webkit.WebView;

import com.telvator.bfglib.bfgActivity;
import com.telvator.bfglib.bfgManager;
import com.telvator.bfglib.bfgManagerInternal;
import com.telvator.bfglib.bfgPlacements;
import com.telvator.bfglib.bfgSettings;
import com.telvator.bfglib.bfgutils.bfgUtils;

/**
 * The dashboard (GDN) screen bfgManagerInternal shows on a resume of the root activity. It loads
 * the dashboard page for this game and player. The page closes it through links
 * "bfgdashboard://continue" (also the back key) and "bfgdashboard://mainmenu"; closing ends the
 * dashboard with the continue or main-menu message and lifts placement suppression. Other links
 * off the dashboard's host open through navigateToURL.
 */
public class bfgWebGDNViewController extends bfgActivity {

	public static final String LINK_SCHEME = "bfgdashboard";
	private static final String DEFAULT_SERVER = "https://gdn.vendor.example/";

	private WebView mWebView;

	/**
	 * The page is made for this game, player and language, and for windowed or full screen.
	 */
	public static String buildFullUrl(String baseUrl) {
		// Values are URL-encoded, and any query already in the base URL is kept.
		return Uri.parse(baseUrl).buildUpon()
				.appendQueryParameter("app", bfgUtils.getAppIdentifier())
				.appendQueryParameter("udid", bfgUtils.bfgUDID())
				.appendQueryParameter("lang", bfgUtils.userPreferredLanguage())
				.appendQueryParameter("ui", bfgManager.sharedInstance().isWindowed() ? bfgManagerInternal.BFGDASH_UI_TYPE_DASHWIN_STRING : bfgManagerInternal.BFGDASH_UI_TYPE_DASHFULL_STRING)
				.toString();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (bfgManager.sharedInstance().isWindowed()) {
			// Windowed: a margin of the game stays visible around the dashboard
			DisplayMetrics dm = getResources().getDisplayMetrics();
			// For example, a 1080x1920 screen gives a 972x1728 window.
			getWindow().setLayout(dm.widthPixels * 9 / 10, dm.heightPixels * 9 / 10);
		}

		// Built once; the link handler and the caching client both compare hosts against it.
		final String page = buildFullUrl(bfgSettings.getString("dashboard_url", DEFAULT_SERVER));
		bfgCacheWebViewClient client = new bfgCacheWebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				Uri uri = Uri.parse(url);
				if (LINK_SCHEME.equals(uri.getScheme())) {
					// Any host other than "mainmenu", "continue" included, closes with the
					// continue message.
					close("mainmenu".equals(uri.getHost()));
					return true;
				}
				// Links on the dashboard's own host stay in the WebView; false lets it load them.
				if (uri.getHost() != null && uri.getHost().equals(Uri.parse(page).getHost())) {
					return false;
				}
				bfgManager.sharedInstance().navigateToURL(url);
				return true;
			}
		};
		// Without this the client intercepts nothing, and every request goes to the WebView
		// directly.
		client.setGDNDynamicUrl(page);

		mWebView = new WebView(this);
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.setWebViewClient(client);
		setContentView(mWebView);
		mWebView.loadUrl(page);
	}

	@Override
	public void onBackPressed() {
		close(false);
	}

	private void close(boolean mainMenu) {
		// A link and the back key can both arrive; only the first close sends a message and lifts
		// suppression.
		if (isFinishing()) {
			return;
		}
		finish();

		bfgPlacements.sharedInstance().setSuppressPlacement(false);
		// Assumes the shared manager is a bfgManagerInternal.
		bfgManagerInternal manager = (bfgManagerInternal)bfgManager.sharedInstance();
		if (mainMenu) {
			manager.sendMainMenuMessage();
		} else {
			manager.sendContinueMessage();
		}
	}

	@Override
	public void onDestroy() {
		// The WebView is released before the activity finishes its own teardown.
		mWebView.destroy();
		super.onDestroy();
	}
}
