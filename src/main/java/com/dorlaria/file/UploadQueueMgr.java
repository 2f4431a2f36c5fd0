package com.dorlaria.file;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.dorlaria.app.VPClient;
import com.dorlaria.beans.gen.MpPhysicalFiles;
import com.dorlaria.db.DAOUtils;
import com.dorlaria.request.UrlConstants;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The queue of files waiting to go to the server: one at a time, each file's bytes are POSTed to
 * {@code MP_UPLOAD_URL?clientId=..&fileName=..}, answered by {@code {"errCode":"S","webPath":...}}. The record gets
 * the webPath and is stored; the upload-receive manager is told on the main thread (it sends the message that
 * waits for the file).
 */
public class UploadQueueMgr {
    private static final String TAG = "UploadQueueMgr";
    private static UploadQueueMgr instance;

    private final ExecutorService queue = Executors.newSingleThreadExecutor();
    private final Handler main = new Handler(Looper.getMainLooper());

    public static synchronized UploadQueueMgr getIntance() {
        if (instance == null) {
            instance = new UploadQueueMgr();
        }
        return instance;
    }

    public void addPendingFile(final MpPhysicalFiles file) {
        if (file == null) {
            return;
        }
        DAOUtils.saveEntity(file, 8);
        queue.execute(new Runnable() {
            @Override
            public void run() {
                final String webPath = upload(file);
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        if (webPath != null) {
                            file.webPath = webPath;
                            DAOUtils.saveEntity(file, 8);
                        }
                        VPClient.getInstance().getUploadFileReceiveManager().onUploaded(file, webPath != null);
                        if (webPath != null) {
                            long size = new File(file.localPath).length();
                            EventBus.getDefault().post(new UploadNotifyEvent(UploadNotifyEvent.EVENT_COMPLETE,
                                    file.clientId, file.sourceCode, size, size));
                        }
                    }
                });
            }
        });
    }

    /** The file's webPath on the server, or null when it could not be uploaded. */
    private String upload(MpPhysicalFiles file) {
        HttpURLConnection connection = null;
        try {
            File local = new File(file.localPath);
            String url = UrlConstants.MP_UPLOAD_URL + "?clientId=" + URLEncoder.encode(file.clientId, "UTF-8")
                    + "&fileName=" + URLEncoder.encode(local.getName(), "UTF-8");
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/octet-stream");
            try (InputStream in = new FileInputStream(local); OutputStream out = connection.getOutputStream()) {
                copy(in, out);
            }
            ByteArrayOutputStream answer = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                copy(in, answer);
            }
            JSONObject reply = new JSONObject(answer.toString("UTF-8"));
            if ("S".equals(reply.optString("errCode"))) {
                return reply.getString("webPath");
            }
            Log.w(TAG, "upload of " + file.clientId + " refused: " + reply.optString("errMsg"));
        } catch (Exception e) {
            Log.w(TAG, "upload of " + file.clientId, e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return null;
    }

    private static void copy(InputStream in, OutputStream out) throws java.io.IOException {
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
    }
}
