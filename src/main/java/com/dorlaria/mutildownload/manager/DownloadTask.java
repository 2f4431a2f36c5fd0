/*
 * Downloads one URL into a file for any number of listeners. run calls open, which follows up to
 * five redirects, streams the body into a ".tmp" file beside the target, checks the byte count and
 * then renames the temp file to the final name. Start, finish and error reach listeners on the
 * main thread through mainHandler. Progress reaches them twice: first directly on the downloading
 * thread, then posted to the main thread. The running flag is shared with DownloadTaskManager,
 * which sets it before queuing; run clears it at the end whatever the outcome.
 */
package com.dorlaria.mutildownload.manager;

import android.os.Handler;
import android.os.Looper;

import com.dorlaria.mutildownload.interfaces.TaskListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * One file download over HTTP(S) into {@code folder/fileName}. The file is written under a temporary name and
 * renamed when complete, so a file with the final name is always whole. Run by {@link DownloadTaskManager}.
 */
public class DownloadTask implements Runnable {
    /**
     * Used as both the connect and the read timeout of every hop, so a read that stalls for 30 s
     * fails the download.
     */
    private static final int TIMEOUT_MS = 30000;
    /**
     * open makes at most MAX_REDIRECTS + 1 = 6 requests: the original plus five redirects.
     */
    private static final int MAX_REDIRECTS = 5;

    private final String id;
    private final String url;
    private final String folder;
    private final String fileName;
    /**
     * A copy-on-write list lets the download thread and the main thread iterate while another
     * thread registers a listener, each loop seeing a snapshot.
     */
    private final List<TaskListener> listeners = new CopyOnWriteArrayList<>();
    /**
     * Bound to the main looper, so posted callbacks run on the UI thread whichever thread built
     * the task.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Volatile because the manager sets it on the caller's thread and run clears it on the
     * executor thread.
     */
    private volatile boolean running;

    DownloadTask(String id, String url, String folder, String fileName) {
        this.id = id;
        this.url = url;
        this.folder = folder;
        this.fileName = fileName;
    }

    public void registerTaskListener(TaskListener listener) {
        // Null is ignored and an equal listener is not added twice, so each listener gets each
        // event once.
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    String getId() {
        return id;
    }

    boolean isRunning() {
        return running;
    }

    void setRunning(boolean running) {
        this.running = running;
    }

    @Override
    public void run() {
        // Set here too, so a direct call to run also marks the task busy.
        running = true;
        File dir = new File(folder);
        File target = new File(dir, fileName);
        // The temp file sits in the same folder, so renameTo only moves a name within one
        // directory.
        File temp = new File(dir, fileName + ".tmp");
        HttpURLConnection connection = null;
        try {
            if (!dir.exists() && !dir.mkdirs()) {
                throw new IOException("can't create folder " + dir);
            }
            connection = open(url);
            // This is -1 when the server sends no length; total <= 0 then keeps progress at 0 and
            // skips the length check below.
            final long total = connection.getContentLength();
            // Posted before the first byte is read, with 0 for progress and received.
            postStart(total);
            long received = 0;
            int lastProgress = 0;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(temp);
            try {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                    received += n;
                    // Long arithmetic keeps received * 100 from overflowing. Example: total 20000,
                    // after one 8192-byte read, 8192 * 100 / 20000 = 40.
                    int progress = total > 0 ? (int) (received * 100 / total) : 0;
                    // Notifies only when the whole percent changes, so there are at most 100
                    // progress calls. A download of unknown length, or one that never reaches 1%,
                    // sends none.
                    if (progress != lastProgress) {
                        lastProgress = progress;
                        notifyProgress(progress, received, total);
                    }
                }
            } finally {
                // Both streams are closed even when a read or write throws, and the temp file is
                // closed before the size check and the rename.
                out.close();
                in.close();
            }
            // A connection that closes early just ends the read loop, so without this check a
            // cut-off body would be renamed into place.
            if (total > 0 && received != total) {
                throw new IOException("download ended after " + received + " of " + total + " bytes");
            }
            // An older file with the final name is removed so the rename can take its place; if it
            // can't be removed, the new download is dropped.
            if (target.exists() && !target.delete()) {
                throw new IOException("can't replace " + target);
            }
            if (!temp.renameTo(target)) {
                throw new IOException("can't rename " + temp + " to " + target);
            }
            postFinish(received);
        } catch (final Exception e) {
            // Every failure removes the partial temp file, including failures from open, the size
            // check or the rename.
            temp.delete();
            postError(e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
            // Cleared in finally so DownloadTaskManager.start can queue the task again after
            // success or failure.
            running = false;
        }
    }

    /** Opens a GET, following redirects also between http and https (HttpURLConnection does not). */
    private HttpURLConnection open(String address) throws IOException {
        String location = address;
        // i runs from 0 to 5, six attempts in all.
        for (int i = 0; i <= MAX_REDIRECTS; i++) {
            HttpURLConnection connection = (HttpURLConnection) new URL(location).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            // Built-in following is off, so every hop, including a switch between http and https,
            // goes through this loop.
            connection.setInstanceFollowRedirects(false);
            // This sends the request and reads the status line; a network failure throws
            // IOException here.
            int code = connection.getResponseCode();
            // 307 and 308 are written as numbers because HttpURLConnection has no constants for
            // them.
            if (code == HttpURLConnection.HTTP_MOVED_PERM || code == HttpURLConnection.HTTP_MOVED_TEMP
                    || code == HttpURLConnection.HTTP_SEE_OTHER || code == 307 || code == 308) {
                String next = connection.getHeaderField("Location");
                connection.disconnect();
                if (next == null) {
                    throw new IOException("redirect without location from " + location);
                }
                // A relative Location is resolved against the current URL: a Location of /b/c.zip
                // after a request for /a on some host becomes /b/c.zip on that same host.
                location = new URL(new URL(location), next).toString();
                continue;
            }
            // Any other status, 206 or 204 included, is a failure; the connection is closed before
            // throwing.
            if (code != HttpURLConnection.HTTP_OK) {
                connection.disconnect();
                throw new IOException("HTTP " + code + " from " + location);
            }
            return connection;
        }
        // Reached only when all six responses were redirects.
        throw new IOException("too many redirects from " + address);
    }

    private void postStart(final long total) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (TaskListener listener : listeners) {
                    listener.notifyStart(id, folder, fileName, total, 0, 0);
                }
            }
        });
    }

    /**
     * The back-thread call runs synchronously on the download thread, so a slow listener slows the
     * download; the same values are then posted to the main thread.
     */
    private void notifyProgress(final int progress, final long received, final long total) {
        for (TaskListener listener : listeners) {
            listener.notifyProgressInBackThread(id, progress, received, total);
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (TaskListener listener : listeners) {
                    listener.notifyProgress(id, progress, received, total);
                }
            }
        });
    }

    /**
     * Here total is the count of bytes actually received.
     */
    private void postFinish(final long total) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (TaskListener listener : listeners) {
                    listener.notifyFinish(id, folder, fileName, total);
                }
            }
        });
    }

    private void postError(final Exception e) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (TaskListener listener : listeners) {
                    listener.notifyError(id, e);
                }
            }
        });
    }
}
