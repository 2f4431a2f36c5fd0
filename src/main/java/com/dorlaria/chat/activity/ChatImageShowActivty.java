/*
 * Shows one picture full size, from either an app resource or a loaded address. onCreate decides
 * the picture's source and sets showMenu, which onCreateOptionsMenu reads afterwards. The menu
 * inflates only when showMenu is true. Its item opens an action sheet whose single button saves
 * the picture at url in the background. App resources never get the menu.
 */
package com.dorlaria.chat.activity;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ImageView;

import com.dorlaria.R;
import com.dorlaria.activity.BaseActivity;
import com.dorlaria.file.FileUtils;
import com.dorlaria.utils.ImageLoaderUtils;
import com.dorlaria.widget.ActionSheet;

/**
 * One picture, whole (e.g. a user's avatar). Extras: "url" (a web address or a file; "drawable://&lt;id&gt;" for a
 * picture of the app), "defaultImg" (the app's picture shown while loading and when the url fails; -1 for none)
 * and "showMenu" (a "more" menu that offers to save the picture; not for the app's own pictures).
 */
public class ChatImageShowActivty extends BaseActivity {
    private static final String DRAWABLE_PREFIX = "drawable://";

    /**
     * This is kept after onCreate so the save action can reach the same address the picture was
     * loaded from.
     */
    private String url;
    private boolean showMenu;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat_image_show);
        createCenterTitle("");
        url = getIntent().getStringExtra("url");
        int defaultImg = getIntent().getIntExtra("defaultImg", -1);
        ImageView image = (ImageView) findViewById(R.id.img_chat_image_show);
        if (url != null && url.startsWith(DRAWABLE_PREFIX)) {
            image.setImageResource(Integer.parseInt(url.substring(DRAWABLE_PREFIX.length())));
            showMenu = false;
        } else {
            // The menu needs the extra and a non-empty url. A null url with showMenu true still
            // yields false.
            showMenu = getIntent().getBooleanExtra("showMenu", false) && url != null && url.length() > 0;
            // With -1 the loader is called without a placeholder picture.
            if (defaultImg != -1) {
                ImageLoaderUtils.loadImage(this, image, url, defaultImg);
            } else {
                ImageLoaderUtils.loadImage(this, image, url);
            }
        }
    }

    @Override
    protected void registerRequestHandler() {
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (showMenu) {
            getMenuInflater().inflate(R.menu.menu_chat_multipe_image, menu);
        }
        // This returns true even when nothing was inflated, which leaves an empty menu for app
        // resources and for calls without showMenu.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_chat_multipe_image) {
            ActionSheet.createBuilder(this, getSupportFragmentManager())
                    .setCancelButtonTitle(getString(R.string.cancle))
                    .setCancelableOnTouchOutside(true)
                    .setOtherButtonTitles(getString(R.string.dialog_chat_multiple_image_save))
                    .setListener(new ActionSheet.ActionSheetListener() {
                        @Override
                        public void onDismiss(ActionSheet actionSheet, boolean isCancle) {
                        }

                        @Override
                        public void onOtherButtonClick(ActionSheet actionSheet, int index) {
                            // The sheet has a single other button, so index is ignored and every
                            // tap saves.
                            FileUtils.savePicAsync(ChatImageShowActivty.this, url);
                        }
                    })
                    .show();
            return true;
        }
        // Items this screen does not handle, such as navigation, go to the base activity.
        return super.onOptionsItemSelected(item);
    }
}
