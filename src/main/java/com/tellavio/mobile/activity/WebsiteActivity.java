/*
 * Shows a web page inside the app's title-bar layout. The title comes from the "name" extra and
 * the page from the "url" extra, with JavaScript enabled and links kept in this WebView. A
 * progress bar tracks loading, and the back key steps through the page history before leaving the
 * screen.
 */
package com.tellavio.mobile.activity;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * Web page screen: titled by extra "name", loading extra "url" (the FAQ screen's layout).
 */
public class WebsiteActivity extends ParentActivity {
	private WebView webView;
	private ProgressBar progressBar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.faq);
		// Adds this activity to the activities collection before any view setup.
		activities.add(this);
		findViewById(R.id.title_iv_right).setVisibility(View.GONE);
		((TextView) findViewById(R.id.title_text_center)).setText(getIntent().getStringExtra("name"));
		findViewById(R.id.title_iv_left).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		progressBar = (ProgressBar) findViewById(R.id.progressBar);
		webView = (WebView) findViewById(R.id.webview);
		webView.getSettings().setJavaScriptEnabled(true);
		// A plain WebViewClient makes tapped links load inside this WebView instead of being
		// handed to another app.
		webView.setWebViewClient(new WebViewClient());
		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				// The bar is hidden only at 100; any lower value, such as 40, shows it again.
				progressBar.setVisibility(newProgress == 100 ? View.GONE : View.VISIBLE);
				progressBar.setProgress(newProgress);
			}
		});
		webView.loadUrl(getIntent().getStringExtra("url"));
	}

	@Override
	protected void onDestroy() {
		// The WebView is destroyed before the activity, so it releases its resources when the
		// screen closes.
		webView.destroy();
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back returns to the previous page while history exists. On the first page it falls
		// through, and the activity finishes.
		if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
			webView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
