/*
 * Lets the user pick a file and sends it as a FILE message. A click opens the file picker with
 * request code 102, and onActivityResult checks the returned path before calling toSendFile.
 * toSendFile sends files up to the size limit at once and asks for confirmation above it.
 * sendFileMsg registers an upload record, posts a local message carrying the record's client id,
 * then asks the listener to upload the file.
 */
package com.dorlaria.itb.apptype;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.Toast;

import com.dorlaria.R;
import com.dorlaria.app.VPClient;
import com.dorlaria.beans.gen.MpPhysicalFiles;
import com.dorlaria.chat.keyboard.interfaces.IITBAppDetail;
import com.dorlaria.chat.manager.VPIMClient;
import com.dorlaria.db.ClientIdGen;
import com.dorlaria.utils.FileSelectUtils;
import com.dorlaria.widget.PublicDialog;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class ITBFileAppType extends ITBBaseAppType implements IITBAppDetail {
    //文件尺寸上限
    protected long limitFileSize = 5 * 1024 * 1024;

    @Override
    public void onClick(Context mContext, View view) {
        this.mContext = mContext;
        // The context must be an Activity because of the cast; 102 is the request code matched in
        // onActivityResult.
        FileSelectUtils.selectFile((Activity) mContext, 102);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK && requestCode == 102) {
            String filePath = data.getStringExtra("filePath");
            if (mITBActivityInfo != null && mIITBAddMsgListener != null && filePath != null && new File(filePath).exists()) {
                toSendFile(filePath);
            } else {
                Toast.makeText(mContext, mContext.getString(R.string.itb_file_select_error), Toast.LENGTH_SHORT).show();
            }
        }
    }

    public void toSendFile(String filePath) {
        if (mITBActivityInfo != null && mIITBAddMsgListener != null && filePath != null && new File(filePath).exists()) {
            long size = new File(filePath).length();
            // The dialog appears only when the size is strictly greater than 5 * 1024 * 1024 =
            // 5,242,880 bytes, so a file of exactly 5,242,880 bytes is sent directly.
            if (size > limitFileSize) {
                showUploadFileDialog(filePath);
            } else {
                sendFileMsg(filePath);
            }
        } else {
            Toast.makeText(mContext, mContext.getString(R.string.itb_file_select_error), Toast.LENGTH_SHORT).show();
        }
    }

    protected void showUploadFileDialog(final String filePath) {
        if (mContext == null || mITBActivityInfo == null || mIITBAddMsgListener == null || filePath == null || !(new File(filePath).exists())) {
            Toast.makeText(mContext, mContext.getString(R.string.itb_file_select_error), Toast.LENGTH_SHORT).show();
            return;
        }
        final File fileTemp = new File(filePath);
        PublicDialog publicDialog = new PublicDialog(mContext);
        publicDialog.setTitle(mContext.getString(R.string.dialog_title));
        // The size is shown in whole megabytes by integer division, e.g. 7,500,000 / 1024 / 1024 =
        // 7.
        publicDialog.setContent(String.format(mContext.getString(R.string.dialog_itb_file_limit_size), fileTemp.length() / 1024 / 1024));//单位M
        publicDialog.setLeftButton(mContext.getString(R.string.dialog_sure));
        // Only the confirm button is wired here; confirming sends the file at the path captured by
        // this listener.
        publicDialog.setLeftButtonClick(new PublicDialog.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendFileMsg(filePath);
            }
        });
        publicDialog.showDialog();
    }

    /*
    *发送文件
     */

    protected void sendFileMsg(String filePath) {
        // The checks run again because this method can also run later from the dialog callback,
        // when the chat info, the listener or the file may have changed.
        if (mITBActivityInfo != null && mIITBAddMsgListener != null && filePath != null && new File(filePath).exists()) {
            // Each send gets a fresh client id generated from the current user id, and that id
            // links the local message to its upload record.
            MpPhysicalFiles mpPhysicalFiles = VPIMClient.getInstance().getDefaultUploadFile(filePath, "CHAT", "FILE", ClientIdGen.genIdByUserAndPrefix(VPClient.getUserId()), VPClient.getUserId());
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("clientId", mpPhysicalFiles.clientId);
                jsonObject.put("webPath", mpPhysicalFiles.localPath);
                jsonObject.put("fileName", mpPhysicalFiles.fileName);
                jsonObject.put("fileSize", mpPhysicalFiles.fileSize);
                // Posts the message locally first, under the record's client id, and only then
                // asks the listener to upload the same record. At this point webPath carries the
                // local path.
                mIITBAddMsgListener.sendLocalMsgListener(mpPhysicalFiles.clientId, mITBActivityInfo.getId(), VPClient.getUserId(), mITBActivityInfo.getModuleType(), "FILE", 0, 3, jsonObject.toString(), VPClient.getInstance().getApplicationContext().getResources().getString(R.string.input_display_file));
                if (mIITBAddMsgListener != null) {
                    mIITBAddMsgListener.uploadFile(mpPhysicalFiles);
                }
            } catch (JSONException e) {
                // If building the JSON fails, the exception is only printed and neither the
                // message nor the upload goes out.
                e.printStackTrace();
            }
        } else {
            Toast.makeText(mContext, mContext.getString(R.string.itb_file_select_error), Toast.LENGTH_SHORT).show();
        }
    }
}
