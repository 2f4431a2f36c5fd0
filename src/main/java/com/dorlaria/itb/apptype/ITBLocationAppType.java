/*
 * Sends a location as a LOCATION message. A click opens LocationSelectActivity for result 2001.
 * onActivityResult reads the coordinates, address, name and a snapshot image path. sendLocMsg
 * registers an upload record for that image, posts a local message with the record's client id and
 * the location fields, then passes the record to compressPic. compressPic and its background task
 * use the same 300000-byte rule and thumbnail steps as photo sending.
 */
package com.dorlaria.itb.apptype;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.View;

import com.dorlaria.R;
import com.dorlaria.activity.LocationSelectActivity;
import com.dorlaria.app.VPClient;
import com.dorlaria.beans.gen.MpPhysicalFiles;
import com.dorlaria.chat.keyboard.interfaces.IITBAppDetail;
import com.dorlaria.chat.manager.VPIMClient;
import com.dorlaria.db.ClientIdGen;
import com.dorlaria.db.DAOUtils;
import com.dorlaria.file.BlockReader;
import com.dorlaria.utils.ImageUtils;
import com.dorlaria.utils.StringUtils;

import java.io.File;

import org.json.JSONObject;

/**
 * <pre>
 *     desc   : 位置挂件视图
 * </pre>
 */
public class ITBLocationAppType extends ITBBaseAppType implements IITBAppDetail {

    @Override
    public void onClick(Context mContext, View view) {
        this.mContext = mContext;
        // The context is cast to Activity to start the picker for a result, so only an Activity
        // works here.
        Intent intent = new Intent(this.mContext, LocationSelectActivity.class);
        ((Activity) this.mContext).startActivityForResult(intent, 2001);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 2001 && resultCode == Activity.RESULT_OK) {
            // Missing coordinates default to 0.0 and missing strings to null. The locName extra is
            // passed in as strLocation.
            sendLocMsg(data.getDoubleExtra("latitude", 0),
                    data.getDoubleExtra("longitude", 0),
                    data.getStringExtra("locAddress"),
                    data.getStringExtra("locImage"),
                    data.getStringExtra("locName"));
        }
    }

    /**
     * 发送位置消息
     *
     * @param latitude    纬度
     * @param locAddress  位置地址
     * @param locImage    位置截图
     * @param longitude   经度
     * @param strLocation 位置名称
     */
    private void sendLocMsg(double latitude, double longitude, String locAddress,
                            String locImage, String strLocation) {
        if (mITBActivityInfo != null && mIITBAddMsgListener != null) {
            // The snapshot path locImage becomes the upload file, under the category LOCTION, with
            // a new client id generated from the user id.
            MpPhysicalFiles mpPhysicalFiles = VPIMClient.getInstance().getDefaultUploadFile(locImage,
                    "CHAT", "LOCTION",
                    ClientIdGen.genIdByUserAndPrefix(VPClient.getUserId()), VPClient.getUserId());
            // Without an upload record nothing is sent, not even the coordinates.
            if (mpPhysicalFiles == null) return;
            try {
                JSONObject jsonObject = new JSONObject();
                // The image is referenced by imgClientId and imagePath, and the same client id
                // keys the message in sendLocalMsgListener.
                jsonObject.put("imgClientId", mpPhysicalFiles.clientId);
                jsonObject.put("imagePath", mpPhysicalFiles.localPath);
                jsonObject.put("latitude", latitude);
                jsonObject.put("longitude", longitude);
                jsonObject.put("locAddress", locAddress);
                jsonObject.put("locName", strLocation);
                mIITBAddMsgListener.sendLocalMsgListener(mpPhysicalFiles.clientId,
                        mITBActivityInfo.getId(), VPClient.getUserId(), mITBActivityInfo.getModuleType(),
                        "LOCATION", 0, 3, jsonObject.toString(),
                        VPClient.getInstance().getApplicationContext().
                                getResources().getString(R.string.input_display_location));
                compressPic(mpPhysicalFiles);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Uses a strict 300000-byte threshold: a 180,000-byte snapshot uploads right away, while a
     * 400,000-byte one is replaced by a thumbnail first.
     */
    protected void compressPic(MpPhysicalFiles mpPhysicalFiles) {
        if (mpPhysicalFiles == null)
            return;
        //判断是否需要压缩
        if (mpPhysicalFiles.getFileSize() > 300000) {// 大于300kb
            // 图片文件压缩
            new PicCompressAsyncTask().execute(mpPhysicalFiles);
        } else {
            if (mIITBAddMsgListener != null) {
                mIITBAddMsgListener.uploadFile(mpPhysicalFiles);
            }
        }
    }

    /**
     * 图片压缩
     */
    public class PicCompressAsyncTask extends
            AsyncTask<MpPhysicalFiles, Integer, MpPhysicalFiles> {

        @Override
        protected MpPhysicalFiles doInBackground(MpPhysicalFiles... params) {
            MpPhysicalFiles mpPhysicalFiles = params[0];
            String cameraPicPath = mpPhysicalFiles.localPath;
            String thumbnailPath = ImageUtils.getThumbnailImage(
                    mContext, cameraPicPath);
            // An empty thumbnail path leaves the record unchanged, so the original snapshot is
            // uploaded.
            if (!StringUtils.isNullOrEmpty(thumbnailPath)) {
                File thumbnailFile = new File(thumbnailPath);
                int blockNo = BlockReader.getBlockCount(thumbnailFile);
                mpPhysicalFiles.setBlockNo(blockNo);
                mpPhysicalFiles.setFileName(thumbnailFile.getName());
                mpPhysicalFiles.setLocalPath(thumbnailPath);
                mpPhysicalFiles.setFileSize(thumbnailFile.length());
                // The record is saved again with the thumbnail's block count, name, path and size
                // before onPostExecute uploads it.
                DAOUtils.saveEntity(mpPhysicalFiles, 2);
            }

            return mpPhysicalFiles;
        }

        @Override
        protected void onPostExecute(final MpPhysicalFiles mpPhysicalFiles) {
            super.onPostExecute(mpPhysicalFiles);
            // Runs on the main thread and uploads through whichever listener is set at that time.
            if (mIITBAddMsgListener != null) {
                mIITBAddMsgListener.uploadFile(mpPhysicalFiles);
            }
        }
    }
}
