/*
 * Builds QR code bitmaps with ZXing. A group invitation payload, or any given text, is encoded
 * into a 400 by 400 matrix. The matrix is painted black on white into an ARGB bitmap and then
 * enlarged by a factor chosen from the screen density. A private helper paints a 50 by 50 portrait
 * into the middle of an existing code bitmap.
 */
package com.dorlaria.chat.manager;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.dorlaria.app.VPClient;
import com.dorlaria.beans.gen.MpGroups;
import com.dorlaria.utils.LogUtils;
import com.dorlaria.utils.StringUtils;

import java.io.UnsupportedEncodingException;

public class QrCodeManager {

    public Bitmap getGroupQrcodeBitmap(MpGroups group){
        if(group == null){
            LogUtils.e("QrCodeManager.getGroupQrcodeBitmap params group is Empty");
            return null;
        }
        // Empty flags default to needConfirm "N" and allowApplyJoin "Y". The text is built by
        // concatenation with the values unquoted, so a reader of the code must accept exactly this
        // layout and key spelling.
        String needConfirm = StringUtils.isNullOrEmpty(group.needConfirm) ? "N" : group.needConfirm;
        String allowApplyJoin = StringUtils.isNullOrEmpty(group.allowApplyJoin) ? "Y" : group.allowApplyJoin;
        String text = "X-ADDTOGROUP:{\"groupId\":"
                + group.groupId
                + ",\"needConfirm\":"+needConfirm
                +",\"allowJion\":"+allowApplyJoin
                +",\"invitationFrom\":"+ VPClient.getUserId()+"}";
        return generateQRCode(text);
    }

    /**
     * 生成二维码
     * @param content
     * @return
     */
    public Bitmap generateQRCode(String content) {
        if (TextUtils.isEmpty(content)) {
            LogUtils.e("QrCodeManager.generateQRCode params content is Empty");
            return null;
        }
        try {
            // Re-reading the GBK bytes as ISO-8859-1 maps each byte to one char. ZXing's default
            // ISO-8859-1 byte mode then writes the GBK bytes unchanged into the code. An encoding
            // or writer error is printed and null is returned.
            BitMatrix matrix = new MultiFormatWriter().encode(
                    new String(content.getBytes("GBK"), "iso-8859-1"),
                    BarcodeFormat.QR_CODE, 400, 400);
            return matrixToBitmap( matrix);
        } catch (WriterException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return null;
    }

    private void createQRCodeBitmapWithPortrait(Bitmap qrBitmap,Bitmap portrait) {
        // The portrait is scaled to 50 by 50 pixels and drawn centred. For a 400 pixel wide code
        // the left edge is (400 - 50) / 2 = 175. The code bitmap must be mutable for a Canvas to
        // draw on it.
        final int IMAGE_HALFWIDTH = 25;
        int w = portrait.getWidth();
        int h = portrait.getHeight();
        float scaleWidth = (float) (IMAGE_HALFWIDTH * 2) / w;
        float scaleHeight = (float) (IMAGE_HALFWIDTH * 2) / h;
        Matrix matrix = new Matrix();
        matrix.postScale(scaleWidth, scaleHeight);
        Bitmap newPortrait = Bitmap.createBitmap(portrait, 0, 0, w, h, matrix, true);

        int dst_left = (qrBitmap.getWidth() - IMAGE_HALFWIDTH * 2) / 2;
        int dst_top = (qrBitmap.getHeight() - IMAGE_HALFWIDTH * 2) / 2;

        Rect dst = new Rect(dst_left, dst_top, dst_left + IMAGE_HALFWIDTH * 2, dst_top + IMAGE_HALFWIDTH * 2);
        Canvas canvas = new Canvas(qrBitmap);
        Rect src = new Rect(0,0,IMAGE_HALFWIDTH*2,IMAGE_HALFWIDTH*2);
        canvas.drawBitmap(newPortrait, src, dst, null);
    }

    private Bitmap matrixToBitmap(BitMatrix matrix) {
        int w = matrix.getWidth();
        int h = matrix.getHeight();
        int[] rawData = new int[w * h];

        // i runs over columns (x) and j over rows (y), so the index x + y * width fills the
        // row-major array that setPixels expects.
        for (int i = 0; i < w; i++) {
            for (int j = 0; j < h; j++) {
                int color = Color.WHITE;
                if (matrix.get(i, j)) {
                    color = Color.BLACK;
                }
                rawData[i + (j * w)] = color;
            }
        }

        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(rawData, 0, w, 0, 0, w, h);
        return scaleBitmap(bitmap);
    }

    private Bitmap scaleBitmap(Bitmap bitmap){
        Resources r = VPClient.getInstance().getApplicationContext().getResources();
        DisplayMetrics displayMetrics = r.getDisplayMetrics();
        float scaleW = 0;
        float scaleH = 0;
        // A density of 2.5 or more scales by 1.5, so 400 pixels become 600. A density above 1.5
        // and below 2.5 scales by 1.2, giving 480. A density of 1.5 or less keeps 1.0.
        if (displayMetrics.density >= 2.5) {
            scaleW = 1.5f;
            scaleH = 1.5f;
        } else if (2.5 > displayMetrics.density && displayMetrics.density > 1.5) {
            scaleW = 1.2f;
            scaleH = 1.2f;
        } else if (displayMetrics.density <= 1.5) {
            scaleW = 1f;
            scaleH = 1f;
        }
        Matrix matrix = new Matrix();
        matrix.postScale(scaleW,scaleH);
        return Bitmap.createBitmap(bitmap,0,0,bitmap.getWidth(),bitmap.getHeight(),matrix,true);
    }
}
