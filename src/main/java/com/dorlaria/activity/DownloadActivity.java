package com.dorlaria.activity;

import android.os.Bundle;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dorlaria.R;
import com.dorlaria.file.FilePathConstants;
import com.dorlaria.mutildownload.interfaces.TaskListener;
import com.dorlaria.mutildownload.manager.DownloadTask;
import com.dorlaria.mutildownload.manager.DownloadTaskManager;
import com.dorlaria.utils.StringUtils;

import java.io.File;
import java.util.Locale;

/**
 * Downloads one file (extras url, fileName, fileSize) into the app's download folder through
 * {@link DownloadTaskManager}, showing its progress. {@link #getFileType} gives the icon of a file by its name.
 */
public class DownloadActivity extends BaseActivity implements TaskListener {
    public static final String DOWNLOAD_FOLDER = "/download/";

    private ProgressBar pbDownload;
    private TextView tvState;

    /** The drawable of a file's kind, by the extension of its name. */
    public static int getFileType(String fileName) {
        String name = fileName == null ? "" : fileName.toLowerCase(Locale.ROOT);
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
        if (StringUtils.isNullOrEmpty(url) || StringUtils.isNullOrEmpty(fileName)) {
            tvState.setText(R.string.download_failed);
            return;
        }
        tvState.setText(R.string.download_waiting);
        DownloadTask task = DownloadTaskManager.getInstance().addTask(url,
                FilePathConstants.APP_ROOT_PATH + DOWNLOAD_FOLDER, fileName, url);
        task.registerTaskListener(this);
        DownloadTaskManager.getInstance().start(task);
    }

    @Override
    protected void registerRequestHandler() {
    }

    @Override
    public void notifyStart(String taskId, String folder, String fileName, long totalSize, long receiveSize, int progress) {
        tvState.setText(R.string.download_running);
    }

    @Override
    public void notifyProgress(String taskId, int progress, long downloadSize, long totalSize) {
        pbDownload.setProgress(progress);
    }

    @Override
    public void notifyProgressInBackThread(String taskId, int progress, long downloadSize, long totalSize) {
    }

    @Override
    public void notifyFinish(String taskId, String folder, String fileName, long totalSize) {
        pbDownload.setProgress(100);
        tvState.setText(getString(R.string.download_done, new File(folder, fileName).getAbsolutePath()));
    }

    @Override
    public void notifyError(String taskId, Exception e) {
        tvState.setText(R.string.download_failed);
    }
}
