package com.dorlaria.mudu;

import android.os.Bundle;
import android.util.Log;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.dorlaria.R;
import com.dorlaria.utils.StringUtils;

import org.apache.cordova.CordovaActivity;

/**
 * Shows the page passed in the "url" extra.
 */
public class MDLiveActivity extends CordovaActivity {
	WebView webView;
	private LinearLayout mLinearLayout;
	private WebChromeClient mWebChromeClient = new WebChromeClient() {

		@Override
		public void onProgressChanged(WebView view, int newProgress) {

		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_md_live);
		mLinearLayout = (LinearLayout) findViewById(R.id.linearlayout_md_live);
		webView = (WebView) findViewById(R.id.webView);
		initIntent();
	}

	/**
	 * Empty because this screen sends no requests.
	 */
	protected void registerRequestHandler() {

	}

	/**
	 * A null or empty "url" extra leaves the page blank.
	 */
	private void initIntent() {
		String url = getIntent().getStringExtra("url");
		Log.e("tag", "url:" + url);
		if (!StringUtils.isNullOrEmpty(url)) {
			loadUrls(url);
		}
	}

	private void loadUrls(String url) {
		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setSupportZoom(true);
		webSettings.setBuiltInZoomControls(true);
		webSettings.setDisplayZoomControls(false);

		webView.loadUrl(url);
		webView.setWebViewClient(new WebViewClient() {

			// Loading the link here and returning true keeps navigation inside this WebView.
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				view.loadUrl(url);
				return true;
			}
		});
	}
}
