/*
 * Shows the details of one chat file and hands its download to another screen. It reads the name,
 * size and web path from the intent extras and shows the file's icon, name and formatted size. The
 * open button can only be pressed when the web path is non-empty. Its click starts
 * DownloadActivity with the same name and size and passes the path as "url".
 */
package com.dorlaria.chat.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorlaria.R;
import com.dorlaria.activity.BaseActivity;
import com.dorlaria.activity.DownloadActivity;
import com.dorlaria.utils.StringUtils;

/**
 * A file of a message or a meeting: its icon, name and size (extras fileName, fileSize, webPath, fileClientId,
 * msgClientId); the button downloads it from its webPath (DownloadActivity).
 */
public class ChatFileDetailActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat_file_detail);
        final String fileName = getIntent().getStringExtra("fileName");
        // A missing size extra becomes 0, which is formatted like any other size.
        final long fileSize = getIntent().getLongExtra("fileSize", 0);
        final String webPath = getIntent().getStringExtra("webPath");
        createCenterTitle(fileName);
        ((ImageView) findViewById(R.id.img_file_icon)).setImageResource(DownloadActivity.getFileType(fileName));
        ((TextView) findViewById(R.id.tv_file_name)).setText(fileName);
        ((TextView) findViewById(R.id.tv_file_size)).setText(StringUtils.formatFileSize(fileSize));
        View open = findViewById(R.id.btn_file_open);
        // A null or empty web path leaves the button disabled, so the click listener never starts
        // a download without an address.
        open.setEnabled(!StringUtils.isNullOrEmpty(webPath));
        open.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ChatFileDetailActivity.this, DownloadActivity.class);
                intent.putExtra("fileName", fileName);
                intent.putExtra("fileSize", fileSize);
                // The path goes out under the key "url", not "webPath".
                intent.putExtra("url", webPath);
                startActivity(intent);
            }
        });
    }

    @Override
    protected void registerRequestHandler() {
    }
}
