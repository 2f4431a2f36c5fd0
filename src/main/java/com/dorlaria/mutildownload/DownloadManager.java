/*
 * A process-wide manager that starts, pauses and cancels multi-threaded downloads, each identified
 * by a tag string. init must be called before any download or progress query. It builds the fixed
 * thread pool shared by all downloads, the ThreadInfoDao that stores per-thread progress records,
 * and a delivery that posts status to the main thread. Each started download is a DownloaderImpl
 * kept in mDownloaderMap under its tag, and it reports back through onDestroyed so its entry can
 * be removed. Downloads started with a DownLoadCallBack report through vCallBack, which sends
 * every event to all registered callbacks. The progress and pause queries read the stored thread
 * records, not the live downloaders.
 */
package com.dorlaria.mutildownload;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.dorlaria.app.VPClient;
import com.dorlaria.mutildownload.db.ThreadInfo;
import com.dorlaria.mutildownload.db.ThreadInfoDao;
import com.dorlaria.mutildownload.interfaces.DownLoadCallBack;
import com.dorlaria.mutildownload.interfaces.DownloadStatusDelivery;
import com.dorlaria.mutildownload.interfaces.Downloader;
import com.dorlaria.mutildownload.interfaces.impl.ChatFileDownloadResponseImpl;
import com.dorlaria.mutildownload.interfaces.impl.DownloadResponseImpl;
import com.dorlaria.mutildownload.interfaces.impl.DownloadStatusDeliveryImpl;
import com.dorlaria.mutildownload.interfaces.impl.DownloaderImpl;
import com.dorlaria.mutildownload.util.MutiDowL;
import com.dorlaria.utils.StringUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 下载管理器
 *
 */
public class DownloadManager implements Downloader.OnDownloaderDestroyedListener {
    // 实例
    private static DownloadManager sDownloadManager;
    // 下载器列表
    private Map<String, Downloader> mDownloaderMap;
    // 下载配置类
    private DownloadConfiguration mConfig;
    // 任务队列
    private ExecutorService mExecutorService;
    // 下载进度传递者
    private DownloadStatusDelivery mDelivery;
    // 线程信息数据层辅助类
    private ThreadInfoDao threadInfoDao;

    //下载状态接口
    private List<DownLoadCallBack> downLoadCallBack;

    public static final String TAG = DownloadManager.class.getSimpleName();

    /**
     * The instance is created on the first call and then reused for the rest of the process.
     */
    public static DownloadManager getInstance() {
        if (sDownloadManager == null) {
            synchronized (DownloadManager.class) {
                sDownloadManager = new DownloadManager();
            }
        }

        return sDownloadManager;
    }

    private DownloadManager() {
        // A LinkedHashMap keeps start order, so siePauseAll and sieCancelAll visit tasks in the
        // order they were started.
        mDownloaderMap = new LinkedHashMap<>();
        downLoadCallBack = new ArrayList<>();
    }

    /**
     * 初始化
     *
     * @param context 上下文
     */
    public void init(Context context) {
        init(context, new DownloadConfiguration());
    }

    /**
     * 初始化
     *
     * @param context 上下文
     * @param config  配置类
     */
    public void init(Context context, DownloadConfiguration config) {
        // threadNum equal to maxThreadNum is allowed. A larger value throws before any field is
        // assigned.
        if (config.getThreadNum() > config.getMaxThreadNum()) {
            throw new IllegalArgumentException("thread num must < max thread num");
        }

        mConfig = config;
        threadInfoDao = new ThreadInfoDao(context);

        // The pool size caps the number of worker threads across all downloads together, not for
        // each download.
        mExecutorService = Executors.newFixedThreadPool(mConfig.getMaxThreadNum());

        // 进度传递者传递数据到UI线程
        mDelivery = new DownloadStatusDeliveryImpl(new Handler(Looper.getMainLooper()));
    }

    @Override
    public void onDestroyed(String key, Downloader downloader) {
        // The identity check removes the entry only if it still holds this same downloader, so an
        // old one being destroyed cannot remove a newer downloader stored under the same tag.
        if (mDownloaderMap.containsKey(key) && mDownloaderMap.get(key) == downloader) {
            mDownloaderMap.remove(key);
        }
    }

    /**
     * 下载一个任务
     *
     * @param request  下载请求
     * @param tag      下载任务的标志
     * @param callBack 下载回调
     */
    public void sieDownload(DownloadRequest request, String tag, CallBack callBack) {
        // check returns true when there is no live entry, returns false when the task is already
        // running, and throws when a stopped downloader is still stored under the tag.
        if (check(tag)) {
            Downloader downloader = new DownloaderImpl(request, new DownloadResponseImpl(mDelivery, callBack),
                    mExecutorService, threadInfoDao, tag, mConfig, this);
            // put replaces any entry left under this tag.
            mDownloaderMap.put(tag, downloader);
            downloader.start();

        }
    }

    /**
     * 下载一个任务，并注册下载状态回调
     *
     * @param request  下载请求
     * @param tag      下载任务的标志
     * @param callBack 下载状态回调
     */
    public void sieDownload(DownloadRequest request, String tag, DownLoadCallBack callBack) {
        // The callback is registered before the check, so it stays registered even when the check
        // does not start a new download.
        registerCallBack(callBack);
        if (check(tag)) {
            Downloader downloader = new DownloaderImpl(request,
                    new ChatFileDownloadResponseImpl(mDelivery, null, tag, vCallBack),
                    mExecutorService, threadInfoDao, tag, mConfig, this);
            mDownloaderMap.put(tag, downloader);
            downloader.start();

        }
    }

    /**
     * 暂停下载
     *
     * @param tag 下载任务标志
     */
    public void siePause(String tag) {
        // The entry is removed at once whether or not the downloader was running, so a later
        // sieDownload with the same tag passes check.
        if (mDownloaderMap.containsKey(tag)) {
            Downloader downloader = mDownloaderMap.get(tag);
            if (downloader != null && downloader.isRunning()) {
                downloader.pause();
            }

            mDownloaderMap.remove(tag);
        }
    }

    /**
     * 取消下载
     *
     * @param tag 下载任务标志
     */
    public void sieCancel(String tag) {
        if (mDownloaderMap.containsKey(tag)) {
            Downloader downloader = mDownloaderMap.get(tag);
            if (downloader != null) {
                // cancel is called whether or not the downloader is running, unlike siePause.
                downloader.cancel();
            }
            mDownloaderMap.remove(tag);
        }
    }

    /**
     * 暂停全部正在运行的下载
     */
    public void siePauseAll() {
        // Entries stay in the map here. Only siePause, sieCancel and onDestroyed remove them.
        for (Downloader downloader : mDownloaderMap.values()) {
            if (downloader != null && downloader.isRunning()) {
                downloader.pause();
            }
        }
    }

    /**
     * 取消全部正在运行的下载
     */
    public void sieCancelAll() {
        for (Downloader downloader : mDownloaderMap.values()) {
            if (downloader != null && downloader.isRunning()) {
                downloader.cancel();
            }
        }
    }

    /**
     * 获取下载进度
     *
     * @param tag 下载任务标志
     * @return 下载进度，没有记录时为 null
     */
    public DownloadInfo getDownloadProgress(String tag) {
        // Adds up the finished bytes and the end minus start range of each stored thread. For
        // example, ranges 0-500 with 200 done and 500-1000 with 300 done give 500 of 1000.
        List<ThreadInfo> threadInfos = threadInfoDao.getThreadInfos(tag);
        long finished = 0;
        long length = 0;
        DownloadInfo downloadProgress = null;
        // If no thread record exists for the tag, the method returns null instead of a
        // zero-progress DownloadInfo.
        if (!threadInfos.isEmpty()) {
            for (ThreadInfo info : threadInfos) {
                finished += info.getFinished();
                length += (info.getEnd() - info.getStart());
            }
            long floatFinished = finished;
            long floatLength = length;
            // Multiplying by 100L before dividing keeps the whole-number percent exact enough and
            // truncates it, so 333 of 1000 gives 33.
            int progress = (int) (100L * floatFinished / floatLength);

            downloadProgress = new DownloadInfo();
            downloadProgress.setFinished(floatFinished);
            downloadProgress.setLength(floatLength);
            downloadProgress.setProgress(progress);
        } else {
            downloadProgress = null;
        }
        return downloadProgress;
    }

    /**
     * 检查下载任务是否存在
     *
     * @param tag 下载任务标志
     */
    private boolean check(String tag) {
        // An entry holding null counts as free, the same as no entry.
        if (mDownloaderMap.containsKey(tag)) {
            Downloader downloader = mDownloaderMap.get(tag);
            if (downloader != null) {
                if (downloader.isRunning()) {
                    MutiDowL.w("Task has been started!");
                    return false;
                } else {
                    throw new IllegalStateException("Downloader instance with same tag has not been destroyed!");
                }
            }
        }
        return true;
    }

    /**
     * 判断一个任务是否正在下载
     *
     * @param tag 下载任务标志
     */
    public boolean isDownLoading(String tag) {
        if (mDownloaderMap.containsKey(tag)) {
            Downloader downloader = mDownloaderMap.get(tag);
            if (downloader != null) {
                return downloader.isRunning();
            }
        }
        // Returns false when the tag has no entry or its entry is null.
        return false;
    }

    /**
     * 判断一个文件是否下载暂停
     * @param key 下载任务标志
     */
    public boolean isPause(String key) {
        // Returns true whenever any thread record is stored for the key. Before init, when the DAO
        // is null, it returns false.
        if (threadInfoDao != null) {
            List<ThreadInfo> infos = threadInfoDao.getThreadInfos(key);
            if (infos != null && infos.size() > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * 下载回调，分发给所有已注册的回调接口
     */
    DownLoadCallBack vCallBack = new DownLoadCallBack() {
        @Override
        public void onStarted(final String key) {
            if (downLoadCallBack != null && downLoadCallBack.size() > 0 && !StringUtils.isNullOrEmpty(key)) {
                for (int i = 0; i < downLoadCallBack.size(); i++) {
                    downLoadCallBack.get(i).onStarted(key);
                }
            }
        }

        @Override
        public void onProgress(final String key, final long downloadedBytes, final long totalBytes, final int progress) {
            if (downLoadCallBack != null && downLoadCallBack.size() > 0 && !StringUtils
                    .isNullOrEmpty(key)) {
                for (int i = 0; i < downLoadCallBack.size(); i++) {
                    downLoadCallBack.get(i).onProgress(key, downloadedBytes, totalBytes, progress);
                }
            }
        }

        @Override
        public void onFailed(final String key, final DownloadException error) {
            if (downLoadCallBack != null && downLoadCallBack.size() > 0 && !StringUtils
                    .isNullOrEmpty(key)) {
                for (int i = 0; i < downLoadCallBack.size(); i++) {
                    downLoadCallBack.get(i).onFailed(key, error);
                }
            }
        }

        @Override
        public void onDownloadPaused(final String key) {
            if (downLoadCallBack != null && downLoadCallBack.size() > 0 && !StringUtils.isNullOrEmpty(key)) {
                for (int i = 0; i < downLoadCallBack.size(); i++) {
                    downLoadCallBack.get(i).onDownloadPaused(key);
                }
            }
        }

        @Override
        public void onDownloadCanceled(final String key) {
            if (downLoadCallBack != null && downLoadCallBack.size() > 0 && !StringUtils.isNullOrEmpty(key)) {
                for (int i = 0; i < downLoadCallBack.size(); i++) {
                    downLoadCallBack.get(i).onDownloadCanceled(key);
                }
            }
        }

        @Override
        public void onConnecting(final String key) {
            if (downLoadCallBack != null && downLoadCallBack.size() > 0 && !StringUtils.isNullOrEmpty(key)) {
                for (int i = 0; i < downLoadCallBack.size(); i++) {
                    downLoadCallBack.get(i).onConnecting(key);
                }
            }
        }

        @Override
        public void onConnected(final String key, final long totalLength, final boolean isResume) {
            if (downLoadCallBack != null && downLoadCallBack.size() > 0 && !StringUtils
                    .isNullOrEmpty(key)) {
                for (int i = 0; i < downLoadCallBack.size(); i++) {
                    downLoadCallBack.get(i).onConnected(key, totalLength, isResume);
                }
            }
        }

        @Override
        public void onCompleted(final String key) {
            if (downLoadCallBack != null && downLoadCallBack.size() > 0 && !StringUtils.isNullOrEmpty(key)) {
                for (int i = 0; i < downLoadCallBack.size(); i++) {
                    downLoadCallBack.get(i).onCompleted(key);
                }
            }
        }

    };

    /**
     * 是否已经注册的这个回调接口
     *
     * @param object 回调接口
     */
    private boolean receiverCallBack(Object object) {
        // Callbacks are compared by identity, not equals, so two equal but separate instances both
        // count as unregistered.
        boolean result = false;
        for (DownLoadCallBack downLoadCallBack : downLoadCallBack) {
            if (downLoadCallBack == object) {
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * 注册回调接口
     *
     * @param callBack 回调接口
     */
    public void registerCallBack(DownLoadCallBack callBack) {

        // Null callbacks and ones already registered are ignored, so the list never holds the same
        // instance twice.
        if (callBack == null) {
            return;
        }

        boolean receiverCallBack = receiverCallBack(callBack);
        if (receiverCallBack) {
            return;
        }

        downLoadCallBack.add(callBack);
    }

    public void unregisterCallBack(DownLoadCallBack callBack) {
        if (callBack == null || downLoadCallBack == null || downLoadCallBack.size() == 0) {
            return;
        }

        // Removes the first identical instance. Because registerCallBack rejects duplicates, that
        // is the only one.
        for (int i = 0; i < downLoadCallBack.size(); i++) {
            if (downLoadCallBack.get(i) == callBack) {
                downLoadCallBack.remove(i);
                break;
            }
        }
    }
    /**
     * 判断任务是否存在下载记录
     *
     * @param tag 下载任务标志
     */
    public boolean isExistDownloadInfo(String tag) {
        // Opens its own DAO from the application context, so this works even before init, unlike
        // isPause, which returns false until init has run.
        ThreadInfoDao threadInfoDao = new ThreadInfoDao(VPClient.getInstance().getApplicationContext());
        List<ThreadInfo> threadInfos = threadInfoDao.getThreadInfos(tag);
        if (threadInfos == null) {
            return false;
        }
        return !threadInfos.isEmpty();
    }
}
