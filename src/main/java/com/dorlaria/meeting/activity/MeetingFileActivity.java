/*
 * Shows the attachments of one meeting in a grid and lets the user add or delete them through
 * numbered server requests whose replies come back to the public handler methods below. A list
 * query (771) runs at start, on pull-to-refresh and after each save or delete, and its reply fills
 * the shared files list and the adapter. Adding a file is a chain: a click raises isAddFile and
 * asks for the meeting status (621), the status reply opens a file picker, the chosen file is
 * queued for upload, and the UploadNotifyEvent for that upload leads to a save request (770).
 * Deleting is open only to the meeting's creator and sends request 1061 after a confirmation
 * dialog.
 */
package com.dorlaria.meeting.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.android.volley.NoConnectionError;
import com.dorlaria.R;
import com.dorlaria.activity.BaseActivity;
import com.dorlaria.app.VPClient;
import com.dorlaria.beans.gen.MpPhysicalFiles;
import com.dorlaria.chat.manager.VPIMClient;
import com.dorlaria.chat.util.DbOperationUtils;
import com.dorlaria.db.ClientIdGen;
import com.dorlaria.file.UploadNotifyEvent;
import com.dorlaria.file.UploadQueueMgr;
import com.dorlaria.meeting.adapter.MeetingFilesAdapter;
import com.dorlaria.plugin.beans.gen.MpMeetingFiles;
import com.dorlaria.request.RequestErrorEvent;
import com.dorlaria.utils.DimensionUtils;
import com.dorlaria.utils.FileSelectUtils;
import com.dorlaria.utils.StringUtils;
import com.dorlaria.widget.DownloadDialog;
import com.dorlaria.widget.PublicDialog;
import com.dorlaria.widget.h5.WrapContentGridLayoutManager;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MeetingFileActivity extends BaseActivity implements View.OnClickListener, MeetingFilesAdapter.IStateChangeListener{
    /**
     * Size limit in bytes: 5*1024*1024 = 5,242,880. Larger files need a confirmation in a dialog
     * before upload. A file of exactly this size goes straight through, because the check is
     * strictly greater.
     */
    private long limitFileSize = 5*1024*1024;

    protected SwipeRefreshLayout swipeRefreshLayout;
    private RecyclerView recycler_view;
    private MeetingFilesAdapter adapter;
    private GridLayoutManager manager;
    private ImageView addFileImg;

    /**
     * Child 0 is shown when the query returns files, and child 1 when it returns an empty list.
     */
    private ViewSwitcher switcher;

    private String meetingId;
    /**
     * Compared with the current user id to decide whether this user may edit. It is 0 when the
     * intent has no such extra.
     */
    private long createdMeetingId;
    /**
     * Replaced by the list from each query reply, not appended to.
     */
    private List<MpMeetingFiles> files = new ArrayList<MpMeetingFiles>();

    private PublicDialog deleteTip;
    //刷新超过一定时间后自动停止刷新动画
    protected Handler refreshHandler = null;
    /**
     * Delay in milliseconds after which refreshRunnable stops the pull-to-refresh spinner if no
     * query reply has stopped it first.
     */
    protected long autoRefreshFinish = 5000;
    private DownloadDialog downloadDlg;
    /**
     * Message codes for handler: progress update, show dialog and close dialog.
     */
    private int MSG_UPLOAD_PROGRESS = 1000;
    private int MSG_UPLOAD_SHOW_DOWNLOAD_DIALOG = 1001;
    private int MSG_UPLOAD_DISMISS_DOWNLOAD_DIALOG = 1002;

    /**
     * Set by the add-file click and reset by setMenuStatus. Because of this flag, a status reply
     * opens the picker only when the add button asked for it.
     */
    private boolean isAddFile = false;

    private Animation slide_in_left;
    private Animation slide_out_right;

    /**
     * Timeout fallback for the spinner. queryMeetingFileSuccess and onStop remove it when they
     * stop the spinner themselves.
     */
    protected Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            if (swipeRefreshLayout != null && swipeRefreshLayout.isRefreshing()) {
                swipeRefreshLayout.setRefreshing(false);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.meeting_file_layout);

        // Sent as a string in requests 771 and 621, and parsed to a long for the delete request.
        meetingId = getIntent().getStringExtra("meetingId");
        createdMeetingId = getIntent().getLongExtra("createdMeetingId", 0);

        // The adapter and the switcher must exist before the first query is sent, because its
        // reply writes into both.
        initView();
        getMeetingFile();
        createCenterTitle(getString(R.string.meeting_file_title_str));
    }

    private void initView(){
        addFileImg = (ImageView) findViewById(R.id.add_file_img);
        addFileImg.setOnClickListener(this);
        recycler_view = (RecyclerView) findViewById(R.id.recycler_view);
        recycler_view.setHasFixedSize(true);
        adapter = new MeetingFilesAdapter(files, this);
        manager = new WrapContentGridLayoutManager(this, getGridColumnCount());
        recycler_view.setLayoutManager(manager);

        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.refresh_layout);
        switcher = (ViewSwitcher) findViewById(R.id.switcher);

        recycler_view.setAdapter(adapter);

        // The activity is set as the adapter's state handler, which reaches toggleEditState and
        // deleteItem, only for the user whose id equals createdMeetingId.
        if(createdMeetingId == VPClient.getUserId()){
            adapter.setStateHandler(this);
        }

        // This also shows the empty-state child until the first reply arrives.
        setAdminAnimation();
        setSwipeRefreshLayout();
    }

    private void setSwipeRefreshLayout() {
        if (swipeRefreshLayout != null) {
            // A pull reloads the list and starts the timeout. The handler may have been cleared by
            // onStop, so it is rebuilt here when needed.
            swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    getMeetingFile();
                    if (refreshHandler == null) {
                        refreshHandler = new Handler();
                    }
                    refreshHandler.postDelayed(refreshRunnable, autoRefreshFinish);
                }
            });
        }
        refreshHandler = new Handler();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Drops any pending timeout so that the runnable cannot fire while the activity is
        // stopped. The refresh listener creates a new handler on the next pull.
        if (refreshHandler != null) {
            refreshHandler.removeCallbacks(refreshRunnable);
            refreshHandler = null;
        }
        if (swipeRefreshLayout != null && swipeRefreshLayout.isRefreshing()) {
            swipeRefreshLayout.setRefreshing(false);
        }
    }

    /**
     * Uses 3 columns when the screen is at least three times 500dp wide, and 2 columns otherwise,
     * with integer division. Example: 1600px at 1px per dp gives 1600/500 = 3, so 3 columns.
     * 1080px at 3px per dp gives 1080/1500 = 0, so 2 columns.
     */
    private int getGridColumnCount(){
        int gridColumnCount = 2;

        int screenWidth = DimensionUtils.getScreenWidth(this);
        if (screenWidth / DimensionUtils.dip2Pixel(MeetingFileActivity.this, 500) >= 3)
            gridColumnCount = 3;

        return gridColumnCount;
    }

    private void setAdminAnimation(){
        slide_in_left = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
        slide_out_right = AnimationUtils.loadAnimation(this,android.R.anim.fade_out);

        switcher.setInAnimation(slide_in_left);
        switcher.setOutAnimation(slide_out_right);
        switcher.setDisplayedChild(1);
    }

    /**
     * Maps each request id to the names of the public methods below that handle its success and
     * its error. All four requests share accessMeetingFail.
     */
    @Override
    protected void registerRequestHandler() {
        requestCompleteListener.put(770, "saveMeetingFileSuccess");
        requestErrorListener.put(770, "accessMeetingFail");

        requestCompleteListener.put(771, "queryMeetingFileSuccess");
        requestErrorListener.put(771, "accessMeetingFail");

        requestCompleteListener.put(1061, "deleteMeetingFileSuccess");
        requestErrorListener.put(1061, "accessMeetingFail");

        requestCompleteListener.put(621, "queryMeetingStatusSuccess");
        requestErrorListener.put(621, "accessMeetingFail");
    }

    /**
     * Reply to the status check sent by onClick. A missing or empty meetingStatus leaves isAddFile
     * untouched.
     */
    public void queryMeetingStatusSuccess(HashMap<String, Object> data){
        hideMask();
        if (data != null && data.size() > 0) {
            String meetingStatus = (String) data.get("meetingStatus");
            if(!TextUtils.isEmpty(meetingStatus))
                setMenuStatus(meetingStatus);
        }
    }

    /**
     * Any status other than CANCEL, compared without case, opens the picker with request code 102,
     * which onActivityResult matches. CANCEL shows a notice instead. In both cases the flag is
     * reset, so one click opens the picker at most once.
     */
    private void setMenuStatus(String meetingStatus){
        if(!"CANCEL".equalsIgnoreCase(meetingStatus)){
            if(isAddFile) {
                FileSelectUtils.selectFile(MeetingFileActivity.this,102);
                isAddFile = false;
            }
        }else{
            if(isAddFile) {
                toast("该会议已取消，不能添加附件！");
                isAddFile = false;
            }
        }
    }

    /**
     * Shows the server's message, then reloads the list. That reload shows a new mask, which is
     * hidden by the query reply.
     */
    public void deleteMeetingFileSuccess(HashMap<String, Object> data){
        hideMask();
        if (data != null && data.size() > 0) {
            String errCode= (String)data.get("errCode");
            String errMsg= (String)data.get("errMsg");
            Toast.makeText(MeetingFileActivity.this,errMsg,1).show();
            getMeetingFile();
        }
    }

    /**
     * Ends any refresh in progress and cancels its timeout, then replaces both the shared list and
     * the adapter's list with the reply.
     */
    public void queryMeetingFileSuccess(HashMap<String, Object> data){
        hideMask();
        if (refreshHandler != null) {
            refreshHandler.removeCallbacks(refreshRunnable);
        }
        if (swipeRefreshLayout != null && swipeRefreshLayout.isRefreshing()) {
            swipeRefreshLayout.setRefreshing(false);
        }
        if (data != null && data.size() > 0) {
            files = (List)data.get("files");
            if(adapter != null) {
                adapter.setFiles(files);
            }

            // With a non-null list, both branches reach the same result: child 0 when the list has
            // files and child 1 when it is empty.
            if(switcher.getDisplayedChild() == 0) {
                if (files != null && files.size()> 0) {
                    switcher.setDisplayedChild(0);
                } else {
                    switcher.setDisplayedChild(1);
                }
            }else{
                if (files != null && files.size() == 0) {
                    switcher.setDisplayedChild(1);
                } else {
                    switcher.setDisplayedChild(0);
                }
            }
        }
    }

    /**
     * Reply to the save sent by saveFile. It hides the mask shown in sendFileMsg, shows the
     * server's message and reloads the list.
     */
    public void saveMeetingFileSuccess(HashMap<String, Object> data){
        hideMask();
        if (data != null && data.size() > 0) {
            MpPhysicalFiles file = (MpPhysicalFiles)data.get("files");
            String errCode = (String)data.get("errCode");
            String errMsg = (String)data.get("errMsg");
            Toast.makeText(MeetingFileActivity.this,errMsg,1).show();
            getMeetingFile();
        }
    }

    /**
     * Shared error handler. A NoConnectionError replaces the message with the no-network text. An
     * empty message then falls back to the generic request error text.
     */
    public void accessMeetingFail(RequestErrorEvent event){
        hideMask();
        if (event != null && event.exception != null && event.exception instanceof NoConnectionError) {
            event.errMsg = VPClient.getInstance().getApplicationContext().getString(R.string.request_nonetwork);
        }

        if (TextUtils.isEmpty(event.errMsg)) {
            event.errMsg = getString(R.string.request_error);
        }
        Toast.makeText(this, event.errMsg, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onClick(View v) {
        // The flag must be raised before request 621 is sent, so that setMenuStatus knows the
        // reply belongs to this click.
        switch (v.getId()) {
            case R.id.add_file_img:
                isAddFile = true;
                VPClient.sendRequest(621, new Object[]{"meetingId", meetingId});
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The picker returns the chosen path in the filePath extra under request code 102. A
        // missing path or a deleted file only shows an error.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 102:
                    String path = data.getStringExtra("filePath");
                    if (path != null && new File(path).exists()) {
                        toSendFile(path);
                    } else {
                        Toast.makeText(this, getString(R.string.itb_file_select_error), Toast.LENGTH_SHORT).show();
                    }
                    break;
            }
        }
    }

    //准备发送文件消息;当选择本地文件时
    public void toSendFile(final String filePath) {
        // Routes by size. For example, a 6 MB file is 6,291,456 bytes, which is more than
        // 5,242,880, so it goes to the dialog. A 4 MB file goes straight to sendFileMsg.
        if(filePath != null && new File(filePath).exists()){
            if (new File(filePath).length() > limitFileSize) {
                showUploadFileDialog(filePath);
            } else {
                sendFileMsg(filePath);
            }
        }else{
            Toast.makeText(MeetingFileActivity.this, getString(R.string.itb_file_select_error), Toast.LENGTH_SHORT).show();
        }

    }

    protected void showUploadFileDialog(final String filePath) {
        // The file is checked again here. The dialog shows the size in whole megabytes through
        // integer division: 6,291,456/1024/1024 = 6, and a 5.9 MB file shows 5. Uploading starts
        // from the left button.
        if(filePath != null && new File(filePath).exists()){
            File file =new File(filePath);
            long size = file.length();
            PublicDialog dialog = new PublicDialog(this);
            dialog.setTitle(getString(R.string.dialog_title));
            dialog.setContent(String.format(getString(R.string.dialog_itb_file_limit_size),size/1024/1024));
            dialog.setLeftButton(getString(R.string.dialog_sure));
            dialog.setLeftButtonClick(new PublicDialog.OnClickListener() {
                @Override
                public void onClick(View view) {
                    sendFileMsg(filePath);
                }
            });
            dialog.showDialog();
        }else{
            Toast.makeText(MeetingFileActivity.this, getString(R.string.itb_file_select_error), Toast.LENGTH_SHORT).show();
        }
    }

    //发送文件信息;当选择本地文件时
    private void sendFileMsg(String filePath) {

        // Builds an upload record for the file under a client id generated from the user id. If no
        // record comes back, no mask is shown and nothing is queued.
        if(filePath != null && new File(filePath).exists()){
            MpPhysicalFiles fileBean = VPIMClient.getInstance().getDefaultUploadFile(filePath, 
                    "CHAT", "FILE", ClientIdGen.genIdByUserAndPrefix(VPClient.getUserId()),VPClient.getUserId());
            if (fileBean != null) {
                fileBean.fileId = 0L;
                showMask(getResources().getString(R.string.meeting_notice_title_str),getResources().getString(R.string.meeting_file_save_notice_str));
                // The upload runs asynchronously. Its completion arrives as an UploadNotifyEvent,
                // saveFile then sends request 770, and that reply hides the mask shown above (a
                // failed upload leaves no webPath, and saveFile hides it).
                UploadQueueMgr.getIntance().addPendingFile(fileBean);
            }
        }
    }

    /**
     * Shows a mask and asks for the meeting's file list. The mask is hidden by
     * queryMeetingFileSuccess or by accessMeetingFail.
     */
    private void getMeetingFile() {
        showMask(getResources().getString(R.string.meeting_notice_title_str),getResources().getString(R.string.meeting_file_find_notice_str));
        VPClient.sendRequest(771, new Object[]{"meetingId", meetingId});
    }

    @Override
    public void toggleEditState() {
        if(adapter != null)
            adapter.setEditing(true);
    }

    @Override
    public void deleteItem(final MpMeetingFiles file, int realPosition) {
        // The dialog and its cancel button are built once and then reused for later deletes.
        if (deleteTip == null) {
            deleteTip = new PublicDialog(this);
            deleteTip.setTitle(R.string.app_name);
            deleteTip.setContent(R.string.meeting_file_delete_notice_before_str);
            deleteTip.setLeftButtonVisible(true);
            deleteTip.setRightButtonVisible(true);
            deleteTip.setLeftButton(R.string.shop_delete_tip);
            deleteTip.setRightButton(R.string.shop_cancel_tip);

            deleteTip.setRightButtonClick(new PublicDialog.OnClickListener() {

                @Override
                public void onClick(View v) {
                    deleteTip.dismissDialog();
                    if (adapter != null) {
                        adapter.setEditing(false);
                    }
                }
            });
        }
        // 每次都重新绑定，确保删除的是当前选中的文件
        deleteTip.setLeftButtonClick(new PublicDialog.OnClickListener() {

            @Override
            public void onClick(View v) {
                deleteMeetingFiles(file);
                deleteTip.dismissDialog();
            }
        });
        deleteTip.showDialog();
    }

    private void deleteMeetingFiles(final MpMeetingFiles file) {
        // The file is identified by its clientId. meetingId must be a decimal number here, because
        // Long.parseLong throws NumberFormatException otherwise.
        showMask(getResources().getString(R.string.meeting_notice_title_str),getResources().getString(R.string.meeting_file_delete_notice_str));
        String clientId = file.clientId;
        VPClient.sendRequest(1061, new Object[]{"meetingId", Long.parseLong(meetingId), "clientId", clientId});
    }

    /**
     * EventBus delivers this on the main thread. Completion events go on to saveFile, and the
     * other event types lead to no action here.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(UploadNotifyEvent event) {
        String eventType = event.eventType;

        if ("com.sie.mp.file.upload.complete".equalsIgnoreCase(eventType)) {
            saveFile(event);
        } else if ("com.sie.mp.file.upload.updateProgress".equalsIgnoreCase(eventType)) {

        } else if ("PROGRESS".equalsIgnoreCase(eventType)) {

        }
    }

    /**
     * Percent is uploadSize*100/totalSize, truncated. For example, 2,621,440 of 5,242,880 gives
     * 50. A value of 0 opens the progress dialog, and any other value updates the dialog only if
     * it is already showing.
     */
    public void disposeMsgProgress(UploadNotifyEvent event){
        if(event!=null && (!TextUtils.isEmpty(event.sourceCode) && event.sourceCode.equals("CHAT"))) {
            if ("com.sie.mp.file.upload.updateProgress".equalsIgnoreCase(event.eventType) ||
                    "PROGRESS".equalsIgnoreCase(event.eventType)) {
                int progress = (int) (event.uploadSize * 100 / event.totalSize);
                if (progress == 0) {
                    showDownloadDlg();
                } else {
                    refreshDownloadProgress(progress);
                }
            }
        }
    }

    public void saveFile(UploadNotifyEvent event){

        // Acts only on completion events whose sourceCode is CHAT. The stored record for the
        // upload is loaded by clientId, and its webPath decides whether the file is saved to the
        // meeting.
        if(event!=null &&(!TextUtils.isEmpty(event.sourceCode) && event.sourceCode.equals("CHAT")) && "com.sie.mp.file.upload.complete".equalsIgnoreCase(event.eventType) ){
            MpPhysicalFiles file = DbOperationUtils.getMpPhysicalFilesByClientId(event.clientId);
            if(file != null && !StringUtils.isNullOrEmpty(file.webPath)) {
                VPClient.sendRequest(770, new Object[]{"meetingId", meetingId, "userId", VPClient.getUserId(), "file", file});
            } else {
                // If there is no record or no webPath, no save request is sent, so the upload mask
                // has to be closed here.
                hideMask();
            }
        }
    }

    public void showDownloadDlg() {
        // Dialog work is posted to handler, which was created when the activity was built, so that
        // it runs on that thread.
        handler.sendEmptyMessage(MSG_UPLOAD_SHOW_DOWNLOAD_DIALOG);
    }

    public void dissmisDownloadDlg() {
        handler.sendEmptyMessage(MSG_UPLOAD_DISMISS_DOWNLOAD_DIALOG);
    }

    public void refreshDownloadProgress(int progress) {
        // Progress is dropped when no dialog is showing.
        if (downloadDlg == null || !downloadDlg.isShowing())
            return;

        Message msg = new Message();
        msg.what = MSG_UPLOAD_PROGRESS;
        msg.arg1 = progress;
        handler.sendMessage(msg);
    }

    Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            // The show message always builds a new dialog. The close message calls complete and
            // clears the reference, so later progress messages find no dialog.
            if (msg.what == MSG_UPLOAD_PROGRESS) {
                if (downloadDlg != null) {
                    downloadDlg.updateProgress(msg.arg1);
                }
            } else if (msg.what == MSG_UPLOAD_SHOW_DOWNLOAD_DIALOG) {
                downloadDlg = new DownloadDialog(MeetingFileActivity.this);
                downloadDlg.initView();
                downloadDlg.show();
            } else if (msg.what == MSG_UPLOAD_DISMISS_DOWNLOAD_DIALOG) {
                if(downloadDlg!=null){
                    downloadDlg.complete();
                    downloadDlg = null;
                }
            }

            super.handleMessage(msg);
        }
    };

}
