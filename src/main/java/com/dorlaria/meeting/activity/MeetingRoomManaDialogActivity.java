/*
 * Shows one room's bookings for the chosen day as a full-screen overlay over a transparent
 * background. It reads the "room", "title" and "roomId" extras set by MeetingRoomManaActivity and
 * turns the history into view beans with MeetingManaAdapter.postInvalateDateBookView. Tapping a
 * phone in the vertical booking view stores that booking in telBean and opens an input dialog with
 * the number. Confirming runs the call-permission check. The action sheet, contact-saving and
 * permission-result code follows the same flow as the main activity and also reads telBean.
 */
package com.dorlaria.meeting.activity;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.xiaoyu.bean.MeetingManaBean;
import com.android.xiaoyu.view.MeetingInputDialog;
import com.dorlaria.R;
import com.dorlaria.contact.utils.CommUtil;
import com.dorlaria.meeting.adapter.MeetingManaAdapter;
import com.dorlaria.meeting.view.MeetingRoomVerticalBookView;
import com.dorlaria.plugin.beans.gen.MpMeetingroomPresentHis;
import com.dorlaria.widget.ActionSheet;

import java.util.ArrayList;
import java.util.List;

public class MeetingRoomManaDialogActivity extends Activity implements ActionSheet.ActionSheetListener {
    private TextView meeting_detail_title;
    private ImageView closeImg;  //关闭
    private MeetingRoomVerticalBookView verticalBookView;
    
    private List<MpMeetingroomPresentHis> roomHis;
    private String title; //会议地址
    private long roomId; //会议室id
    /**
     * Shared by the phone dialog callbacks, the action sheet handler and the permission results;
     * it holds the booking tapped most recently.
     */
    private MeetingManaBean telBean; //电话Bean

    public final String ACTION_SHEET_TAG_TEL = "tel"; //电话弹窗

    public final int REQUEST_PERMISSION_CALL_PHONE = 292; //拨打电话
    public final int REQUEST_PERMISSION_CONTACTS = 291;  //添加到手机通讯录

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, because window features cannot be requested once
        // content has been added.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.meeting_mana_room_detail_layout);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // A transparent window background lets the calling screen show behind this detail view.
        this.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        // Unchecked cast of the list placed under "room" by the main activity; it is null when the
        // extra is missing.
        roomHis = (List<MpMeetingroomPresentHis>) getIntent().getSerializableExtra("room");
        title = getIntent().getStringExtra("title");
        // Falls back to 0 when no room id was passed.
        roomId = getIntent().getLongExtra("roomId", 0);
        initView();
    }

    private void initView() {
        meeting_detail_title = (TextView) findViewById(R.id.meeting_detail_title);
        closeImg = (ImageView) findViewById(R.id.close_img);
        verticalBookView = (MeetingRoomVerticalBookView) findViewById(R.id.vertical_progressbar);
        verticalBookView.setVertical(true);
        meeting_detail_title.setText(title + getString(R.string.meeting_address_book_detail_str));
        // The booking beans are built by the list adapter's static helper from the passed history
        // and this room's id.
        List<MeetingManaBean> manaBean = MeetingManaAdapter.postInvalateDateBookView(roomHis, roomId);
        verticalBookView.setBookViewList(manaBean);
        verticalBookView.setmOnPhoneClickLister(new MeetingRoomVerticalBookView.OnPhoneClickLister() {

            @Override
            public void onPhoneClick(MeetingManaBean bean) {
                // Stored before the dialog opens, so the confirm callback and a later permission
                // result act on this booking.
                telBean = bean;
                showPhoneActionSheet();
            }
        });
        closeImg.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
    
    /**
     * phone弹窗
     */
    public void showPhoneActionSheet() {
        if (telBean == null) return;
        MeetingInputDialog meetingInputDialog = new MeetingInputDialog(this, "", telBean.userTel, false);
        meetingInputDialog.show();
        meetingInputDialog.setmOnMeetingInputDialogListner(new MeetingInputDialog.OnMeetingInputDialogListner() {
            
            @Override
            public void onSureClick(String number) {
                // Dials the stored telBean.userTel, not the number handed to the callback.
                checkCallPhonePermission(telBean.userTel);
            }
            
            @Override
            public void dismissClick() {
                
            }
        });
    }

    @Override
    public void onDismiss(ActionSheet actionSheet, boolean isCancle) {

    }

    @Override
    public void onOtherButtonClick(ActionSheet actionSheet, int index) {
        // Indexes 0, 1 and 2 mean copy, dial and save to contacts. Nothing happens when the stored
        // booking has no phone number.
        if (ACTION_SHEET_TAG_TEL.equalsIgnoreCase(actionSheet.getTag())) {
            if (telBean == null) return;
            if (!TextUtils.isEmpty(telBean.userTel)) {
                if (index == 0) { // 复制
                    CommUtil.copy(this, telBean.userTel);
                    Toast.makeText(this, R.string.copy_success, Toast.LENGTH_SHORT).show();
                } else if (index == 1) { // 拨打电话
                    checkCallPhonePermission(telBean.userTel);
                } else if (index == 2) { // 加入通讯录
                    checkContactsPermission();
                }
            }
        }
    }

    /**
     * 拨打电话权限检查
     */
    private void checkCallPhonePermission(final String phone) {
        // Below Android M the phone is dialed directly. Otherwise a missing CALL_PHONE grant first
        // shows an explanation dialog that cannot be cancelled, and dialing resumes in
        // onRequestPermissionsResult.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int callPhone = checkSelfPermission(Manifest.permission.CALL_PHONE);
            final List<String> permissions = new ArrayList<String>();
            if (callPhone != PackageManager.PERMISSION_GRANTED) {
                permissions.add(Manifest.permission.CALL_PHONE);
            }
            if (!permissions.isEmpty()) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(getString(R.string.dialog_permission_title));
                builder.setMessage(R.string.permission_call_phone);
                builder.setCancelable(false);
                builder.setPositiveButton(getString(R.string.sure), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        requestPermissions(permissions.toArray(new String[permissions.size()]),
                                REQUEST_PERMISSION_CALL_PHONE);
                    }
                });
                builder.create().show();
            } else {
                CommUtil.dialPhone(this, phone);
            }
        } else {
            CommUtil.dialPhone(this, phone);
        }
    }

    /**
     * 读取、写入联系人权限检查
     */
    private void checkContactsPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Both read and write contact access are needed; only the missing ones are requested
            // after the user confirms.
            int checkReadPermission = checkSelfPermission(Manifest.permission.READ_CONTACTS);
            int checkWritePermission = checkSelfPermission(Manifest.permission.WRITE_CONTACTS);
            final List<String> permissions = new ArrayList<String>();
            if (checkReadPermission != PackageManager.PERMISSION_GRANTED) {
                permissions.add(Manifest.permission.READ_CONTACTS);
            }
            if (checkWritePermission != PackageManager.PERMISSION_GRANTED) {
                permissions.add(Manifest.permission.WRITE_CONTACTS);
            }
            if (!permissions.isEmpty()) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(getString(R.string.dialog_permission_title));
                builder.setMessage(R.string.permission_contact);
                builder.setCancelable(false);
                builder.setPositiveButton(getString(R.string.sure), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        requestPermissions(permissions.toArray(new String[permissions.size()]),
                                REQUEST_PERMISSION_CONTACTS);
                    }
                });
                builder.create().show();
            } else {
                addContact();
            }
        } else {
            addContact();
        }
    }

    /**
     * 添加到通讯录
     */
    protected void addContact() {
        // Saving needs a name and a number, and is skipped when the phone already holds that
        // contact.
        if (telBean == null) return;
        if (TextUtils.isEmpty(telBean.userName)) return;
        if (TextUtils.isEmpty(telBean.userTel)) return;
        if (CommUtil.isExistPhoneContacts(this, telBean.userName, telBean.userTel)) {
            Toast.makeText(this, getString(R.string.user_exist_phone_contact, telBean.userName), Toast.LENGTH_SHORT)
                    .show();
            return;
        }
        CommUtil.addContact(this, telBean.userName, telBean.userTel);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_PERMISSION_CONTACTS) {
            // An empty result array does nothing; any denied permission stops the pending action.
            if (grantResults != null && grantResults.length > 0) {
                boolean isAllPermessionsGranted = true;
                for (int permission : grantResults) {
                    if (permission == PackageManager.PERMISSION_DENIED) {
                        isAllPermessionsGranted = false;
                        break;
                    }
                }
                if (isAllPermessionsGranted) {
                    addContact();
                }
            }
        } else if (requestCode == REQUEST_PERMISSION_CALL_PHONE) {
            if (grantResults != null && grantResults.length > 0) {
                boolean isAllPermessionsGranted = true;
                for (int permission : grantResults) {
                    if (permission == PackageManager.PERMISSION_DENIED) {
                        isAllPermessionsGranted = false;
                        break;
                    }
                }
                if (isAllPermessionsGranted) { // 拨打电话权限
                    // Uses telBean as it is when the result arrives, so the most recently tapped
                    // booking is dialed.
                    if (telBean == null) return;
                    if (!TextUtils.isEmpty(telBean.userTel)) {
                        CommUtil.dialPhone(this, telBean.userTel);
                    }
                }
            }
        }
    }
}
