/*
 * Adds one ImageView per URL of "extra_url" to the container in the layout, each loaded through
 * ImageLoaderUtils with the default gift icon as placeholder.
 */
package com.dorlaria.lmgift.gift;

import android.os.Bundle;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.dorlaria.R;
import com.dorlaria.activity.BaseActivity;
import com.dorlaria.utils.ImageLoaderUtils;

import java.util.ArrayList;

/**
 * Plays the animations of gifts: extras "extra_url" (the gifs' URLs) and "client_ids" (the clientIds of their
 * messages, at the same index).
 */
public class GiftShowActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gift_show);
        createCenterTitle(getString(R.string.gift_show_title));
        ArrayList<String> urls = getIntent().getStringArrayListExtra("extra_url");
        LinearLayout container = (LinearLayout) findViewById(R.id.layout_gift_show);
        // A missing "extra_url" leaves the container empty; the null check sits in the loop
        // condition.
        for (int i = 0; urls != null && i < urls.size(); i++) {
            // Inflated without attaching, so addView adds the view once, with the container's
            // layout params.
            ImageView img = (ImageView) getLayoutInflater().inflate(R.layout.item_gift_show, container, false);
            ImageLoaderUtils.loadImage(this, img, urls.get(i), R.drawable.icon_gift_default);
            container.addView(img);
        }
    }

    @Override
    protected void registerRequestHandler() {
    }
}
