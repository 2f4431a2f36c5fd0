/*
 * Loads one page in a WebView with JavaScript and DOM storage on, and keeps every followed link
 * inside that view. Back first steps through the view's history and leaves the screen only when
 * there is none. The view is destroyed along with the screen.
 */
package com.dorlaria.activity;

import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dorlaria.R;
import com.dorlaria.utils.StringUtils;

/**
 * A plain browser page (action ".webview.view"): the page of the "url" extra under the "title" extra; links
 * open in the same view.
 */
public class VBrowserActivity extends BaseActivity {
    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vbrowser);
        createCenterTitle(getIntent().getStringExtra("title"));
        webView = (WebView) findViewById(R.id.wv_browser);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Loading the link here and returning true keeps navigation in this view instead
                // of handing the URL to another app.
                view.loadUrl(url);
                return true;
            }
        });
        String url = getIntent().getStringExtra("url");
        // Without a "url" extra the view stays blank.
        if (!StringUtils.isNullOrEmpty(url)) {
            webView.loadUrl(url);
        }
    }

    @Override
    public void onBackPressed() {
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        // The WebView is destroyed before the activity itself finishes tearing down.
        webView.destroy();
        super.onDestroy();
    }

    @Override
    protected void registerRequestHandler() {
    }
}
