/*
 * Records a video, then turns the saved file into a "VIDEO" chat message with a thumbnail. onClick
 * launches capture under request code 204. onActivityResult picks up the returned "filePath",
 * grabs a frame as the thumbnail, creates upload records for the video and the thumbnail, and
 * sends a JSON payload as a local message. Both records are tied to that message in the upload
 * manager. compressPic then uploads the thumbnail, shrinking it first on a background task when it
 * is large. Frame and duration come from MediaMetadataRetriever.
 */
package com.dorlaria.itb.apptype;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.View;

import com.dorlaria.R;
import com.dorlaria.app.VPClient;
import com.dorlaria.beans.gen.AbstractMsgHis;
import com.dorlaria.beans.gen.MpPhysicalFiles;
import com.dorlaria.chat.keyboard.interfaces.IITBAppDetail;
import com.dorlaria.chat.manager.VPIMClient;
import com.dorlaria.db.ClientIdGen;
import com.dorlaria.db.DAOUtils;
import com.dorlaria.file.BlockReader;
import com.dorlaria.file.FilePathConstants;
import com.dorlaria.file.FileUtils;
import com.dorlaria.utils.CameraUtils;
import com.dorlaria.utils.ImageUtils;
import com.dorlaria.utils.StringUtils;

import java.io.File;

import org.json.JSONObject;

/**
 * 底部工具栏功能菜单处理
 * 视频录制
 */

public class ITBVideoAppType extends ITBBaseAppType implements IITBAppDetail {

    @Override
    public void onClick(Context mContext, View view) {
        this.mContext = mContext;
        // The stored context is cast to Activity, so the click must come from an Activity context.
        // 204 is the request code that onActivityResult checks for.
        CameraUtils.takeVideo(204, (Activity) this.mContext, 10000L);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 204 && resultCode == Activity.RESULT_OK) {
            if (resultCode == Activity.RESULT_OK) {
                if (data != null && data.hasExtra("filePath")) {
                    String fileName = data.getStringExtra("filePath");
                    if (mITBActivityInfo != null && mIITBAddMsgListener != null && !StringUtils.isNullOrEmpty(fileName) && !TextUtils.isEmpty(fileName)) {
                        File fs = new File(fileName);
                        if (fs.exists()) {
                            Bitmap bitmap = null;
                            try {
                                // A failed frame grab is caught here and leaves bitmap null. The
                                // message is still built, just without width and height.
                                bitmap = getVideoThumbnail(fileName);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            String videoThumbImage = FileUtils.saveBitmapToFile(FilePathConstants.APP_IMAGE_ROOT_PATH, bitmap, null);
                            // Each record gets a fresh client id generated from the current user.
                            // The thumbnail's id is also passed first to sendLocalMsgListener
                            // below.
                            MpPhysicalFiles videofile = VPIMClient.getInstance().getDefaultUploadFile(fileName, "CHAT", "VIDEO", ClientIdGen.genIdByUserAndPrefix(VPClient.getUserId()), VPClient.getUserId());
                            MpPhysicalFiles thumFile = VPIMClient.getInstance().getDefaultUploadFile(videoThumbImage, "CHAT", "VIDEOTHUMBNAIL", ClientIdGen.genIdByUserAndPrefix(VPClient.getUserId()), VPClient.getUserId());
                            try {
                                JSONObject jsonObject = new JSONObject();
                                jsonObject.put("videoClientId", videofile.clientId);
                                jsonObject.put("videoWebPath", videofile.localPath);
                                jsonObject.put("videoSize", videofile.fileSize);
                                // A missing duration makes Long.parseLong throw. The catch below
                                // swallows it, and then no message is sent and nothing is
                                // uploaded.
                                jsonObject.put("duration", getVideoDuration(fileName));
                                jsonObject.put("thumbnailCilentId", thumFile.clientId);
                                jsonObject.put("thumbnailWebPath", thumFile.localPath);
                                if (bitmap != null) {
                                    jsonObject.put("width", bitmap.getWidth());
                                    jsonObject.put("height", bitmap.getHeight());
                                }
                                AbstractMsgHis chatPrivateMessage = mIITBAddMsgListener.sendLocalMsgListener(thumFile.clientId, mITBActivityInfo.getId(), VPClient.getUserId(), mITBActivityInfo.getModuleType(), "VIDEO", 0L, 3L, jsonObject.toString(),
                                        VPClient.getInstance().getApplicationContext().getResources().getString(R.string.input_display_video));
                                if (chatPrivateMessage != null) {
                                    // Maps both the video's and the thumbnail's client id to this
                                    // one message in the upload manager.
                                    VPClient.getInstance().getUploadFileReceiveManager().addFileMsgInfo(videofile.clientId, chatPrivateMessage, chatPrivateMessage.moduleType);
                                    VPClient.getInstance().getUploadFileReceiveManager().addFileMsgInfo(thumFile.clientId, chatPrivateMessage, chatPrivateMessage.moduleType);
                                }
                                // Runs even when sendLocalMsgListener returned null, so the
                                // thumbnail upload goes ahead either way.
                                compressPic(thumFile, videofile);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Shrinks the first file via ImageUtils.getThumbnailImage, points its block count, name, path
     * and size at the new file, saves it, and then returns both files. Only the first is uploaded,
     * in onPostExecute. With fewer than two inputs it returns null and nothing is uploaded.
     */
    public class PicCompressAsyncTask extends AsyncTask<MpPhysicalFiles, Integer, MpPhysicalFiles[]> {
        @Override
        protected MpPhysicalFiles[] doInBackground(MpPhysicalFiles... params) {
            if (null != params && params.length > 1) {
                MpPhysicalFiles file = params[0];
                String localPath = file.localPath;
                String strFlag = ImageUtils.getThumbnailImage(mContext, localPath);
                // An empty result means no shrunk file was made. The original thumbnail record is
                // then returned and uploaded unchanged.
                if (!StringUtils.isNullOrEmpty(strFlag)) {
                    File fs = new File(strFlag);
                    file.setBlockNo(BlockReader.getBlockCount(fs));
                    file.setFileName(fs.getName());
                    file.setLocalPath(strFlag);
                    file.setFileSize(fs.length());
                    DAOUtils.saveEntity(file, 2);
                }
                return new MpPhysicalFiles[]{file, params[1]};
            }
            return null;
        }


        @Override
        protected void onPostExecute(MpPhysicalFiles[] result) {
            super.onPostExecute(result);
            if (mIITBAddMsgListener != null
                    && null != result && result.length > 1) {
                mIITBAddMsgListener.uploadFile(result[0]);
            }
        }
    }

    /**
     * Null inputs stop here. Example: a thumbnail of size 450000 exceeds 300000 and goes through
     * PicCompressAsyncTask first, while one of size 120000 is uploaded at once.
     */
    protected void compressPic(MpPhysicalFiles filePic, MpPhysicalFiles videoFile) {
        if (null == filePic || null == videoFile) {
            return;
        }
        if (filePic.getFileSize() > 300000L) {
            new PicCompressAsyncTask().execute(new MpPhysicalFiles[]{filePic, videoFile});
        } else {
            if (mIITBAddMsgListener != null)
                mIITBAddMsgListener.uploadFile(filePic);
        }
    }

    //视频封面
    public Bitmap getVideoThumbnail(String videoPath) {
        if (StringUtils.isNullOrEmpty(videoPath))
            return null;

        MediaMetadataRetriever media = new MediaMetadataRetriever();

        // setDataSource can throw for an unreadable path. The finally block still releases the
        // retriever, and the exception reaches the caller's catch.
        try {
            media.setDataSource(videoPath);

            // With no time argument, the retriever chooses which frame to return.
            return media.getFrameAtTime();
        } finally {
            try {
                media.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    //视频时长
    public long getVideoDuration(String videoPath) throws java.io.IOException {
        if (StringUtils.isNullOrEmpty(videoPath))
            return 0;

        MediaMetadataRetriever retriever = new MediaMetadataRetriever();

        try {
            retriever.setDataSource(videoPath);

            String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            return Long.parseLong(duration);
        } finally {
            retriever.release();
        }
    }
}
