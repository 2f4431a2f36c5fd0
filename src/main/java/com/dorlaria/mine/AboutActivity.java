/*
 * Shows the app's name and version and a QR code for its newest release. onCreate fills the title
 * and version line and calls initQRcode, which shows a mask and sends request 363.
 * registerRequestHandler maps that ID to the two named handlers below, and both hide the mask
 * before showing the QR code or a toast.
 */
package com.dorlaria.mine;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.NoConnectionError;
import com.dorlaria.R;
import com.dorlaria.activity.BaseActivity;
import com.dorlaria.app.VPClient;
import com.dorlaria.beans.gen.MpAppHisV;
import com.dorlaria.chat.manager.QrCodeManager;
import com.dorlaria.request.RequestErrorEvent;
import com.dorlaria.utils.DeviceUtils;

import java.util.HashMap;

/**
 * 关于页面
 */

public class AboutActivity extends BaseActivity {
    protected TextView tvVersion;
    protected ImageView imgQrcode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        // The setting_about string is a format with one placeholder, filled by the app name.
        String title = String.format(getString(R.string.setting_about),
                getString(R.string.app_name));
        createCenterTitle(title);

        tvVersion = ((TextView) findViewById(R.id.tv_about_version));
        tvVersion.setText(
                getString(R.string.app_name) + " "
                        + DeviceUtils.getVersionName());
        // Returning false leaves the long click unconsumed.
        tvVersion.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return false;
            }
        });
        imgQrcode = (ImageView) findViewById(R.id.img_about_qrcode);
        initQRcode();
    }
    
    public void initQRcode() {
        getAppLastHisByPackage(VPClient.getUserId(), "ANDROID", VPClient.getInstance().getApplicationContext().getPackageName());
    }
    
    /***
     * 获取应用最新版本记录
     * @param userId  用户id
     * @param osName 系统类型
     * @param pkgName 包名XX.XX.AA
     */
    protected void getAppLastHisByPackage(long userId, String osName, String pkgName) {
        showMask(null, getString(R.string.dialog_feedback_checkapp));
        // Parameters go as alternating key/value entries: osName, userId and pkgName.
        VPClient.sendRequest(363,
                new Object[] { "osName", osName, "userId", userId, "pkgName", pkgName });
    }
    
    @Override
    protected void registerRequestHandler() {
        // The strings are the names of the public handler methods below; renaming either method
        // without changing these entries separates it from request 363.
        requestCompleteListener.put(363,
                "getAppLastHisByPackageAboutSuccess");
        requestErrorListener.put(363,
                "getAppLastHisByPackageAboutFail");
    }
    
    public void getAppLastHisByPackageAboutSuccess(HashMap<String, Object> params) {
        hideMask();
        // Outcomes: errCode S with a non-empty appUrl shows a QR code, S without a URL leaves the
        // image unchanged, and E toasts errMsg or the generic error. Any other code does nothing,
        // and a null or empty map toasts the generic error.
        if (params != null && params.size() > 0) {
            String errCode = String.valueOf(params.get("errCode"));
            if (!TextUtils.isEmpty(errCode) && "S".equalsIgnoreCase(errCode)) {
                MpAppHisV his = (MpAppHisV) params.get("his");
                if(his != null && !TextUtils.isEmpty(his.appUrl)) {
                    QrCodeManager qrCodeManager = new QrCodeManager();
                    //创建一个默认尺寸的二维码
                    Bitmap mBitmap = qrCodeManager.generateQRCode(his.appUrl);
                    //展示二维码图片
                    imgQrcode.setImageBitmap(mBitmap);
                }
            } else if (!TextUtils.isEmpty(errCode) && "E".equalsIgnoreCase(errCode)) {
                String errMsg = (String) params.get("errMsg");
                errMsg = TextUtils.isEmpty(errMsg)
                        ? getString(R.string.request_error) : errMsg;
                Toast.makeText(this, errMsg, Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.request_error), Toast.LENGTH_SHORT).show();
        }
    }
    
    public void getAppLastHisByPackageAboutFail(RequestErrorEvent requestError) {
        hideMask();
        // A NoConnectionError replaces the message with the no-network text; any other failure
        // keeps its own message unless it is empty, in which case the generic error text is shown.
        if (requestError != null && requestError.exception != null && (requestError.exception instanceof NoConnectionError)) {
            requestError.errMsg = VPClient.getInstance().getApplicationContext().getString(R.string.request_nonetwork);
        }
        requestError.errMsg = TextUtils.isEmpty(requestError.errMsg)
                ? getString(R.string.request_error) : requestError.errMsg;
        Toast.makeText(this, requestError.errMsg, Toast.LENGTH_SHORT).show();
    }
}
