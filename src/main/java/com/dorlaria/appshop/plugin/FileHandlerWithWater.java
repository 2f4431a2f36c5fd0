package com.dorlaria.appshop.plugin;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.dorlaria.file.FilePathConstants;
import com.dorlaria.file.FileUtils;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Uploads a page's pictures with a watermark: the values of the watermark object (mObject), one line each in its
 * order, are written in white with a dark shadow at the bottom left of each picture (a copy, saved in the app's
 * picture cache); the copies are then uploaded as {@link FileHandlerRunnable} does, with its result. A picture that
 * can't be read gets the error "<path> is not a picture!".
 */
public class FileHandlerWithWater implements Runnable {
    public List<String> filePath;
    public JSONObject mObject;
    public CordovaInterface cordova;
    public CallbackContext callbackContext;

    @Override
    public void run() {
        List<String> lines = new ArrayList<>();
        if (mObject != null) {
            Iterator<String> keys = mObject.keys();
            while (keys.hasNext()) {
                String value = mObject.optString(keys.next());
                if (value.length() > 0) {
                    lines.add(value);
                }
            }
        }
        List<String> marked = new ArrayList<>();
        for (String path : filePath) {
            String copy = mark(path, lines);
            if (copy == null) {
                callbackContext.error(path + " is not a picture!");
                return;
            }
            marked.add(copy);
        }
        FileHandlerRunnable upload = new FileHandlerRunnable();
        upload.filePath = marked;
        upload.cordova = cordova;
        upload.callbackContext = callbackContext;
        upload.run();
    }

    private static String mark(String path, List<String> lines) {
        Bitmap source;
        try (java.io.InputStream in = new java.io.BufferedInputStream(new java.io.FileInputStream(path))) {
            source = BitmapFactory.decodeStream(in);
        } catch (java.io.IOException e) {
            return null;
        }
        if (source == null) {
            return null;
        }
        Bitmap bitmap = source.copy(Bitmap.Config.ARGB_8888, true);
        source.recycle();
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.WHITE);
        paint.setTextSize(Math.max(12, bitmap.getWidth() / 30f));
        paint.setShadowLayer(2, 1, 1, Color.BLACK);
        float lineHeight = paint.getTextSize() * 1.3f;
        float y = bitmap.getHeight() - lineHeight * (lines.size() - 1) - paint.getTextSize() / 2;
        for (String line : lines) {
            canvas.drawText(line, paint.getTextSize() / 2, y, paint);
            y += lineHeight;
        }
        String copy = FileUtils.saveBitmapToFile(FilePathConstants.APP_IMAGE_CACHE_PATH, bitmap,
                "water_" + System.currentTimeMillis() + "_" + new java.io.File(path).getName().replaceAll("\\.[^.]*$", "") + ".jpg");
        bitmap.recycle();
        return copy;
    }
}
