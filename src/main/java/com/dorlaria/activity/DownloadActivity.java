/*
 * Binds the screen to one task of the DownloadManager singleton, keyed by the url. On entry it
 * reattaches to a task that is running or paused from an earlier visit, or else starts a new one.
 * After that the manager's callbacks drive the progress bar, the state text and the button. Each
 * callback compares its key with tag, so only this task's events change the screen.
 */
package com.dorlaria.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dorlaria.R;
import com.dorlaria.file.FilePathConstants;
import com.dorlaria.mutildownload.DownloadException;
import com.dorlaria.mutildownload.DownloadInfo;
import com.dorlaria.mutildownload.DownloadManager;
import com.dorlaria.mutildownload.DownloadRequest;
import com.dorlaria.mutildownload.interfaces.DownLoadCallBack;
import com.dorlaria.utils.StringUtils;

import java.io.File;
import java.util.Locale;

/**
 * Downloads one file (extras url, fileName, fileSize) into the app's download folder through the multi-thread
 * {@link DownloadManager} (the url is the task's tag), showing its progress; the button pauses the download and
 * continues it from where its threads stopped (also after the screen was left). {@link #getFileType} gives the icon
 * of a file by its name.
 */
public class DownloadActivity extends BaseActivity implements DownLoadCallBack {
    /**
     * Appended to FilePathConstants.APP_ROOT_PATH to form the target folder.
     */
    public static final String DOWNLOAD_FOLDER = "/download/";

    private ProgressBar pbDownload;
    private TextView tvState;
    private Button btnPause;
    private DownloadRequest request;
    /**
     * The url, passed as the key to every DownloadManager call and compared in each callback; it
     * stays null when the extras are incomplete.
     */
    private String tag;

    /** The drawable of a file's kind, by the extension of its name. */
    public static int getFileType(String fileName) {
        String name = fileName == null ? "" : fileName.toLowerCase(Locale.ROOT);
        // Only the text after the last dot counts, lowercased: "Report.v2.PDF" gives "pdf". A null
        // name, a name without a dot or one ending in a dot gives "" and the default icon.
        String ext = name.contains(".") ? name.substring(name.lastIndexOf('.') + 1) : "";
        switch (ext) {
            case "doc":
            case "docx":
            case "txt":
                return R.drawable.file_type_doc;
            case "xls":
            case "xlsx":
                return R.drawable.file_type_xls;
            case "pdf":
                return R.drawable.file_type_pdf;
            case "jpg":
            case "jpeg":
            case "png":
            case "gif":
                return R.drawable.file_type_img;
            default:
                return R.drawable.file_type_other;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_download);
        String fileName = getIntent().getStringExtra("fileName");
        String url = getIntent().getStringExtra("url");
        createCenterTitle(fileName);
        ((ImageView) findViewById(R.id.img_download_icon)).setBackgroundResource(getFileType(fileName));
        ((TextView) findViewById(R.id.tv_download_name)).setText(fileName);
        ((TextView) findViewById(R.id.tv_download_size)).setText(
                StringUtils.formatFileSize(getIntent().getLongExtra("fileSize", 0)));
        pbDownload = (ProgressBar) findViewById(R.id.pb_download);
        tvState = (TextView) findViewById(R.id.tv_download_state);
        btnPause = (Button) findViewById(R.id.btn_download_pause);
        // With either extra missing, no request is built and no callback is registered, so request
        // and tag stay null.
        if (StringUtils.isNullOrEmpty(url) || StringUtils.isNullOrEmpty(fileName)) {
            tvState.setText(R.string.download_failed);
            btnPause.setVisibility(View.GONE);
            return;
        }
        tag = url;
        request = new DownloadRequest.Builder().setUrl(url).setFileName(fileName)
                .setFolder(new File(FilePathConstants.APP_ROOT_PATH + DOWNLOAD_FOLDER)).build();
        DownloadManager manager = DownloadManager.getInstance();
        manager.init(getApplicationContext());
        btnPause.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Chosen from the manager's state at tap time: a running task is paused, and a
                // paused or failed one is started again.
                if (DownloadManager.getInstance().isDownLoading(tag)) {
                    // enabled again when the threads have stopped (onDownloadPaused)
                    btnPause.setEnabled(false);
                    DownloadManager.getInstance().siePause(tag);
                } else {
                    startDownload();
                }
            }
        });
        // On a return to the screen, a task still running or paused from an earlier visit only
        // gets this screen as its callback, so no second download of the same url starts.
        if (manager.isDownLoading(tag)) {
            manager.registerCallBack(this);
            showRunning();
        } else if (manager.isPause(tag)) {
            manager.registerCallBack(this);
            // Shows the manager's stored progress, or 0 when it has no info for this tag.
            showStopped(getString(R.string.download_paused, progressOf(manager.getDownloadProgress(tag))));
        } else {
            startDownload();
        }
    }

    private void startDownload() {
        tvState.setText(R.string.download_waiting);
        btnPause.setText(R.string.download_pause);
        // Stays disabled until onConnected calls showRunning, so taps while connecting cannot
        // start the request twice.
        btnPause.setEnabled(false);
        DownloadManager.getInstance().sieDownload(request, tag, this);
    }

    private void showRunning() {
        tvState.setText(R.string.download_running);
        btnPause.setText(R.string.download_pause);
        btnPause.setEnabled(true);
    }

    private void showStopped(String state) {
        tvState.setText(state);
        // Shows continue while the manager still holds the task as paused, and retry otherwise, as
        // after onFailed.
        btnPause.setText(DownloadManager.getInstance().isPause(tag) ? R.string.download_continue : R.string.download_retry);
        btnPause.setEnabled(true);
    }

    private static int progressOf(DownloadInfo info) {
        return info == null ? 0 : info.getProgress();
    }

    @Override
    protected void onDestroy() {
        // Only the callback is removed; the task is not paused here.
        DownloadManager.getInstance().unregisterCallBack(this);
        super.onDestroy();
    }

    @Override
    protected void registerRequestHandler() {
    }

    @Override
    public void onStarted(String key) {
    }

    @Override
    public void onConnecting(String key) {
    }

    @Override
    public void onConnected(String key, long totalLength, boolean isResume) {
        if (key.equals(tag)) {
            showRunning();
        }
    }

    @Override
    public void onProgress(String key, long downloadedBytes, long totalBytes, int progress) {
        if (key.equals(tag)) {
            // The progress value is shown as given; onCompleted sets 100 as the full mark.
            pbDownload.setProgress(progress);
        }
    }

    @Override
    public void onCompleted(String key) {
        if (key.equals(tag)) {
            pbDownload.setProgress(100);
            // The path shown is the request's folder joined with its file name.
            tvState.setText(getString(R.string.download_done,
                    new File(request.getFolder(), request.getFileName()).getAbsolutePath()));
            btnPause.setVisibility(View.GONE);
        }
    }

    @Override
    public void onDownloadPaused(String key) {
        if (key.equals(tag)) {
            // The pause callback carries no progress, so the text uses the bar's last value.
            showStopped(getString(R.string.download_paused, pbDownload.getProgress()));
        }
    }

    @Override
    public void onDownloadCanceled(String key) {
    }

    @Override
    public void onFailed(String key, DownloadException error) {
        if (key.equals(tag)) {
            showStopped(getString(R.string.download_failed));
        }
    }
}
