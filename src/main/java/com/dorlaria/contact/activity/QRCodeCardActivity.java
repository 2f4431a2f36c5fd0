package com.dorlaria.contact.activity;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorlaria.R;
import com.dorlaria.activity.BaseActivity;
import com.dorlaria.beans.gen.MpUsers;
import com.dorlaria.chat.manager.QrCodeManager;
import com.dorlaria.db.DAOUtils;

/**
 * A user's QR card (extras isMine, targetUserId): his name over a QR code of "X-ADDFRIEND:{"userId":id}", the
 * user-card form of the group code (QrCodeManager.getGroupQrcodeBitmap).
 */
public class QRCodeCardActivity extends BaseActivity {
    /** The QR text of a user card: the prefix, then the user's id as JSON. */
    public static final String QR_PREFIX_ADD_FRIEND = "X-ADDFRIEND:";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qr_code_card);
        boolean isMine = getIntent().getBooleanExtra("isMine", false);
        long targetUserId = getIntent().getLongExtra("targetUserId", 0);
        createCenterTitle(getString(isMine ? R.string.my_qr_code : R.string.user_qr_code));
        MpUsers user = DAOUtils.getEntity(MpUsers.class, targetUserId);
        ((TextView) findViewById(R.id.tv_qr_name)).setText(user == null || TextUtils.isEmpty(user.userName) ? "" : user.userName);
        Bitmap code = new QrCodeManager().generateQRCode(QR_PREFIX_ADD_FRIEND + "{\"userId\":" + targetUserId + "}");
        if (code != null) {
            ((ImageView) findViewById(R.id.img_qr_code)).setImageBitmap(code);
        }
    }

    @Override
    protected void registerRequestHandler() {
    }
}
