package com.dorlaria.activity;

import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorlaria.R;
import com.dorlaria.utils.ImageLoaderUtils;

import java.io.File;

/**
 * Shows pictures, one a page (a swipe shows the next): the subclass gives their number, each one's address (a web
 * address or a path of this device), its title (the toolbar's, for the page shown) and its summary (under the
 * picture), and the picture shown while one loads or when it can't ({@link #getDefaultImage()}, -1: none).
 * {@link #initContentData()} fills the pages; {@link #initToolbarMenu()} puts the subclass's items into the toolbar,
 * whose clicks the subclass takes as the toolbar's {@link Toolbar.OnMenuItemClickListener}.
 */
public abstract class PicShowItemActivity extends BaseActivity implements Toolbar.OnMenuItemClickListener {
    protected ViewPager pager;
    protected TextView txtSummary;

    protected abstract String getImageTitle(int index);

    protected abstract String getImageSummary(int index);

    protected abstract String getImageUrl(int index);

    protected abstract int getImageCount();

    /** The drawable shown while a picture loads or when it can't, -1 for none. */
    protected abstract int getDefaultImage();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pic_show_item);
        pager = (ViewPager) findViewById(R.id.viewpager_pic_show_item);
        txtSummary = (TextView) findViewById(R.id.tv_pic_show_item_summary);
        initContentData();
    }

    /** Fills the pages from the subclass's pictures and shows the first one's title and summary. */
    protected void initContentData() {
        pager.setAdapter(new PicAdapter());
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                showTexts(position);
            }
        });
        if (getImageCount() > 0) {
            showTexts(0);
        }
    }

    /** Puts the subclass's items into the toolbar; none here. */
    protected void initToolbarMenu() {
    }

    /** The toolbar's menu: what {@link #initToolbarMenu()} puts into it. */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        initToolbarMenu();
        return true;
    }

    private void showTexts(int index) {
        createCenterTitle(getImageTitle(index) == null ? "" : getImageTitle(index));
        String summary = getImageSummary(index);
        txtSummary.setText(summary);
        txtSummary.setVisibility(TextUtils.isEmpty(summary) ? View.GONE : View.VISIBLE);
    }

    private class PicAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            return getImageCount();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            ImageView image = new ImageView(PicShowItemActivity.this);
            image.setScaleType(ImageView.ScaleType.FIT_CENTER);
            String url = getImageUrl(position);
            int defaultImage = getDefaultImage();
            if (!TextUtils.isEmpty(url) && url.startsWith("http")) {
                if (defaultImage > 0) {
                    ImageLoaderUtils.loadImage(PicShowItemActivity.this, image, url, defaultImage);
                } else {
                    ImageLoaderUtils.loadImage(PicShowItemActivity.this, image, url);
                }
            } else if (!TextUtils.isEmpty(url)) {
                if (defaultImage > 0) {
                    ImageLoaderUtils.loadImage(PicShowItemActivity.this, image, new File(url), defaultImage);
                } else {
                    ImageLoaderUtils.loadImage(PicShowItemActivity.this, image, new File(url));
                }
            } else if (defaultImage > 0) {
                image.setImageResource(defaultImage);
            }
            container.addView(image, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            return image;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    }
}
