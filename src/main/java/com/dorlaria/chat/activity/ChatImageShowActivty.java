package com.dorlaria.chat.activity;

import android.os.Bundle;
import android.widget.ImageView;

import com.dorlaria.R;
import com.dorlaria.activity.BaseActivity;
import com.dorlaria.utils.ImageLoaderUtils;

/**
 * Shows one picture full screen: extra url (a web address, or "drawable://&lt;id&gt;" for a resource), defaultImg
 * (the resource shown while it loads or when it fails, -1 for none) and showMenu.
 */
public class ChatImageShowActivty extends BaseActivity {
    static final String DRAWABLE_PREFIX = "drawable://";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat_image_show);
        createCenterTitle(getString(R.string.image_show));
        ImageView image = (ImageView) findViewById(R.id.img_show);
        String url = getIntent().getStringExtra("url");
        int defaultImg = getIntent().getIntExtra("defaultImg", -1);
        if (url != null && url.startsWith(DRAWABLE_PREFIX)) {
            image.setImageResource(Integer.parseInt(url.substring(DRAWABLE_PREFIX.length())));
        } else if (defaultImg > 0) {
            ImageLoaderUtils.loadImage(this, image, url, defaultImg);
        } else {
            ImageLoaderUtils.loadImage(this, image, url);
        }
    }

    @Override
    protected void registerRequestHandler() {
    }
}
