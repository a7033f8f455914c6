/*
 * A small in-app browser that loads the URL from the "book url" extra into a WebView, shows load
 * progress, and sets the action bar title to the page title each time a page finishes. Links
 * clicked on the page load in the same WebView, except those starting with "market", which are
 * dropped. The menu reopens the start URL in an external viewer, and the back key steps back
 * through WebView history before leaving the activity.
 */
package com.drarotro.shabookam;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.drarotro.shabookam.utils.ActionCommon;

public class InternalBrowserActivity extends InstabookActivity {

	/**
	 * The start URL; followed links never change it, so "open in browser" always opens the first
	 * page.
	 */
	private String url;
    private ProgressBar progressBar;
	private WebView webView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.internal_browser_layout);

		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		Intent intent = getIntent();
		// The URL comes from the "book url" extra. It is shown as the subtitle and reused by "open
		// in browser".
		this.url = intent.getStringExtra("book url");

        ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setTitle(R.string.app_name);
			actionBar.setSubtitle(url);
			actionBar.setDisplayHomeAsUpEnabled(true);
		}

		ActionCommon.hideKeyboard(InternalBrowserActivity.this);

		webView = findViewById(R.id.webView);
        progressBar = this.findViewById(R.id.progressBar);
		// A maximum of 100 matches the WebView progress range; the bar hides at 100 and shows
		// again for any value below it.
		progressBar.setMax(100);
		progressBar.setVisibility(View.VISIBLE);

		webView.setWebChromeClient(new WebChromeClient() {
			public void onProgressChanged(WebView view, int progress){

				progressBar.setProgress(progress);
				if (progress == 100) {
                    progressBar.setVisibility(View.INVISIBLE);
				} else {
					progressBar.setVisibility(View.VISIBLE);
				}
			}
		});
        this.webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        webView.getSettings().setLoadWithOverviewMode(true);
        // Overview mode with a wide viewport shows pages zoomed out to the screen width; pinch
        // zoom works with the on-screen zoom buttons hidden.
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setDisplayZoomControls(false);
		WebViewClient client = new WebViewClient() {

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, final String url){

				// market links are not handled
				if (url.startsWith("market")) {
					return true;
				}
				// Other links are loaded explicitly in this same WebView, so the view itself does
				// not load them again.
				view.loadUrl(url);
				return true;
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);

				// actionBar is the one captured in onCreate; the page title replaces the app name
				// set there.
				if (actionBar != null) {
					actionBar.setTitle(view.getTitle());
				}
			}
		};
		webView.setWebViewClient(client);
		webView.loadUrl(this.url);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.browser_menu, menu);
		return true;
	}

	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.open_in_browser) {
			// The event still goes on to super, whose result is returned.
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(this.url)));
		}
		return super.onOptionsItemSelected(item);
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// While the WebView has history, back goes to the previous page; on the first page the
		// default key handling runs.
		if (keyCode == KeyEvent.KEYCODE_BACK && this.webView.canGoBack()) {
			this.webView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
