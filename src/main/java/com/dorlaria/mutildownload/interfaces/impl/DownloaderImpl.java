/*
 * Runs one task across pool threads: start queues a ConnectTask, which then queues a DownloadTask
 * for each unfinished segment on the same executor. mActiveTasks counts tasks not yet ended, and
 * every task passes through taskEnded; the last one decides the outcome from mStatus, reports one
 * terminal event, then notifies the destroy listener on the main thread. pause, cancel and fail
 * only change mStatus, and workers notice the change between buffer reads. Counters are guarded by
 * the object lock, while status and header values are volatile for unlocked reads.
 */
package com.dorlaria.mutildownload.interfaces.impl;

import android.os.Handler;
import android.os.Looper;

import com.dorlaria.mutildownload.DownloadConfiguration;
import com.dorlaria.mutildownload.DownloadException;
import com.dorlaria.mutildownload.DownloadRequest;
import com.dorlaria.mutildownload.db.ThreadInfo;
import com.dorlaria.mutildownload.db.ThreadInfoDao;
import com.dorlaria.mutildownload.interfaces.DownloadResponse;
import com.dorlaria.mutildownload.interfaces.Downloader;
import com.dorlaria.mutildownload.util.MutiDowL;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;

/**
 * 多线程下载器。先连接一次（Range: bytes=0-0）得到文件长度和服务器是否支持分段；支持时把文件分成
 * {@link DownloadConfiguration#getThreadNum()} 段，各段一个线程用 Range 请求下载，写入同一个临时文件
 * （folder/fileName.download）的对应位置，每写一块就把该线程的进度存进数据库（{@link ThreadInfoDao}）。暂停或失败后再次
 * 下载同一标志的任务时，从记录的位置续传；全部完成后临时文件改成 fileName，记录删除。服务器不支持分段时用一个线程从头下载。
 */
public class DownloaderImpl implements Downloader {
    /**
     * Connect and read timeout in milliseconds; a read stalled longer throws and fails the task.
     */
    private static final int TIMEOUT_MS = 15000;
    /**
     * Bytes per read; also the step at which a pause or cancel is noticed and progress is saved.
     */
    private static final int BUFFER_SIZE = 8192;
    private static final String TEMP_SUFFIX = ".download";

    /**
     * States 1 to 3 count as running (see isRunning); 4 to 7 are final outcomes.
     */
    private static final int STATUS_STARTED = 1;
    private static final int STATUS_CONNECTING = 2;
    private static final int STATUS_DOWNLOADING = 3;
    private static final int STATUS_COMPLETED = 4;
    private static final int STATUS_PAUSED = 5;
    private static final int STATUS_CANCELED = 6;
    private static final int STATUS_FAILED = 7;

    private final DownloadRequest mRequest;
    private final DownloadResponse mResponse;
    private final ExecutorService mExecutor;
    private final ThreadInfoDao mThreadInfoDao;
    private final String mTag;
    private final DownloadConfiguration mConfig;
    private final OnDownloaderDestroyedListener mListener;
    /**
     * Main-looper handler used only for the destroy listener, separate from the response's
     * delivery.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final File mTempFile;

    /**
     * Volatile because workers read the status in their loops without the lock.
     */
    private volatile int mStatus;
    private volatile long mLength;
    private volatile boolean mAcceptRanges;
    // 以下字段由 this 保护
    private long mFinished;
    /**
     * Starts at -1 so the first progress call always reports, even at 0%.
     */
    private int mLastProgress = -1;
    /**
     * The ConnectTask plus the DownloadTasks that have not yet gone through taskEnded.
     */
    private int mActiveTasks;
    /**
     * First failure recorded while running; taskEnded reports it.
     */
    private DownloadException mError;

    public DownloaderImpl(DownloadRequest request, DownloadResponse response, ExecutorService executor,
                          ThreadInfoDao threadInfoDao, String tag, DownloadConfiguration config,
                          OnDownloaderDestroyedListener listener) {
        mRequest = request;
        mResponse = response;
        mExecutor = executor;
        mThreadInfoDao = threadInfoDao;
        mTag = tag;
        mConfig = config;
        mListener = listener;
        mTempFile = new File(request.getFolder(), request.getFileName() + TEMP_SUFFIX);
    }

    @Override
    public boolean isRunning() {
        int status = mStatus;
        return status == STATUS_STARTED || status == STATUS_CONNECTING || status == STATUS_DOWNLOADING;
    }

    @Override
    public synchronized void start() {
        // onStarted is called on the caller's thread, under the lock, before any task runs.
        mStatus = STATUS_STARTED;
        mResponse.onStarted();
        mStatus = STATUS_CONNECTING;
        // Set to 1 for the ConnectTask rather than incremented, which assumes no task from an
        // earlier run is still alive.
        mActiveTasks = 1;
        mExecutor.execute(new ConnectTask());
    }

    @Override
    public void pause() {
        stop(STATUS_PAUSED);
    }

    @Override
    public void cancel() {
        stop(STATUS_CANCELED);
    }

    /** 正在运行的线程读完手上的一块后停下，最后一个停下的线程报告结果。 */
    private synchronized void stop(int status) {
        // Only a running download changes state; a pause after a failure leaves STATUS_FAILED, so
        // the failure is still reported.
        if (isRunning()) {
            mStatus = status;
        }
    }

    /**
     * Each call opens a fresh GET; a given range is the inclusive "first-last" form without the
     * "bytes=" prefix.
     */
    private HttpURLConnection open(String range) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(mRequest.getUrl()).openConnection();
        connection.setConnectTimeout(TIMEOUT_MS);
        connection.setReadTimeout(TIMEOUT_MS);
        connection.setRequestMethod("GET");
        if (range != null) {
            connection.setRequestProperty("Range", "bytes=" + range);
        }
        return connection;
    }

    /** 连接：文件长度、是否支持分段，然后分配下载线程。 */
    private class ConnectTask implements Runnable {
        @Override
        public void run() {
            try {
                mResponse.onConnecting();
                // Asks for byte 0 only. A server that honors ranges answers 206 with a
                // Content-Range such as "bytes 0-0/1234", one that doesn't answers 200 with the
                // full length, and any other code fails.
                HttpURLConnection connection = open("0-0");
                try {
                    int code = connection.getResponseCode();
                    if (code == HttpURLConnection.HTTP_PARTIAL) {
                        mAcceptRanges = true;
                        mLength = totalOf(connection.getHeaderField("Content-Range"));
                    } else if (code == HttpURLConnection.HTTP_OK) {
                        mAcceptRanges = false;
                        // getContentLengthLong gives -1 for an unknown length; mLength < 0 then
                        // switches off the length checks further on.
                        mLength = connection.getContentLengthLong();
                    } else {
                        throw new DownloadException("HTTP " + code + " from " + mRequest.getUrl());
                    }
                } finally {
                    // The probe connection is closed before downloading, without reading its body.
                    connection.disconnect();
                }
                // A pause or cancel during the probe stops here, and taskEnded in finally reports
                // it.
                if (mStatus != STATUS_CONNECTING) {
                    return;
                }
                mResponse.onConnected(mLength, mAcceptRanges);
                // prepare runs outside the lock, so its file and database work doesn't block pause
                // or cancel.
                List<ThreadInfo> threadInfos = prepare();
                synchronized (DownloaderImpl.this) {
                    // Checked again under the lock because a pause may have arrived during
                    // prepare. Holding the lock while queuing also keeps any DownloadTask's
                    // taskEnded from seeing the count reach zero before every segment is queued.
                    if (mStatus != STATUS_CONNECTING) {
                        return;
                    }
                    mStatus = STATUS_DOWNLOADING;
                    // Resumed bytes count before the first report; segments with 300 and 500 saved
                    // bytes start the total at 800.
                    for (ThreadInfo info : threadInfos) {
                        mFinished += info.getFinished();
                    }
                    progress(0);
                    for (ThreadInfo info : threadInfos) {
                        // Only unfinished segments get a thread; if every saved segment is
                        // complete, none starts and this task's own taskEnded completes the
                        // download. With an unknown length of -1, the single segment always
                        // starts.
                        if (mLength < 0 || info.getFinished() < info.getEnd() - info.getStart()) {
                            mActiveTasks++;
                            mExecutor.execute(new DownloadTask(info));
                        }
                    }
                }
            } catch (Exception e) {
                // Every failure, including a bad status code, goes through fail, and taskEnded in
                // finally always balances the count.
                fail(e);
            } finally {
                taskEnded();
            }
        }

        /** "bytes 0-0/1234" → 1234. */
        private long totalOf(String contentRange) throws DownloadException {
            // Takes the text after the last '/'. A missing header (null) or a "*" total throws a
            // RuntimeException, which becomes a DownloadException.
            try {
                return Long.parseLong(contentRange.substring(contentRange.lastIndexOf('/') + 1).trim());
            } catch (RuntimeException e) {
                throw new DownloadException("bad Content-Range " + contentRange);
            }
        }
    }

    /**
     * 续传时用数据库里的线程记录（同一地址、首尾相接覆盖整个文件、临时文件还在且长度相同），否则重新分段、存记录、
     * 建好临时文件。
     */
    private List<ThreadInfo> prepare() throws IOException {
        File folder = mRequest.getFolder();
        if (!folder.exists() && !folder.mkdirs()) {
            throw new IOException("can't create folder " + folder);
        }
        List<ThreadInfo> infos = new ArrayList<>();
        if (!mAcceptRanges) {
            // Without range support, one segment covers [0, length) and no record is saved, so a
            // later start downloads from the beginning.
            infos.add(new ThreadInfo(0, mTag, mRequest.getUrl(), 0, mLength, 0));
            // Truncates any old temp file to empty; the single thread grows it from offset 0.
            createTempFile(0);
            return infos;
        }
        // Saved rows come sorted by id, the order isResumable expects.
        List<ThreadInfo> saved = mThreadInfoDao.getThreadInfos(mTag);
        if (isResumable(saved)) {
            return saved;
        }
        // Stale rows go before new ones are inserted, since the table allows duplicates.
        mThreadInfoDao.delete(mTag);
        // At least 1 and at most one thread per byte: 3 configured threads on a 2-byte file give
        // 2, and a 0-byte file gives 1.
        int threadNum = (int) Math.max(1, Math.min(mConfig.getThreadNum(), mLength));
        // Length 10 with 3 threads gives average 3 and segments [0,3), [3,6), [6,10); the last
        // segment takes the remainder.
        long average = mLength / threadNum;
        for (int i = 0; i < threadNum; i++) {
            long start = average * i;
            long end = i == threadNum - 1 ? mLength : start + average;
            ThreadInfo info = new ThreadInfo(i, mTag, mRequest.getUrl(), start, end, 0);
            mThreadInfoDao.insert(info);
            infos.add(info);
        }
        // The temp file gets its full length up front, so each thread can seek to its own offset
        // and isResumable can compare sizes later.
        createTempFile(mLength);
        return infos;
    }

    private boolean isResumable(List<ThreadInfo> saved) {
        // The temp file must exist with exactly the length the server reports now; a changed size
        // forces a fresh split.
        if (saved.isEmpty() || !mTempFile.isFile() || mTempFile.length() != mLength) {
            return false;
        }
        // Segments must chain from 0 without gaps, with finished within [0, end - start]; [0,3),
        // [3,6), [6,10) pass for length 10, while a missing middle row fails.
        long next = 0;
        for (ThreadInfo info : saved) {
            if (!mRequest.getUrl().equals(info.getUri()) || info.getStart() != next
                    || info.getFinished() < 0 || info.getFinished() > info.getEnd() - info.getStart()) {
                return false;
            }
            next = info.getEnd();
        }
        return next == mLength;
    }

    private void createTempFile(long length) throws IOException {
        // "rw" creates the file if missing; setLength then truncates or extends it.
        RandomAccessFile file = new RandomAccessFile(mTempFile, "rw");
        try {
            file.setLength(length);
        } finally {
            file.close();
        }
    }

    /** 一个线程：下载 [start + finished, end) 这一段。 */
    private class DownloadTask implements Runnable {
        private final ThreadInfo mInfo;

        DownloadTask(ThreadInfo info) {
            mInfo = info;
        }

        @Override
        public void run() {
            HttpURLConnection connection = null;
            RandomAccessFile file = null;
            try {
                // Resumes at start + finished; segment [3,6) with 1 byte done requests "4-5".
                long from = mInfo.getStart() + mInfo.getFinished();
                // Without range support no Range header is sent, and the whole body is written
                // from offset 0.
                connection = open(mAcceptRanges ? from + "-" + (mInfo.getEnd() - 1) : null);
                int code = connection.getResponseCode();
                // A 200 answer to a range request would carry the wrong bytes, so any code other
                // than the expected one fails.
                if (code != (mAcceptRanges ? HttpURLConnection.HTTP_PARTIAL : HttpURLConnection.HTTP_OK)) {
                    throw new DownloadException("HTTP " + code + " from " + mRequest.getUrl());
                }
                InputStream in = connection.getInputStream();
                file = new RandomAccessFile(mTempFile, "rw");
                file.seek(from);
                byte[] buffer = new byte[BUFFER_SIZE];
                int n;
                // Status is checked before each read, so a stop takes effect after at most one
                // buffer; every byte read is written and saved first, so the stored count matches
                // the file.
                while (mStatus == STATUS_DOWNLOADING && (n = in.read(buffer)) != -1) {
                    file.write(buffer, 0, n);
                    mInfo.setFinished(mInfo.getFinished() + n);
                    if (mAcceptRanges) {
                        // Saved per buffer only with range support; without it there is no record
                        // to resume from.
                        mThreadInfoDao.update(mTag, mInfo.getId(), mInfo.getFinished());
                    }
                    progress(n);
                }
                // When the stream ends early with a known length, a short segment is an error;
                // with an unknown length, whatever arrived is accepted. A stopped thread is not
                // checked.
                if (mStatus == STATUS_DOWNLOADING && mLength >= 0
                        && mInfo.getFinished() != mInfo.getEnd() - mInfo.getStart()) {
                    throw new DownloadException("thread " + mInfo.getId() + " got " + mInfo.getFinished() + " of "
                            + (mInfo.getEnd() - mInfo.getStart()) + " bytes");
                }
            } catch (Exception e) {
                fail(e);
            } finally {
                if (file != null) {
                    try {
                        file.close();
                    } catch (IOException e) {
                        // A close error also counts, unless the download has already stopped.
                        fail(e);
                    }
                }
                if (connection != null) {
                    connection.disconnect();
                }
                taskEnded();
            }
        }
    }

    /**
     * Synchronized because all threads add to the same total. For 512 of 2048 bytes it reports 25;
     * another 8 bytes still gives 25, so nothing is sent. 100L keeps the product in long
     * arithmetic.
     */
    private synchronized void progress(long bytes) {
        mFinished += bytes;
        int progress = mLength > 0 ? (int) (100L * mFinished / mLength) : 0;
        if (progress != mLastProgress) {
            mLastProgress = progress;
            mResponse.onProgress(mFinished, mLength, progress);
        }
    }

    /** 第一个错误使全部线程停下；暂停或取消之后的错误不算。 */
    private synchronized void fail(Exception e) {
        MutiDowL.e("download " + mTag + " failed", e);
        // Only the first error while running is kept; later ones are only logged.
        if (isRunning()) {
            mStatus = STATUS_FAILED;
            // String.valueOf turns a null message into the text "null".
            mError = e instanceof DownloadException ? (DownloadException) e : new DownloadException(String.valueOf(e.getMessage()), e);
        }
    }

    private synchronized void taskEnded() {
        // Every task except the last returns here; the last one decides the outcome while holding
        // the lock.
        if (--mActiveTasks > 0) {
            return;
        }
        // Still downloading means all segments ended without a pause or failure.
        if (mStatus == STATUS_DOWNLOADING) {
            complete();
        }
        switch (mStatus) {
            case STATUS_COMPLETED:
                mResponse.onCompleted();
                break;
            case STATUS_PAUSED:
                mResponse.onDownloadPaused();
                break;
            case STATUS_CANCELED:
                // Cancel removes the records and the partial file; pause keeps both for a later
                // resume.
                mThreadInfoDao.delete(mTag);
                mTempFile.delete();
                mResponse.onDownloadCanceled();
                break;
            // Covers failures, including those raised by complete(); with no recorded error, a
            // generic one is reported.
            default:
                mStatus = STATUS_FAILED;
                mResponse.onFailed(mError != null ? mError : new DownloadException("download " + mTag + " stopped"));
                break;
        }
        // The listener runs on the main looper after the terminal event has been handed to the
        // response.
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mListener != null) {
                    mListener.onDestroyed(mTag, DownloaderImpl.this);
                }
            }
        });
    }

    /** 全部线程下完：核对长度，临时文件改名，删除线程记录。 */
    private void complete() {
        File target = new File(mRequest.getFolder(), mRequest.getFileName());
        // With a known length, the temp file must match it exactly; a non-range download starts
        // from an empty file, so its size is the bytes written.
        if (mLength >= 0 && mTempFile.length() != mLength) {
            fail(new DownloadException("got " + mTempFile.length() + " of " + mLength + " bytes"));
            return;
        }
        // An existing target is deleted first; failing either to delete it or to rename the temp
        // file fails the task.
        if (target.exists() && !target.delete() || !mTempFile.renameTo(target)) {
            fail(new DownloadException("can't save " + target));
            return;
        }
        // Records are deleted only after the rename, so a failed rename can still resume.
        mThreadInfoDao.delete(mTag);
        // Read by the switch in taskEnded right after this returns; the fail calls above set
        // STATUS_FAILED instead, through the same re-entrant lock.
        mStatus = STATUS_COMPLETED;
    }
}
