/*
 * Lets the user pick photos and sends each one as an IMAGE message. A click opens the photo picker
 * with request code 101. onActivityResult walks the returned paths and reads each image's
 * dimensions. It registers an upload record, posts a local message with that record's client id,
 * then either uploads the original or hands it to compressPic. Files over 300000 bytes are shrunk
 * to a thumbnail in a background task whose completion starts the upload; smaller ones upload at
 * once.
 */
package com.dorlaria.itb.apptype;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.View;

import com.dorlaria.R;
import com.dorlaria.app.VPClient;
import com.dorlaria.beans.gen.MpPhysicalFiles;
import com.dorlaria.chat.keyboard.interfaces.IITBAppDetail;
import com.dorlaria.chat.manager.VPIMClient;
import com.dorlaria.db.ClientIdGen;
import com.dorlaria.db.DAOUtils;
import com.dorlaria.file.BlockReader;
import com.dorlaria.utils.CameraUtils;
import com.dorlaria.utils.ImageUtils;
import com.dorlaria.utils.StringUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <pre>
 *     desc   : 图片挂件视图
 * </pre>
 */
public class ITBImageAppType extends ITBBaseAppType implements IITBAppDetail {

    @Override
    public void onClick(Context mContext, View view) {
        this.mContext = mContext;
        // The cast requires an Activity context; 101 is the request code checked in
        // onActivityResult.
        CameraUtils.selectPhoto(101, (Activity) mContext, 9);
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 101 && resultCode == Activity.RESULT_OK && data != null && data.hasExtra("images")) {
            ArrayList<String> images = data.getStringArrayListExtra("images");
            if (mITBActivityInfo != null && mIITBAddMsgListener != null && images != null && images.size() > 0) {
                //获取是否选中原图
                boolean isPicOriginal = data.getBooleanExtra("PicOriginal", false);
                // Each path is handled on its own, so an empty or missing path skips only that
                // image and the rest are still sent.
                for (int i = 0; i < images.size(); i++) {
                    if (TextUtils.isEmpty(images.get(i)) || !new File(images.get(i)).exists()) {
                        continue;
                    }
                    String imagePath = images.get(i);
                    Bitmap bitmap = null;
                    try {
                        // The decode is used only for width and height. If it fails, the message
                        // is sent without those two keys.
                        bitmap = readBitMap(mContext, new File(imagePath));
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    }
                    // Each image gets its own client id, so each message matches its own upload
                    // record.
                    MpPhysicalFiles mpPhysicalFiles = VPIMClient.getInstance().getDefaultUploadFile(images.get(i), "CHAT", "IMAGE", ClientIdGen.genIdByUserAndPrefix(VPClient.getUserId()), VPClient.getUserId());
                    try {
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("clientId", mpPhysicalFiles.clientId);
                        jsonObject.put("webPath", mpPhysicalFiles.localPath);
                        if (bitmap != null) {
                            jsonObject.put("width", bitmap.getWidth());
                            jsonObject.put("height", bitmap.getHeight());
                        }
                        mIITBAddMsgListener.sendLocalMsgListener(mpPhysicalFiles.clientId, mITBActivityInfo.getId(), VPClient.getUserId(), mITBActivityInfo.getModuleType(), "IMAGE", 0, 3, jsonObject.toString(), VPClient.getInstance().getApplicationContext().getResources().getString(R.string.input_display_pic));
                        // When the original is requested, the file is uploaded unchanged.
                        // Otherwise compressPic decides by size whether to upload now or after
                        // making a thumbnail.
                        if (isPicOriginal) {
                            if (mIITBAddMsgListener != null) {
                                mIITBAddMsgListener.uploadFile(mpPhysicalFiles);
                            }
                        } else {
                            compressPic(mpPhysicalFiles);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Decodes the whole file with RGB_565, which takes two bytes per pixel instead of four for
     * ARGB_8888. The stream is closed in finally, whether decoding returns or throws, and a close
     * failure is only printed.
     */
    public static Bitmap readBitMap(Context context, File filePath) throws FileNotFoundException {

        BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inPreferredConfig = Bitmap.Config.RGB_565;
        opt.inPurgeable = true;
        opt.inInputShareable = true;
        //获取资源图片
        InputStream is = new FileInputStream(filePath);
        try {
            return BitmapFactory.decodeStream(is, null, opt);
        } finally {
            try {
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 图片压缩
     *
     * @param mpPhysicalFiles MpPhysicalFiles 图片数据
     */
    protected void compressPic(MpPhysicalFiles mpPhysicalFiles) {
        if (mpPhysicalFiles == null) return;
        //判断是否需要压缩
        if (mpPhysicalFiles.getFileSize() > 300000) {//大于300kb
            // The threshold is strict: a 250,000-byte image uploads directly, while a
            // 1,200,000-byte one goes through the background task.
            new PicCompressAsyncTask().execute(mpPhysicalFiles);
        } else {
            if (mIITBAddMsgListener != null) {
                mIITBAddMsgListener.uploadFile(mpPhysicalFiles);
            }
        }
    }

    /**
     * As an inner class, the task reads the outer mContext and mIITBAddMsgListener, so it uses
     * their values at the time it runs.
     */
    public class PicCompressAsyncTask extends AsyncTask<MpPhysicalFiles, Integer, MpPhysicalFiles> {

        @Override
        protected MpPhysicalFiles doInBackground(MpPhysicalFiles... params) {
            MpPhysicalFiles mpPhysicalFiles = params[0];
            String cameraPicPath = mpPhysicalFiles.localPath;
            String thumbnailPath = ImageUtils.getThumbnailImage(mContext, cameraPicPath);
            // With no thumbnail path, the record stays as it is and the original is uploaded.
            // Otherwise the block count, name, path and size switch to the thumbnail, and the
            // record is saved before returning.
            if (!StringUtils.isNullOrEmpty(thumbnailPath)) {
                File thumbnailFile = new File(thumbnailPath);
                int blockNo = BlockReader.getBlockCount(thumbnailFile);
                mpPhysicalFiles.setBlockNo(blockNo);
                mpPhysicalFiles.setFileName(thumbnailFile.getName());
                mpPhysicalFiles.setLocalPath(thumbnailPath);
                mpPhysicalFiles.setFileSize(thumbnailFile.length());
                DAOUtils.saveEntity(mpPhysicalFiles, 2);
            }

            return mpPhysicalFiles;
        }

        /**
         * Runs on the main thread after the background work and uploads the record, which points
         * at the thumbnail if one was made. The message posted earlier still holds the original
         * webPath.
         */
        @Override
        protected void onPostExecute(final MpPhysicalFiles mpPhysicalFiles) {
            super.onPostExecute(mpPhysicalFiles);
            if (mIITBAddMsgListener != null) {
                mIITBAddMsgListener.uploadFile(mpPhysicalFiles);
            }
        }
    }
}
