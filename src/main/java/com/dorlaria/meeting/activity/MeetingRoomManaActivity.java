/*
 * Shows which meeting rooms of one chosen address are booked on a chosen day. On create it
 * requests the room list (request 641) and splits it into non-leaf addresses for the title popup
 * and leaf rooms. Picking an address collects the ids of rooms whose parentId matches it,
 * refreshes the adapter and requests that day's bookings (request 768); picking a date repeats the
 * request with the same ids. Tapping a booking opens MeetingRoomManaDialogActivity with that
 * room's history. The phone action sheet, the dial and save-contact actions and the permission
 * results all read the contact held in telBean.
 */
package com.dorlaria.meeting.activity;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.NoConnectionError;
import com.android.xiaoyu.bean.MeetingManaBean;
import com.dorlaria.R;
import com.dorlaria.activity.BaseActivity;
import com.dorlaria.app.VPClient;
import com.dorlaria.contact.utils.CommUtil;
import com.dorlaria.meeting.adapter.MeetingManaAdapter;
import com.dorlaria.meeting.util.PopwindowTitleUtil;
import com.dorlaria.meeting.view.DateChocieView;
import com.dorlaria.plugin.beans.gen.MpMeetingroom;
import com.dorlaria.plugin.beans.gen.MpMeetingroomPresentHis;
import com.dorlaria.request.RequestErrorEvent;
import com.dorlaria.widget.ActionSheet;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * 会议地点管理
 */
public class MeetingRoomManaActivity extends BaseActivity implements View.OnClickListener, ActionSheet.ActionSheetListener {
    private RecyclerView recycler_view;  //会议室预订情况主要list（树形）
    protected SwipeRefreshLayout swipeRefreshLayout; //会议室预订情况主要刷新
    private MeetingManaAdapter adapter; //adapter
    private DateChocieView dateChocieView; //日期选择view
    private PopwindowTitleUtil popWindow; //地址title 弹窗
    
    /**
     * Handed to the adapter at construction; later booking results reach the adapter through
     * setRoomHis rather than through this list.
     */
    private List<MpMeetingroomPresentHis> roomHis = new ArrayList<MpMeetingroomPresentHis>(); //会议室请求回调list
    /**
     * Replaced, not refilled, on each room-list result; clearRoom scans it for the children of the
     * chosen address.
     */
    private List<MpMeetingroom> AllRoomsList = new ArrayList<MpMeetingroom>(); //所有会议地点
    private List<MpMeetingroom> roomsList = new ArrayList<MpMeetingroom>();  //非叶子节点会议地点
    /**
     * The same instance the adapter gets in setAdapter, so removeChildRoom fills the adapter's
     * initial list in place; clearRoom later hands the adapter a new list instead.
     */
    private List<MpMeetingroom> childRoomsList = new ArrayList<MpMeetingroom>(); //叶子节点会议地点
    /**
     * Comma-terminated ids such as "12,15,". It stays null until an address is chosen and is empty
     * when that address has no child rooms; onDateChoice treats both cases as no address chosen.
     */
    private StringBuffer roomIds = null; //选中地点过滤之后的所有地点id
    
    private SimpleDateFormat sdf; //时间转换格式
    private Date choiceDate; //选中日期
    private MeetingManaBean telBean; //电话Bean
    
    public final String ACTION_SHEET_TAG_TEL = "tel"; //电话弹窗

    /**
     * These codes must match the branches in onRequestPermissionsResult, which resume dialing or
     * saving after the user answers.
     */
    public final int REQUEST_PERMISSION_CALL_PHONE = 292; //拨打电话
    public final int REQUEST_PERMISSION_CONTACTS = 291;  //添加到手机通讯录
  
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.meeting_room_mana_layout);
        createCenterTitle("会议地点");
        // Sets sdf and choiceDate before the date callback and clearRoom can use them; the
        // room-list request then fills the popup data asynchronously.
        getNewDate();
        initView();
        getAddressRoom();
    }
    
    /**
     * 获取当前日期
     */
    private void getNewDate() {
        sdf = new SimpleDateFormat("yyyy-MM-dd");
        try {
            // Formatting and parsing back drops the time of day, so 14:30 today becomes 00:00
            // today in the default time zone. If parsing fails, choiceDate stays null and
            // clearRoom sends no booking request.
            choiceDate = sdf.parse(sdf.format(new Date()));
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }
    
    @Override
    protected void createCenterTitle(CharSequence title) {
        if (title == null) title = getTitle();
        // The title view is inflated and added only once; later calls, such as after an address is
        // chosen, only update its colour and text.
        if (txtTitle == null) {
            txtTitle = (TextView) View.inflate(this, R.layout.activity_center_meeting_title, null);
            LinearLayout container = (LinearLayout) findViewById(R.id.toolbae_center_container);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            container.addView(txtTitle);
        }
        // The colour resource id comes from the activity attribute, with white as the default when
        // the attribute is absent.
        txtTitle.setTextColor(getResources().getColor(((Integer) getActivityAttribute("activityTitleFontColor", Integer.valueOf(R.color.white))).intValue()));
        txtTitle.setText(title);
        // onClick opens the address popup only when the clicked view's id is
        // R.id.meeting_address_title.
        txtTitle.setOnClickListener(this);
    }

    /**
     * 初始化控件
     */
    private void initView() {
        recycler_view = (RecyclerView) findViewById(R.id.recycler_view);
        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.refresh_layout);
        dateChocieView = (DateChocieView) findViewById(R.id.time_choice_view);
        recycler_view.setHasFixedSize(true);
        LinearLayoutManager manage = new LinearLayoutManager(this);
        recycler_view.setLayoutManager(manage);
        manage.setOrientation(LinearLayoutManager.VERTICAL);
        setAdapter();
        dateChocieView.setOnDateChoiceInterface(new DateChocieView.OnDateChoiceInterface() {

            @Override
            public void onDateChoice(String sdate) {
                try {
                    // choiceDate is stored before the address check, so a date picked before any
                    // address is still used once clearRoom runs.
                    choiceDate = sdf.parse(sdate);
                    if (roomIds == null || roomIds.length() == 0) {
                        toast(getString(R.string.meeting_please_choice_address_str));
                        return;
                    }
                    getMeetingRoomUse(choiceDate, roomIds);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
        });
    }
    
    /**
     * 设置adapter
     */
    private void setAdapter() {
        adapter = new MeetingManaAdapter(this, roomHis, childRoomsList);
        recycler_view.setAdapter(adapter);
        adapter.setmOnBookViewClickListener(new MeetingManaAdapter.OnBookViewClickListener() {
            
            @Override
            public void onBookViewClick(View view,long roomId, List<MpMeetingroomPresentHis> roomHisList, String title) {
                 Intent intent = new Intent(MeetingRoomManaActivity.this, MeetingRoomManaDialogActivity.class);
                 // The cast needs the runtime list to be Serializable, otherwise it throws
                 // ClassCastException; the dialog activity reads it back under the key "room".
                 intent.putExtra("room", (Serializable) roomHisList);
                 intent.putExtra("title", title);
                 // MeetingRoomManaDialogActivity reads this with a default of 0.
                 intent.putExtra("roomId", roomId);
                 startActivity(intent);
            }
        });
    }
    

    @Override
    public void onDismiss(ActionSheet actionSheet, boolean isCancle) {
        
    }

    @Override
    public void onOtherButtonClick(ActionSheet actionSheet, int index) {
        // The tag keeps this handler to the phone sheet. Indexes 0, 1 and 2 follow the order of
        // setOtherButtonTitles in showPhoneActionSheet: copy, dial, save to contacts.
        if (ACTION_SHEET_TAG_TEL.equalsIgnoreCase(actionSheet.getTag())) {
            if (telBean == null) return;
            if (!TextUtils.isEmpty(telBean.userTel)) {
                if (index == 0) {  // 复制
                    CommUtil.copy(this, telBean.userTel);
                    Toast.makeText(this, R.string.copy_success, Toast.LENGTH_SHORT).show();
                } else if (index == 1) {  // 拨打电话
                    checkCallPhonePermission(telBean.userTel);
                } else if (index == 2) { // 加入通讯录
                    checkContactsPermission();
                }
            }
        }
    }

    /**
     * phone 弹窗
     */
    public void showPhoneActionSheet(MeetingManaBean bean){
        // Kept in a field so the sheet's buttons and the permission callbacks act on this
        // booking's phone.
        telBean = bean;
        ActionSheet.createBuilder(this, getSupportFragmentManager())
        .setCancelButtonTitle(getString(R.string.cancle))
        .setOtherButtonTitles(getString(R.string.copy), getString(R.string.dial_phone), getString(R.string.save_to_phone_contact))
        .setTag(ACTION_SHEET_TAG_TEL)
        .setCancelableOnTouchOutside(true)
        .setListener(this).show();
    }

    @Override
    protected void registerRequestHandler() {
        // Handlers are looked up by method name, so renaming a public callback below breaks
        // dispatch. Both request failures share one error handler.
        requestCompleteListener.put(641, "queryMeetingListCompleteSuccess");
        requestErrorListener.put(641, "queryMeetingListCompleteFail");
        
        requestCompleteListener.put(768, "queryMeetingRoomCompleteSuccess");
        requestErrorListener.put(768, "queryMeetingListCompleteFail");
    }
    
    /**
     * 查询已预订会议地点请求回调
     * @param result
     */
    public void queryMeetingRoomCompleteSuccess(HashMap<String, Object> result) {
        hideMask();
        if (result != null && result.size() > 0) {
            // Bookings arrive under the key "present"; a null value is passed on to the adapter
            // unchanged.
            List<MpMeetingroomPresentHis> meetrooms = (List<MpMeetingroomPresentHis>) result.get("present");
            setBookViewAdapter(meetrooms);
        }
    }
    
    /**
     * 设置adapter
     * @param meetrooms
     */
    private void setBookViewAdapter(List<MpMeetingroomPresentHis> meetrooms){
        if (adapter != null) {
            adapter.setRoomHis(meetrooms);;
        }
    }
    
    /**
     * 查询地址回调
     * @param result
     */
    public void queryMeetingListCompleteSuccess(HashMap<String, Object> result){
        hideMask();
        if (result != null && result.size() > 0) {
            // The two derived lists are cleared in place so the adapter keeps its reference to
            // childRoomsList. AllRoomsList is cleared, then replaced by the result's own list.
            AllRoomsList.clear();
            roomsList.clear();
            childRoomsList.clear();
            AllRoomsList = (List<MpMeetingroom>) result.get("rooms");
            removeChildRoom(AllRoomsList);
        }
    }
    
    /**
     * 查询列表请求失败
     * @param errorEvent
     */
    public void queryMeetingListCompleteFail(RequestErrorEvent errorEvent){
        hideMask();
        // A NoConnectionError replaces the message with the no-network text; any message still
        // empty after this falls back to the generic request error.
        if (errorEvent != null && errorEvent.exception != null) {
            if (errorEvent.exception instanceof NoConnectionError) {
                errorEvent.errMsg = VPClient.getInstance().getApplicationContext().getString(R.string.request_nonetwork);
            }
        }
        if (TextUtils.isEmpty(errorEvent.errMsg)) {
            errorEvent.errMsg = this.getString(R.string.request_error);
        }
        Toast.makeText(this, errorEvent.errMsg, Toast.LENGTH_SHORT).show();
    }
    
    /**
     * 筛选出会议室 非子节点
     * @param AllRoomsList
     */
    private void removeChildRoom(List<MpMeetingroom> AllRoomsList){
        // Walks from the end, so both lists come out in reverse server order. A room whose isLeaf
        // is "N" in any case counts as an address; every other value counts as a leaf room.
        int size = AllRoomsList.size();
        for(int i=size-1; i>=0; i--){
            MpMeetingroom mpMeetingroom = AllRoomsList.get(i);
            if(mpMeetingroom.isLeaf.equalsIgnoreCase("N")){
                roomsList.add(mpMeetingroom);
            }else{
                childRoomsList.add(mpMeetingroom);
            }
        }
    }
    
    /**
     * 获取会议室列表
     */
    private void getAddressRoom(){
        // The answer arrives in queryMeetingListCompleteSuccess through request code 641.
        VPClient.sendRequest(641, new Object[] { "userId", Long.valueOf(VPClient.getUserId())});
    }

    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.meeting_address_title){
            showTitle();
        }
    }
    
    /**
     * 显示Title
     */
    private void showTitle(){
        // Until the room list has loaded, or when it holds no non-leaf rooms, there is nothing to
        // choose, so a toast is shown instead of the popup.
        if (roomsList == null || roomsList.size() == 0) {
            toast(getString(R.string.meeting_address_is_empty_str));
            return;
        }
        if (popWindow == null) {
            popWindow = new PopwindowTitleUtil();
        }
        popWindow.showRoomTitlePop(txtTitle, this, roomsList, 0, 100);
        // Set after each show, replacing the previous listener on the reused popup.
        popWindow.setOnPopwindow(new PopwindowTitleUtil.OnPopwindowChoiceInterface() {
            
            @Override
            public void onMeetingAddressChoice(MpMeetingroom room) {
                // The title becomes the address prefix string followed by the room name.
                createCenterTitle(getString(R.string.meeting_address_str) + room.roomName);
                clearRoom(room.roomId);
            }
        });
    }
    
    /**
     * 遍历出所有的roomId
     */
    private void clearRoom(long roomId) {
        // A fresh buffer each time, so ids from an earlier address never carry over.
        roomIds = new StringBuffer();
        List<MpMeetingroom> childRoomsLists = new ArrayList<MpMeetingroom>();
        for (int i = 0; i < AllRoomsList.size(); i++) {
            MpMeetingroom room = AllRoomsList.get(i);
            // Only direct children match. For address 5 with rooms 12 and 15 whose parentId is 5,
            // this yields "12,15,", while rooms under 12 are not included.
            if (room.parentId == roomId) {
                childRoomsLists.add(room);
                roomIds.append(room.roomId + ",");
            }
        }
        // The adapter shows only this address's rooms, even when none were found.
        setAdapterFresh(childRoomsLists);
        // An address with no child rooms sends no request, because getMeetingRoomUse needs at
        // least one id.
        if (choiceDate != null && roomIds.length() > 0) {
            getMeetingRoomUse(choiceDate, roomIds);
        }
    }
    
    /**
    * 设置adapter
    * @param childRoomsList
    */
   private void setAdapterFresh(List<MpMeetingroom> childRoomsList){
       if (adapter != null) {
           adapter.setChildRoomsList(childRoomsList);;
       }
   }
    
    /**
     * 获取选中日期会议预约信息
     */
    private void getMeetingRoomUse(Date choiceDate, StringBuffer  roomIds){
        // Drops the trailing comma, so "12,15," is sent as "12,15". Callers must ensure roomIds is
        // not empty, since substring(0, -1) would throw.
        VPClient.sendRequest(768, new Object[] { "date", choiceDate, "roomIds", roomIds.substring(0, roomIds.length() - 1)});
    }
    
    /**
     * 拨打电话权限检查
     */
    private void checkCallPhonePermission(final String phone) {
        // Below Android M, permissions are granted at install time, so the phone is dialed
        // directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int callPhone= checkSelfPermission(Manifest.permission.CALL_PHONE);
            final List<String> permissions = new ArrayList<String>();
            if (callPhone != PackageManager.PERMISSION_GRANTED) {
                permissions.add(Manifest.permission.CALL_PHONE);
            }
            // The explanation dialog cannot be cancelled, and the system request starts only after
            // the user confirms. The grant is handled in onRequestPermissionsResult, which dials
            // telBean.userTel rather than this parameter.
            if (!permissions.isEmpty()) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(getString(R.string.dialog_permission_title));
                builder.setMessage(R.string.permission_call_phone);
                builder.setCancelable(false);
                builder.setPositiveButton(getString(R.string.sure), new DialogInterface.OnClickListener() {
                   
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        requestPermissions(permissions.toArray(new String[permissions.size()]), REQUEST_PERMISSION_CALL_PHONE);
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
            // Both read and write access are needed; only the ones not yet granted are requested.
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
                        requestPermissions(permissions.toArray(new String[permissions.size()]), REQUEST_PERMISSION_CONTACTS);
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
        // Saving needs both a name and a number; the contact is not added twice if the phone
        // already has that name and number.
        if (telBean == null) return;
        if (TextUtils.isEmpty(telBean.userName)) return;
        if (TextUtils.isEmpty(telBean.userTel)) return;
        if (CommUtil.isExistPhoneContacts(this, telBean.userName, telBean.userTel)) {
            Toast.makeText(this, getString(R.string.user_exist_phone_contact, telBean.userName), Toast.LENGTH_SHORT).show();
            return;
        }
        CommUtil.addContact(this, telBean.userName, telBean.userTel);
    }
    
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_PERMISSION_CONTACTS) {
            // An empty result array, as when the request is interrupted, does nothing. A single
            // denial stops the action.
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
                if (isAllPermessionsGranted) {  // 拨打电话权限
                    // Reads telBean when the result arrives, so it dials whatever contact was
                    // stored most recently.
                    if (telBean == null) return;
                    if (!TextUtils.isEmpty(telBean.userTel)) {
                        CommUtil.dialPhone(this, telBean.userTel);
                    }
                }
            }
        }
    }
}
