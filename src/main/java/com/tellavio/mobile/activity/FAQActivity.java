/*
 * Shows one of two remote pages in a WebView, chosen by the "whichUrl" intent extra: "FAQ" or
 * "Agreement" picks both the title text and the page path appended to faqHost. onCreate must
 * request its window features before setContentView, then configure the WebView with JavaScript,
 * zoom and caching off. A chrome client drives the progress bar, and downloads are handed to
 * another app through an ACTION_VIEW intent. The Back key walks the WebView history before
 * leaving, and onDestroy releases the WebView.
 */
package com.tellavio.mobile.activity;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.DownloadListener;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

public class FAQActivity extends ParentActivity{
	
	private ImageView leftIcon,rightIcon;
	private TextView titleText;
	private WebView webView;
    private ProgressBar progressBar=null;
    private String whichUrl = "FAQ";
    /**
     * Public and static, so other code can change the base before onCreate reads it; page paths
     * are joined to it with no separator, so it must end with "/".
     */
    public static String faqHost = "https://ms.merchant.example/newpad/";
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
        // Window features have to be requested before setContentView adds content, or the
        // framework throws.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS); 
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFormat(PixelFormat.TRANSPARENT);
        setContentView(R.layout.faq);
        activities.add(this);
        whichUrl = getIntent().getStringExtra("whichUrl");
        leftIcon=(ImageView)findViewById(R.id.title_iv_left);
        rightIcon=(ImageView)findViewById(R.id.title_iv_right);
        rightIcon.setVisibility(View.GONE);
        titleText=(TextView)findViewById(R.id.title_text_center);
        // A value other than "FAQ" or "Agreement" leaves the layout's title and loads no page,
        // because the check at the end of onCreate makes the same choice.
        if(whichUrl.equals("FAQ"))
        	titleText.setText("常见问题");
        else if(whichUrl.equals("Agreement"))
        	titleText.setText("业务协议");
        leftIcon.setOnClickListener(new View.OnClickListener(){

			public void onClick(View v) {
				finish();
			}
        });
        webView=(WebView)findViewById(R.id.webview);
        progressBar=(ProgressBar)findViewById(R.id.progressBar);
		WebSettings webSettings = webView.getSettings();
		webSettings.setBuiltInZoomControls(false);
		webSettings.setSupportZoom(false);
		webSettings.setJavaScriptEnabled(false);
		webSettings.setSupportMultipleWindows(false); // 设置多窗口
		webSettings.setLightTouchEnabled(true);
		webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		webView.setBackgroundColor(Color.TRANSPARENT);
		webView.setHorizontalScrollBarEnabled(true);
		webView.setHorizontalScrollbarOverlay(true);
		webView.setVerticalScrollBarEnabled(true);
		webView.setVerticalScrollbarOverlay(true);
		webView.requestFocus();

		// Downloads are not saved here; the URL is passed to whatever app handles ACTION_VIEW for
		// it.
		webView.setDownloadListener(new DownloadListener() {
			public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
				Uri uri = Uri.parse(url);
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(intent);
			}
		});
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Returns the default result, so the WebView keeps loading followed links itself
				// instead of opening them elsewhere.
				return super.shouldOverrideUrlLoading(view, url);
			}
		});
		webView.setWebChromeClient(new WebChromeClient(){
	    	@Override
	    	public void onProgressChanged(WebView view, int newProgress) {
	    		view.getProgress(); 

	    		// Any value below 100 shows the bar again, so each new page load in the same
	    		// WebView brings it back until that page finishes.
	    		if (newProgress == 100) { 
	    			progressBar.setVisibility(View.GONE); 
	    		} else {
	    			progressBar.setVisibility(View.VISIBLE);  
	    			progressBar.setProgress(newProgress); 
	    		} 
	    		super.onProgressChanged(view, newProgress);
	    	}
	    	  
	    	});
		
		if(whichUrl.equals("FAQ"))
			webView.loadUrl(faqHost + "ipos.html");	
		else if(whichUrl.equals("Agreement"))
			webView.loadUrl(faqHost + "page/contract.htm");		
    }
    
    @Override
	protected void onDestroy() {
    	// The WebView is destroyed before the superclass teardown runs.
    	webView.destroy();
		super.onDestroy();
	}

   @Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	   // Back is consumed only while there is history; on the first page the default handling
	   // closes the activity.
	   if(webView.canGoBack()&&keyCode == KeyEvent.KEYCODE_BACK){
		   webView.goBack();
		   return true;
	   }
		return super.onKeyDown(keyCode, event);
	}
}
