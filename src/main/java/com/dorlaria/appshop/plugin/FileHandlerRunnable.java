package com.dorlaria.appshop.plugin;

import com.dorlaria.app.VPClient;
import com.dorlaria.beans.gen.MpPhysicalFiles;
import com.dorlaria.chat.manager.VPIMClient;
import com.dorlaria.db.ClientIdGen;
import com.dorlaria.db.DAOUtils;
import com.dorlaria.file.UploadQueueMgr;
import com.dorlaria.utils.StringUtils;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.List;

/**
 * Uploads a page's files (filePath) one after the other, in blocks, to MP_UPLOAD_URL (source "H5"). With
 * callProgress (the name of a function of the page), each block that is up calls it with
 * {@code {filePath, uploadSize, totalSize}}. At the end the page's call gets
 * {@code {files: [{filePath, clientId, fileName, fileSize, webPath}]}}, or, when a file is missing or can't be
 * uploaded, the error "<path> upload failed!" (the files before it are up).
 */
public class FileHandlerRunnable implements Runnable {
    public List<String> filePath;
    public CallbackContext callbackContext;
    public CordovaInterface cordova;
    public CordovaWebView webView;
    public String callProgress;

    @Override
    public void run() {
        JSONArray files = new JSONArray();
        try {
            for (final String path : filePath) {
                long userId = VPClient.getUserId();
                MpPhysicalFiles record = VPIMClient.getInstance().getDefaultUploadFile(path, "H5", "FILE",
                        ClientIdGen.genIdByUserAndPrefix(userId), userId);
                String webPath = record == null ? null : UploadQueueMgr.getIntance().upload(record,
                        new UploadQueueMgr.ProgressListener() {
                            @Override
                            public void onProgress(long uploadSize, long totalSize) {
                                reportProgress(path, uploadSize, totalSize);
                            }
                        });
                if (webPath == null) {
                    callbackContext.error(path + " upload failed!");
                    return;
                }
                record.webPath = webPath;
                DAOUtils.saveEntity(record, 8);
                JSONObject file = new JSONObject();
                file.put("filePath", path);
                file.put("clientId", record.clientId);
                file.put("fileName", new File(path).getName());
                file.put("fileSize", record.fileSize);
                file.put("webPath", webPath);
                files.put(file);
            }
            callbackContext.success(new JSONObject().put("files", files));
        } catch (JSONException e) {
            callbackContext.error(e.getMessage());
        }
    }

    private void reportProgress(String path, long uploadSize, long totalSize) {
        if (StringUtils.isNullOrEmpty(callProgress) || webView == null) {
            return;
        }
        try {
            JSONObject progress = new JSONObject();
            progress.put("filePath", path);
            progress.put("uploadSize", uploadSize);
            progress.put("totalSize", totalSize);
            webView.sendJavascript(callProgress + "(" + progress + ")");
        } catch (JSONException e) {
            // not reported
        }
    }
}
