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
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The queue of files waiting to go to the server: one at a time, each file in the blocks {@link BlockReader} counts,
 * each block POSTed to {@code MP_UPLOAD_URL?clientId=..&fileName=..&fileSize=..&blockNo=i&blockCount=n} (the body
 * is the block). The server answers each block with {@code {"errCode":"S"}}, the last one also with the file's
 * webPath. After each block an {@link UploadNotifyEvent} tells the progress. When the upload ends, on the main
 * thread: the record gets the webPath and is stored (if the server has the file), an event tells that the upload is
 * complete (done or failed), and the upload-receive manager is told (it sends the message that waits for the file).
 */
public class UploadQueueMgr {
    private static final String TAG = "UploadQueueMgr";
    private static UploadQueueMgr instance;

    private final ExecutorService queue = Executors.newSingleThreadExecutor();
    private final Handler main = new Handler(Looper.getMainLooper());
    /** The clientIds of the files queued and not yet up. */
    private final Set<String> pending = new HashSet<>();

    /** Told after each block that the server took. */
    public interface ProgressListener {
        void onProgress(long uploadSize, long totalSize);
    }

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
        synchronized (pending) {
            pending.add(file.clientId);
        }
        DAOUtils.saveEntity(file, 8);
        queue.execute(new Runnable() {
            @Override
            public void run() {
                final String webPath = upload(file, null);
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        synchronized (pending) {
                            pending.remove(file.clientId);
                        }
                        if (webPath != null) {
                            file.webPath = webPath;
                            DAOUtils.saveEntity(file, 8);
                        }
                        EventBus.getDefault().post(new UploadNotifyEvent(UploadNotifyEvent.EVENT_COMPLETE,
                                file.clientId, file.sourceCode, file.fileSize, file.fileSize));
                        VPClient.getInstance().getUploadFileReceiveManager().onUploaded(file, webPath != null);
                    }
                });
            }
        });
    }

    /** Whether the file is queued and not yet up. */
    public boolean isPending(String clientId) {
        synchronized (pending) {
            return pending.contains(clientId);
        }
    }

    /**
     * Uploads the file block by block on the calling thread (not the main thread); the file's webPath on the server,
     * or null when it could not be uploaded.
     */
    public String upload(MpPhysicalFiles file, ProgressListener listener) {
        try {
            File local = new File(file.localPath);
            BlockReader reader = new BlockReader(local);
            int blockCount = reader.getBlockCount();
            long total = local.length();
            long sent = 0;
            String webPath = null;
            for (int i = 0; i < blockCount; i++) {
                byte[] block = reader.readBlock(i);
                String url = UrlConstants.MP_UPLOAD_URL + "?clientId=" + URLEncoder.encode(file.clientId, "UTF-8")
                        + "&fileName=" + URLEncoder.encode(local.getName(), "UTF-8") + "&fileSize=" + total
                        + "&blockNo=" + i + "&blockCount=" + blockCount;
                JSONObject reply = post(url, block);
                if (!"S".equals(reply.optString("errCode"))) {
                    Log.w(TAG, "upload of " + file.clientId + " refused: " + reply.optString("errMsg"));
                    return null;
                }
                sent += block.length;
                if (listener != null) {
                    listener.onProgress(sent, total);
                }
                EventBus.getDefault().post(new UploadNotifyEvent(UploadNotifyEvent.EVENT_PROGRESS, file.clientId,
                        file.sourceCode, sent, total));
                if (i == blockCount - 1) {
                    webPath = reply.optString("webPath", null);
                }
            }
            return webPath;
        } catch (Exception e) {
            Log.w(TAG, "upload of " + file.clientId, e);
            return null;
        }
    }

    private static JSONObject post(String url, byte[] body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/octet-stream");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body);
            }
            ByteArrayOutputStream answer = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) > 0) {
                    answer.write(buffer, 0, n);
                }
            }
            return new JSONObject(answer.toString("UTF-8"));
        } finally {
            connection.disconnect();
        }
    }
}
