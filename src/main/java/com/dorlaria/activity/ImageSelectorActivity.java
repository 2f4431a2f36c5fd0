/*
 * Lets the user pick pictures from the device and returns their paths to the caller. onCreate
 * reads the extras, then loadImages walks the DCIM and Pictures folders into images, newest first,
 * and only after that is the grid's adapter attached. Each tap goes to toggle. In single mode
 * toggle returns the tapped path at once; in multiple mode it adds or removes the path in
 * selected, up to maxSelectNum, and redraws the grid and the done button. done, the done button
 * and a photo taken with the camera all end in one result: the path list plus the 原图 box's state.
 */
package com.dorlaria.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.dorlaria.R;
import com.dorlaria.camera.opencamera.CameraActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Picks pictures of the device's gallery (its DCIM and Pictures folders, newest first). Extras: MaxSelectNum (9),
 * SelectMode ({@link #MODE_MULTIPLE}: check up to MaxSelectNum and confirm; {@link #MODE_SINGLE}: a tap picks),
 * ShowCamera (a button takes a new photo, which is then the pick), EnablePreview. The result's "images" are the
 * paths, "PicOriginal" whether the user chose to send them as they are (the 原图 box).
 */
public class ImageSelectorActivity extends BaseActivity {
    public static final String EXTRA_MAX_SELECT_NUM = "MaxSelectNum";
    public static final String EXTRA_SELECT_MODE = "SelectMode";
    public static final String EXTRA_SHOW_CAMERA = "ShowCamera";
    public static final String EXTRA_ENABLE_PREVIEW = "EnablePreview";
    public static final String EXTRA_ENABLE_CROP = "EnableCrop";
    /**
     * The values of SelectMode; only MODE_SINGLE is ever tested, so any other value acts as
     * multiple.
     */
    public static final int MODE_MULTIPLE = 1;
    public static final int MODE_SINGLE = 2;
    /**
     * Request code of the camera screen, matched in onActivityResult.
     */
    private static final int REQ_CAMERA = 1;

    /**
     * Upper bound on selected in multiple mode; with 0 every tap only toasts.
     */
    private int maxSelectNum;
    private int selectMode;
    /**
     * Absolute paths in display order, filled once by loadImages; the adapter reads them by grid
     * position.
     */
    private final List<String> images = new ArrayList<>();
    /**
     * Paths checked in multiple mode, in tap order and without duplicates, because toggle removes
     * a path that is already present instead of adding it again.
     */
    private final ArrayList<String> selected = new ArrayList<>();
    private Button btnDone;
    private CheckBox cbOriginal;
    private BaseAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_selector);
        createCenterTitle(getString(R.string.image_selector_title));
        maxSelectNum = getIntent().getIntExtra(EXTRA_MAX_SELECT_NUM, 9);
        selectMode = getIntent().getIntExtra(EXTRA_SELECT_MODE, MODE_MULTIPLE);
        btnDone = (Button) findViewById(R.id.btn_image_selector_done);
        cbOriginal = (CheckBox) findViewById(R.id.cb_image_selector_original);
        View camera = findViewById(R.id.btn_image_selector_camera);
        // The camera button is hidden unless ShowCamera is true.
        camera.setVisibility(getIntent().getBooleanExtra(EXTRA_SHOW_CAMERA, false) ? View.VISIBLE : View.GONE);
        camera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityForResult(new Intent(ImageSelectorActivity.this, CameraActivity.class), REQ_CAMERA);
            }
        });
        // Single mode needs no confirm step, since a tap finishes the picker.
        btnDone.setVisibility(selectMode == MODE_SINGLE ? View.GONE : View.VISIBLE);
        btnDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // refreshDone disables the button while nothing is selected; this check also
                // covers a click that arrives anyway.
                if (!selected.isEmpty()) {
                    done(selected);
                }
            }
        });
        // Must run before the adapter is set so the grid's first count already covers every found
        // picture.
        loadImages();
        GridView grid = (GridView) findViewById(R.id.gv_image_selector);
        // Shown when images is empty, for example when neither folder can be listed.
        grid.setEmptyView(findViewById(R.id.tv_image_selector_empty));
        adapter = new ImageAdapter();
        grid.setAdapter(adapter);
        // Sets the label from the count and the limit, e.g. 0 and 9 at start, and disables the
        // button.
        refreshDone();
    }

    /**
     * Opens the picker for a result: at most {@code maxSelectNum} pictures, several ({@code multiple}) or one a tap,
     * with the camera button if {@code showCamera}. The preview and crop wishes go along as extras; this picker has
     * neither step.
     */
    public static void start(Activity activity, int requestCode, int maxSelectNum, boolean multiple, boolean showCamera,
                             boolean enablePreview, boolean enableCrop) {
        Intent intent = new Intent(activity, ImageSelectorActivity.class);
        intent.putExtra(EXTRA_MAX_SELECT_NUM, maxSelectNum);
        // The boolean becomes one of the two mode values that onCreate reads back.
        intent.putExtra(EXTRA_SELECT_MODE, multiple ? MODE_MULTIPLE : MODE_SINGLE);
        intent.putExtra(EXTRA_SHOW_CAMERA, showCamera);
        intent.putExtra(EXTRA_ENABLE_PREVIEW, enablePreview);
        intent.putExtra(EXTRA_ENABLE_CROP, enableCrop);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void registerRequestHandler() {
    }

    /** The pictures of the gallery folders, newest first. */
    private void loadImages() {
        List<File> found = new ArrayList<>();
        // DCIM first, then Pictures; the sort below decides the final order anyway.
        collect(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), found);
        collect(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), found);
        Collections.sort(found, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                // Descending by modification time: for a at 100 and b at 200 the result is
                // positive, so b comes first. Collections.sort is stable, so equal times keep the
                // folder walk's order.
                return Long.compare(b.lastModified(), a.lastModified());
            }
        });
        for (File f : found) {
            images.add(f.getAbsolutePath());
        }
    }

    /**
     * Adds every picture file under dir, descending into each subfolder with no depth limit. A
     * null dir, or one whose listing fails, adds nothing. The extension test is case-insensitive
     * because of the lowercasing, so IMG_1.JPG counts.
     */
    private static void collect(File dir, List<File> found) {
        File[] files = dir == null ? null : dir.listFiles();
        if (files == null) {
            return;
        }
        for (File f : files) {
            String name = f.getName().toLowerCase();
            if (f.isDirectory()) {
                collect(f, found);
            } else if (name.endsWith(".jpg") || name.endsWith(".jpeg") || name.endsWith(".png") || name.endsWith(".gif")
                    || name.endsWith(".webp")) {
                found.add(f);
            }
        }
    }

    private void toggle(String path) {
        // Single mode returns just this path as a one-element list and ignores selected.
        if (selectMode == MODE_SINGLE) {
            ArrayList<String> one = new ArrayList<>();
            one.add(path);
            done(one);
            return;
        }
        if (selected.contains(path)) {
            selected.remove(path);
        } else if (selected.size() >= maxSelectNum) {
            toast(getString(R.string.image_selector_max, maxSelectNum));
        } else {
            selected.add(path);
        }
        // getView sets each box from selected, so this redraw is what brings every box in line
        // with the change.
        adapter.notifyDataSetChanged();
        refreshDone();
    }

    private void refreshDone() {
        btnDone.setEnabled(!selected.isEmpty());
        btnDone.setText(getString(R.string.image_selector_done, selected.size(), maxSelectNum));
    }

    /**
     * Sends paths as "images" and the 原图 box as "PicOriginal", then closes the picker.
     */
    private void done(ArrayList<String> paths) {
        Intent result = new Intent();
        result.putStringArrayListExtra("images", paths);
        result.putExtra("PicOriginal", cbOriginal.isChecked());
        setResult(RESULT_OK, result);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful camera result with a filePath extra finishes; a cancel leaves the
        // picker open with its selection intact.
        if (requestCode == REQ_CAMERA && resultCode == RESULT_OK && data != null && data.getStringExtra("filePath") != null) {
            ArrayList<String> taken = new ArrayList<>();
            taken.add(data.getStringExtra("filePath"));
            done(taken);
        }
    }

    private class ImageAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return images.size();
        }

        @Override
        public Object getItem(int position) {
            return images.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled cell keeps its old content, so the picture, box state and listener are
            // all set again below.
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.item_image_selector, parent, false);
            }
            final String path = images.get(position);
            ImageView image = (ImageView) convertView.findViewById(R.id.iv_image_selector_item);
            Glide.with(ImageSelectorActivity.this).load(new File(path)).centerCrop().into(image);
            CheckBox check = (CheckBox) convertView.findViewById(R.id.cb_image_selector_item);
            check.setVisibility(selectMode == MODE_SINGLE ? View.GONE : View.VISIBLE);
            check.setChecked(selected.contains(path));
            // A click on the box flips it by itself first; the redraw in toggle then resets it
            // from selected, so a pick refused at the limit shows unchecked again.
            View.OnClickListener onClick = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggle(path);
                }
            };
            check.setOnClickListener(onClick);
            convertView.setOnClickListener(onClick);
            return convertView;
        }
    }
}
