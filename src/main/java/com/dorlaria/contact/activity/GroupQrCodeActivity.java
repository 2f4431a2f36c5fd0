/*
 * Reads the MpGroups from extra "group" and shows its name, or empty text when the extra is
 * missing. The bitmap from QrCodeManager is set on the image only when one is returned.
 */
package com.dorlaria.contact.activity;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorlaria.R;
import com.dorlaria.activity.BaseActivity;
import com.dorlaria.beans.gen.MpGroups;
import com.dorlaria.chat.manager.QrCodeManager;

/**
 * A group's QR card (extra group, an MpGroups): its name over the code that QrCodeManager makes for joining it.
 */
public class GroupQrCodeActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qr_code_card);
        createCenterTitle(getString(R.string.group_qr_code));
        MpGroups group = (MpGroups) getIntent().getSerializableExtra("group");
        ((TextView) findViewById(R.id.tv_qr_name)).setText(group == null ? "" : group.groupName);
        Bitmap code = new QrCodeManager().getGroupQrcodeBitmap(group);
        // A null bitmap leaves the image view as the layout defines it.
        if (code != null) {
            ((ImageView) findViewById(R.id.img_qr_code)).setImageBitmap(code);
        }
    }

    @Override
    protected void registerRequestHandler() {
    }
}
