package com.dorlaria.appshop;

import android.os.Bundle;

import com.dorlaria.request.UrlConstants;

/**
 * A public number's material (an article) as an H5 page: extras publicNoId, itemId, materialId and titleColor.
 * The page is the server's news page for that material.
 */
public class H5NewsActivity extends H5Activity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        if (getIntent().getStringExtra("url") == null) {
            getIntent().putExtra("url", UrlConstants.MP_HOST.replace("/seapp/", "/h5/") + "news.html?publicNoId="
                    + getIntent().getLongExtra("publicNoId", 0) + "&materialId=" + getIntent().getLongExtra("materialId", 0)
                    + "&itemId=" + getIntent().getStringExtra("itemId"));
        }
        super.onCreate(savedInstanceState);
    }
}
