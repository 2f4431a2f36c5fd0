/*
 * Shows one meeting's details and lets the user join it, ask for leave, open its attachments, copy
 * its number or open its group chat, while the creator also gets a menu to change the time, edit,
 * notify members or cancel. onResume sends numbered requests through VPClient.sendRequest, and
 * registerRequestHandler pairs each number with the public callbacks below that receive the reply
 * map or a RequestErrorEvent. The main reply, handled by queryMeetingListCompleteSuccess, stores
 * the meeting, splits the members into in and leave lists, fills the text views and then applies
 * the status rules in setMenuStatus. Joining runs enterMeeting, then accessMeetingSuccess, then
 * sRunnable posted on mhandler two seconds later, which opens the video screen; onDestroy removes
 * any pending post.
 */
package com.dorlaria.meeting.activity;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.NoConnectionError;
import com.android.xiaoyu.util.TimerTaskUtil;
import com.android.xiaoyu.view.MeetingInputDialog;
import com.dorlaria.R;
import com.dorlaria.activity.BaseActivity;
import com.dorlaria.app.VPClient;
import com.dorlaria.beans.gen.MpGroups;
import com.dorlaria.chat.bean.MsgCallBackEvent;
import com.dorlaria.chat.manager.VPIMClient;
import com.dorlaria.chat.util.DbOperationUtils;
import com.dorlaria.chat.util.TimeUtil;
import com.dorlaria.db.DAOUtils;
import com.dorlaria.meeting.adapter.MeetingMemberAdapter;
import com.dorlaria.meeting.util.MessageHandlerUtil;
import com.dorlaria.meeting.util.PermissionUtil;
import com.dorlaria.meeting.util.PopwindowTitleUtil;
import com.dorlaria.plugin.beans.gen.MpMeetingFiles;
import com.dorlaria.plugin.beans.gen.MpMeetingMember;
import com.dorlaria.plugin.beans.gen.MpMeetingroom;
import com.dorlaria.plugin.beans.gen.MpMeetings;
import com.dorlaria.request.RequestErrorEvent;
import com.dorlaria.utils.AlertUtils;
import com.dorlaria.utils.DimensionUtils;
import com.dorlaria.utils.FileHandleUtil;
import com.dorlaria.utils.NetworkUtils;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

/**
 * 会议详情
 */
public class MeetingDetailActivity extends BaseActivity implements View.OnClickListener,
Toolbar.OnMenuItemClickListener {
    private TextView meeting_detail_title_first;
    private TextView meeting_detail_title;
    private TextView meeting_detail_time;
    private TextView meeting_detail_dur_time;
    private TextView meeting_detail_send_time;
    private TextView meeting_detail_create_person;
    private TextView meeting_detail_meeting_info;
    private LinearLayout meeting_remark_ll;
    private TextView meeting_detail_meeting_person_name;
    private TextView meeting_detail_address;
    private ImageView meeting_detail_address_img;
    private TextView meeting_detail_enter_meeting;
    private TextView meeting_detail_meet_status;
    private TextView tv_apporment_member_in;
    private TextView tv_apporment_member_left;
    private LinearLayout apportment_in_or_left_ll;
    private TextView meeting_filse_tv;//会议相关文件
    private TextView meeting_detail_meeting_num_tv;//会议号直接显示
    private ImageView meeting_detail_meeting_num_img;//会议号（复制）
    private ImageView img_meeting_group;//群聊
    private TextView tv_member_title;
    /**
     * The member grid; its adapter is built on meetingMembers, so the grid is changed by refilling
     * that list in place and calling notifyDataSetChanged.
     */
    private RecyclerView mSwipeRefreshLayout;
    private GridLayoutManager manager;
    private MeetingMemberAdapter gridAdapter;
    //会议附件
    private List<MpMeetingFiles> files;
    //被通告成员
    private List<MpMeetingMember> notifyMembers;
    //显示在网格中的所有人(中心使用的会议就是入会的)
    private List<MpMeetingMember> meetingMembers=new ArrayList<>();
    //会议主持人
    private String ownerName="";
    //请假的会议成员数
    private int leftCount=0;
    //离开的会议成员
    private List<MpMeetingMember> leaveMeetingMembers=new ArrayList<>();
    //入会的成员
    private List<MpMeetingMember> inMeetingMembers=new ArrayList<>();
    //会议详情标题popwindow
    private PopwindowTitleUtil popWindow;
    //会议详情
    private MpMeetings mpMeetings;
    //会议ID
    private String meetingId;
    //创建会议者ID
    private long createdMeetingId=0;
    //会议室信息
    private  MpMeetingroom meetingroom;
    //会议成员显示是请假会议成员还是入会成员，tru表示请假文字是蓝色
    private  boolean isLeaveShow=false;
    //用户ID
    private  long userId;
    /**
     * Row with the leave and attend buttons; setAsk4Leave and setMenuStatus show it for users who
     * did not create the meeting.
     */
    private LinearLayout meeting_leave_feed_back_ll;
    //会议请假反馈
    private TextView not_in_tv;
    /**
     * Attend button in the feedback row; a tap joins the meeting the same way as the enter button.
     */
    private TextView meeting_feed_back_tv;
    //请假状态
    private String acceptStatus;
    //会议状态
    private String meetingStatus;
    //判断是否有请假
    private boolean isAskForLeave=false;
    /**
     * Detail container; hidden when the meeting reply carries errCode "E".
     */
    private LinearLayout ll_detail_dis;
    /**
     * True between onResume and onStop; accessMeetingSuccess starts the call only while it is set,
     * so a join reply that arrives after the screen stops shows no video screen.
     */
    private  boolean isActive=false;
    /**
     * Used only to post sRunnable with a delay; onDestroy removes that post.
     */
    private MeetingCallHandler mhandler=new MeetingCallHandler(this);

    /**
     * Holds the activity through a WeakReference, so the handler itself keeps no strong reference
     * to the activity.
     */
    private static class MeetingCallHandler extends Handler{
        private final WeakReference<MeetingDetailActivity> mActivity;

        public MeetingCallHandler(MeetingDetailActivity activity){
            mActivity =new WeakReference<MeetingDetailActivity>(activity);
        }
        @Override
        public void handleMessage(Message msg) {
            MeetingDetailActivity activity=mActivity.get();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.meeting_detail_layout);
        // Every request in getMeetingInfo is skipped when this extra is missing or empty; later
        // code compares it as text against the numeric meeting id in each reply.
        meetingId= getIntent().getStringExtra("meetingId");
        // May be null; setText shows it only when it is non-empty.
        ownerName=getIntent().getStringExtra("ownerName");
        // Set back to true by setAsk4Leave when the current user's member record is ASK4LEAVE;
        // while true, the leave button opens nothing.
        isAskForLeave=false;
        initView();
        initGridview();
        createCenterTitle(getString(R.string.meeting_detail_title_str));
        FileHandleUtil.handleDb(this);

    }

    /**
     * Queries are sent again every time the screen comes back to the foreground, including after
     * the child screens opened here close, so the view is rebuilt from fresh replies.
     */
    @Override
    protected void onResume() {
        super.onResume();
        isActive=true;
        getMeetingInfo();
    }

    private void initView() {
        meeting_detail_title_first = (TextView)findViewById(R.id.meeting_detail_title_first);
        meeting_detail_title = (TextView)findViewById(R.id.meeting_detail_title);
        meeting_detail_time = (TextView)findViewById(R.id.meeting_detail_time);
        meeting_detail_dur_time = (TextView)findViewById(R.id.meeting_detail_dur_time);
        meeting_detail_send_time = (TextView)findViewById(R.id.meeting_detail_send_time);
        meeting_detail_create_person = (TextView)findViewById(R.id.meeting_detail_create_person);
        meeting_detail_meeting_person_name = (TextView)findViewById(R.id.meeting_detail_meeting_person_name);
        meeting_detail_meeting_info = (TextView)findViewById(R.id.meeting_detail_meeting_info);
        meeting_remark_ll= (LinearLayout)findViewById(R.id.meeting_remark_ll);
        meeting_detail_address = (TextView)findViewById(R.id.meeting_detail_address);
        meeting_detail_address_img = (ImageView)findViewById(R.id.meeting_detail_address_img);//会议室地址
        meeting_detail_address_img.setOnClickListener(this);
        meeting_detail_enter_meeting = (TextView)findViewById(R.id.meeting_detail_enter_meeting);//入会按钮
        meeting_detail_enter_meeting.setOnClickListener(this);
        meeting_detail_meet_status = (TextView)findViewById(R.id.meeting_detail_meet_status);
        apportment_in_or_left_ll =(LinearLayout)findViewById(R.id.apportment_in_or_left_ll);
        //会议成员
        tv_apporment_member_in = (TextView)findViewById(R.id.tv_apporment_member_in);
        //请假成员
        tv_apporment_member_left = (TextView)findViewById(R.id.tv_apporment_member_left);
        tv_member_title = (TextView)findViewById(R.id.tv_member_title);
        //会议相关文件
        meeting_filse_tv=(TextView)findViewById(R.id.meeting_filse_tv);
        //会议号
        meeting_detail_meeting_num_tv=(TextView)findViewById(R.id.meeting_detail_meeting_num_tv);
        //复制
        meeting_detail_meeting_num_img=(ImageView)findViewById(R.id.meeting_detail_meeting_num_img);
        //会议群聊图片
        img_meeting_group=(ImageView)findViewById(R.id.img_meeting_group);
        //会议请假处理框框
        meeting_leave_feed_back_ll=(LinearLayout) findViewById(R.id.meeting_leave_feed_back_ll);
        not_in_tv=(TextView)findViewById(R.id.not_in_tv);
        meeting_feed_back_tv=(TextView)findViewById(R.id.meeting_feed_back_tv);
        ll_detail_dis=(LinearLayout)findViewById(R.id.ll_detail_dis);
        //请假反馈监听
        not_in_tv.setOnClickListener(this);
        meeting_feed_back_tv.setOnClickListener(this);

        img_meeting_group.setVisibility(View.VISIBLE);
        tv_apporment_member_in.setOnClickListener(this);
        tv_apporment_member_left.setOnClickListener(this);
        meeting_filse_tv.setOnClickListener(this);
        meeting_detail_meeting_num_img.setOnClickListener(this);
        img_meeting_group.setOnClickListener(this);

    }
    /*
        初始化网格参数
     */
    private void initGridview() {
        mSwipeRefreshLayout = (RecyclerView) findViewById(R.id.recycler_view);
        gridAdapter = new MeetingMemberAdapter(meetingMembers,this);
        manager=new GridLayoutManager(this,getGridColumnCount());
        mSwipeRefreshLayout.setLayoutManager(manager);
        mSwipeRefreshLayout.setAdapter(gridAdapter);
    }
    /*
        返回列表中应该显示的列数
     */
    private int getGridColumnCount(){
        // Column count comes from how many 80dp cells fit across the screen, capped at 4 with a
        // floor of 3. For example, 1080px at density 3 gives 240px cells and 1080/240 = 4 columns,
        // and 600px at density 2 gives 160px cells and 600/160 = 3 columns.
        int screenWidth= DimensionUtils.getScreenWidth(this);
        int deviderInDp=80;
        int columnCount=screenWidth/ DimensionUtils.dip2Pixel(this,deviderInDp);
        int temp=4;
        if (columnCount>=temp){
            return temp;
        }
        return   3;
    }

    /**
     * Each request number is paired with a success and an error callback, given as plain strings
     * naming the public methods below, so renaming a callback means changing its string here too.
     * The requests 761, 771 and 764 all share accessMeetingFail for errors.
     */
    @Override
    protected void registerRequestHandler() {
        requestCompleteListener.put(601, "queryMeetingListCompleteSuccess");
        requestErrorListener.put(601, "queryMeetingListCompleteFail");
        requestCompleteListener.put(621, "queryMeetingStatusSuccess");
        requestErrorListener.put(621, "queryMeetingStatusFail");
        requestCompleteListener.put(582, "accessMeetingSuccess");
        requestErrorListener.put(582, "accessMeetingFail");
        requestCompleteListener.put(761, "ancelMeetingSuccess");
        requestErrorListener.put(761, "accessMeetingFail");
        requestCompleteListener.put(771, "queryMeetingFileSuccess");
        requestErrorListener.put(771, "accessMeetingFail");
        requestCompleteListener.put(764, "rejectMeetingAppointmentSuccess");
        requestErrorListener.put(764, "accessMeetingFail");
    }
    /**
     * Hides the mask and toasts the server message, and sets acceptStatus to ASK4LEAVE whatever
     * the result. Only an errCode of "s" (any case) stores a local member record marked ASK4LEAVE
     * for the current user.
     */
    public void rejectMeetingAppointmentSuccess(HashMap<String, Object> params) {
        hideMask();
        if (params != null && params.size() > 0) {
            String errCode = (String) params.get("errCode");
            String errMsg = (String) params.get("errMsg");
            toast(errMsg);
            acceptStatus = "ASK4LEAVE";
            if (!TextUtils.isEmpty(errCode) && "s".equalsIgnoreCase(errCode)) {
                MpMeetingMember member = new MpMeetingMember();
                member.memberId = VPClient.getUserId();
                // Long.parseLong throws NumberFormatException if meetingId is not numeric text.
                member.meetingId = Long.parseLong(meetingId);
                member.acceptStatus = "ASK4LEAVE";
                // A meeting id of 0 skips the local save.
                if (member.meetingId != 0) {
                    DAOUtils.saveEntity(member, 8);

                }

            }
        }
    }
    @SuppressWarnings("unchecked")
    public void queryMeetingFileSuccess(HashMap<String, Object> params) {
        hideMask();
        if (params != null && params.size() > 0) {
            files = (List<MpMeetingFiles>) params.get("files");
            if (files.size()>0){
                meeting_filse_tv.setText(files.size()+"个");
            }else{
                meeting_filse_tv.setText("无");
            }
        }
    }
    /**
     * Cancel reply: it hides the mask and toasts the server message, but does not refresh the
     * meeting; the next onResume query shows the new status.
     */
    public void ancelMeetingSuccess(HashMap<String, Object> params) {
        hideMask();
        if (params != null && params.size() > 0) {
            String errCode = (String) params.get("errCode");
            String errMsg = (String) params.get("errMsg");
            toast(errMsg);

        }

    }
    /**
     * Join reply. On errCode "S" (any case) the mask from enterMeeting stays up while the call is
     * placed, and sRunnable later removes it and opens the video screen. Any other code hides the
     * mask and shows the message.
     */
    public void accessMeetingSuccess(HashMap<String, Object> params) {
        if (params != null && params.size() > 0) {
            String errCode = (String) params.get("errCode");
            String errMsg = (String) params.get("errMsg");
            if (!TextUtils.isEmpty(errCode) && errCode.equalsIgnoreCase("S")) {
                //启动会议窗口
                TimerTaskUtil.startTimer(this,10*1000);
                PermissionUtil.requestPermission(MeetingDetailActivity.this,MeetingDetailActivity.this);
                // With no loaded meeting, or with the screen already stopped, no call is placed
                // and the mask is simply removed.
                if (mpMeetings!=null  && isActive) {
                    MessageHandlerUtil.makeCallMeeting(mpMeetings.sourceMeetingId,mpMeetings.sourceMeetingPwd);
                    // The video screen opens 2000 ms after the call request; onDestroy removes
                    // this post if the activity goes away first.
                    mhandler.postDelayed(sRunnable,2000);
                } else {
                    hideMask();
                }
            } else {
                hideMask();
                toast(errMsg);
            }
        }
    }
    /**
     * Shared error handler for joining, cancelling, the attachment query and the leave reply. A
     * NoConnectionError gets the no-network text, and an empty message falls back to the generic
     * request error before the toast.
     */
    public void accessMeetingFail(final RequestErrorEvent event) {
        hideMask();
        if (event != null && event.exception != null) {
            if (event.exception instanceof NoConnectionError) {
                event.errMsg = VPClient.getInstance().getApplicationContext().getString(R.string.request_nonetwork);
            }
        }
        if (TextUtils.isEmpty(event.errMsg)) {
            event.errMsg = getString(R.string.request_error);
        }
        Toast.makeText(this,event.errMsg, Toast.LENGTH_SHORT).show();
    }
    /**
     * Stores the status from the separate status query. The main meeting reply also writes
     * meetingStatus, so whichever reply arrives later holds the value; nothing is redrawn here.
     */
    public void queryMeetingStatusSuccess(HashMap<String, Object> params) {
        hideMask();
        if (params != null && params.size() > 0) {
            meetingStatus = (String) params.get("meetingStatus");
            if (!TextUtils.isEmpty(meetingStatus)) {
            }
        }
    }
    /*
        获取会议详情
     */
    private void getMeetingInfo() {
        // The three queries are sent back to back and this method waits on none of them; each
        // reply is handled by its own callback.
        if (!TextUtils.isEmpty(meetingId)){
            VPClient.sendRequest(601,
                    new Object[]{"meetingId", meetingId,
                            "userId", VPClient.getUserId()});
            //查询会议状态
            VPClient.sendRequest(621,
                    new Object[]{"meetingId", meetingId});
            //更新会议附件
            VPClient.sendRequest(771,
                    new Object[]{"meetingId", meetingId});
        }
    }

    @Override
    public void onClick(View v) {
        // All clickable views share this listener and are told apart by view id.
        if (v.getId()==R.id.meeting_detail_enter_meeting){
            enterMeeting();
        }else if (v.getId()==R.id.meeting_detail_address_img){//会议地址
            if (meetingroom!=null){
                Intent intent= new Intent(this,MeetingAddressActivity.class);
                intent.putExtra("room",meetingroom);
                startActivity(intent);
            }
        }else if (v.getId()==R.id.tv_apporment_member_left){

           clickForLeave();
        }else if (v.getId()==R.id.tv_apporment_member_in){//入会信息
           clickForIn();
        }else if (v.getId()==R.id.meeting_filse_tv){
            Intent intent=new Intent(this, MeetingFileActivity.class);
            intent.putExtra("meetingId",meetingId);
            intent.putExtra("createdMeetingId",createdMeetingId);
            startActivity(intent);
        }else if (v.getId()==R.id.meeting_detail_meeting_num_img){//复制会议
            // Copies the meeting number shown by setText; before the meeting reply has loaded the
            // text is empty and nothing is copied.
            String copy_Str=meeting_detail_meeting_num_tv.getText().toString();
            if (TextUtils.isEmpty(copy_Str)){
                return;
            }
            ClipboardManager clipboardManager = (ClipboardManager)getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clipData = ClipData.newPlainText(copy_Str,copy_Str);
            clipboardManager.setPrimaryClip(clipData);
            toast(getString(R.string.meeting_detail_has_copy_str));
        }else if (v.getId()==R.id.img_meeting_group) {
            //跳转到群聊，加入群聊
            if (mpMeetings!=null && mpMeetings.groupId!=0){
                MpGroups mpGroups = DbOperationUtils.getGroupsByGroupId(mpMeetings.groupId);
                if (mpGroups == null) {
                    return;
                }
                String groupName=mpGroups.groupName;
                toActivity(VPIMClient.getInstance().getChatMouduleTypeManager().getActivity("GROUP"),
                        0, "id", mpMeetings.groupId, "name", groupName, "noticeMsgId",0);
            }
            //跳转请假状态
        }else if (v.getId()==R.id.not_in_tv) {
            //跳转
            if (mpMeetings !=null && !isAskForLeave) {
                Intent intent = new Intent(this, MeetingAskForLeaveActivity.class);
                intent.putExtra("meetingId", mpMeetings.meetingId);
                startActivity(intent);
            }
        }else if (v.getId()==R.id.meeting_feed_back_tv){
            //跳转
            if (mpMeetings !=null ){
                enterMeeting();
            }
        }
    }
    /*
         点击离开会议
     */
    private void clickForLeave(){
        // isLeaveShow records the selected tab so that queryMeetingListCompleteSuccess reselects
        // it after each refresh.
        isLeaveShow=true;
        setChoiceTvStates(tv_apporment_member_left);
        setNoChoiceTvStates(tv_apporment_member_in);
        setAdapterInfo(leaveMeetingMembers);
    }
    /*
       点击入会
    */
    private void clickForIn(){
        // Shows the in list, which setAsk4Leave fills with every member, including those on leave.
        isLeaveShow=false;
        setChoiceTvStates(tv_apporment_member_in);
        setNoChoiceTvStates(tv_apporment_member_left);
        setAdapterInfo(inMeetingMembers);
    }
    /**
     * Selected tab style; setNoChoiceTvStates gives the other tab a gray background.
     */
    private void setChoiceTvStates(TextView tv){
        tv.setBackgroundColor(Color.parseColor("#4da9fc"));
        tv.setTextColor(Color.WHITE);
    }
    private void setNoChoiceTvStates(TextView tv){
        tv.setBackgroundColor(Color.GRAY);
        tv.setTextColor(Color.WHITE);
    }
    @SuppressWarnings("unchecked")
    public void queryMeetingListCompleteSuccess(HashMap<String, Object> params) {
        hideMask();
        if (params != null && params.size() > 0) {
            String errCode = (String) params.get("errCode");
            // errCode "E" hides the details and shows a dialog whose confirm button closes the
            // screen. No return follows, so the reply is still processed below.
            if (!TextUtils.isEmpty(errCode) && errCode.equalsIgnoreCase("E")) {
                String errMsg = (String) params.get("errMsg");

                MpMeetings meeting = (MpMeetings) params.get("meeting");
                // Matches the id as text, for example meetingId "123" against "" + 123; a reply
                // for a different meeting leaves the screen as it is.
                if (!meetingId.equalsIgnoreCase(""+meeting.meetingId)){
                    return;
                }
                ll_detail_dis.setVisibility(View.GONE);
                AlertUtils.alertDialogWithYesAndNo(this, errMsg, getString(R.string.shop_cancel_tip), getString(R.string.shop_confirm_tip), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                        finish();
                    }
                });
            }
            MpMeetings replyMeeting = (MpMeetings) params.get("meeting");
            if (!meetingId.equalsIgnoreCase(""+replyMeeting.meetingId)){
                return;
            }
            mpMeetings = replyMeeting;
            List<MpMeetingMember> members = (List<MpMeetingMember>) params.get("members");
            meetingroom=(MpMeetingroom)params.get("roomInfo");
            // Written before setAsk4Leave, which reads meetingStatus to decide whether the enter
            // button shows.
            meetingStatus = (String) params.get("meetingStatus");

            // notifyMembers refers to the same list object that setAsk4Leave removes leave members
            // from, so afterwards it holds only the members not on leave.
            notifyMembers=members;
            // The lists and leftCount are cleared first because every onResume repeats this reply;
            // without the reset the counts and lists would double.
            meetingMembers.clear();
            leaveMeetingMembers.clear();
            inMeetingMembers.clear();
            leftCount=0;
            // Must be set before setAsk4Leave, which compares the current user with the creator.
            createdMeetingId=mpMeetings.createdBy;
            members=setAsk4Leave(members);

            // setMenuStatus runs last so its visibility rules for the enter button and the
            // feedback row override those applied in setAsk4Leave.
            setText();
            setLeaveAndInInfo();

            //只有创建会议才可以添加此菜单//进入会议状态不可以编辑菜单
            setMenuStatus();
            // Announces on the default EventBus, with result "MEETING", that meeting data was
            // refreshed.
            MsgCallBackEvent event=new MsgCallBackEvent();
            event.setCallBackResult("MEETING");
            EventBus.getDefault().post(event);
            // setLeaveAndInInfo has just loaded the in list; this restores whichever tab was
            // selected before the refresh.
            if (isLeaveShow){
                clickForLeave();
            }else{
                clickForIn();
            }
        }
    }
    /**
     * Shows an error dialog whose confirm and dismiss actions both close the screen.
     */
    private void notyNoData(String errMsg){
        MeetingInputDialog mid=new MeetingInputDialog(this,"",errMsg,false,true);
        mid.show();
        mid.setmOnMeetingInputDialogListner(new MeetingInputDialog.OnMeetingInputDialogListner() {
            @Override
            public void onSureClick(String string) {
                finish();
            }

            @Override
            public void dismissClick() {
                finish();
            }
        });
    }
    /*
        设置会议人员的“离开”“入会”
     */
    private void setLeaveAndInInfo(){
        // Both branches give the same format; for example, two leave requests show the leave label
        // followed by "（2）".
        if (leftCount>0){
            tv_apporment_member_left.setText(getString(R.string.meeting_leave_man_str)+"（"+leftCount+"）");
        }else{
            tv_apporment_member_left.setText(getString(R.string.meeting_leave_man_str)+"（"+0+"）");
        }
        // The in count is the size of the full member list, so five members with two on leave show
        // "（5）" here and "（2）" on the leave tab.
        tv_apporment_member_in.setText(getString(R.string.meeting_in_man_str)+"（"+inMeetingMembers.size()+"）");
        //开始默认设置入会信息
        setAdapterInfo(inMeetingMembers);
    }
    /*
        设置显示的信息
     */
    private void setAdapterInfo(List<MpMeetingMember> members){
        meetingMembers.clear();
        meetingMembers.addAll(members);
        gridAdapter.notifyDataSetChanged();
    }
    /*
       设置人员的请假信息等
    */
    private List<MpMeetingMember> setAsk4Leave(List<MpMeetingMember> members){
        inMeetingMembers.addAll(members);
        //筛选请假信息
        for (int i=members.size()-1;i>-1;i--){
            MpMeetingMember member=members.get(i);
            if ("ASK4LEAVE".equalsIgnoreCase(member.acceptStatus)){
                leftCount++;
                leaveMeetingMembers.add(member);
                members.remove(i);
                // When the leave member is the current user, the enter button and the leave button
                // both show the already-on-leave text, and further leave requests are blocked.
                if (member.memberSourceId==VPClient.getUserId()){
                    acceptStatus=member.acceptStatus;
                    meeting_detail_enter_meeting.setBackgroundColor(Color.parseColor("#fd8222"));
                    meeting_detail_enter_meeting.setText(getString(R.string.meeting_aready_leave_str));
                    not_in_tv.setText(getString(R.string.meeting_aready_leave_str));
                    not_in_tv.setBackgroundColor(Color.parseColor("#eeb174"));
                    isAskForLeave=true;
                    meeting_detail_enter_meeting.setVisibility(View.VISIBLE);
                }
            }else{
                // Runs once per member not on leave; the checks do not depend on the member, so
                // repeats give the same result.
                if ("MEETING".equalsIgnoreCase(meetingStatus)){
                    meeting_detail_enter_meeting.setVisibility(View.VISIBLE);
                }
                //是否是预约会议
                if (!TextUtils.isEmpty(mpMeetings.meetingRemark) && "APPOINTMENT".equalsIgnoreCase(mpMeetings.meetingRemark)){
                    // In an APPOINTMENT meeting the creator's buttons are left as they are, and
                    // every other user gets the feedback row in place of the enter button.
                    if (VPClient.getUserId()==createdMeetingId){

                    }else{
                        meeting_detail_enter_meeting.setVisibility(View.GONE);
                        meeting_leave_feed_back_ll.setVisibility(View.VISIBLE);
                    }
                }
            }
            //更新
            DAOUtils.saveEntity(member,8);
        }
        // Each tab is hidden when its list is empty; the in tab is empty only when the meeting has
        // no members at all.
        if (leaveMeetingMembers.size()==0){
            tv_apporment_member_left.setVisibility(View.GONE);
        }else{
            tv_apporment_member_left.setVisibility(View.VISIBLE);
        }
        if (inMeetingMembers.size()==0 ){
            tv_apporment_member_in.setVisibility(View.GONE);
        }else{
            tv_apporment_member_in.setVisibility(View.VISIBLE);
        }

        return members;
    }
    /**
     * Shows the error the same way as accessMeetingFail, but also closes the screen if no meeting
     * has been loaded yet; a failed refresh after a successful load keeps the old data on screen.
     */
    public void queryMeetingListCompleteFail(final RequestErrorEvent event) {

        hideMask();
        if (event != null && event.exception != null) {
            if (event.exception instanceof NoConnectionError) {
                event.errMsg = VPClient.getInstance().getApplicationContext().getString(R.string.request_nonetwork);
            }
        }
        if (TextUtils.isEmpty(event.errMsg)) {
            event.errMsg = getString(R.string.request_error);
        }
        Toast.makeText(this, event.errMsg, Toast.LENGTH_SHORT).show();
        if (mpMeetings == null) {
            finish();
        }

    }

    /**
     * Fills the detail views from mpMeetings; an empty address shows "无".
     */
    private void setText() {
        if (mpMeetings != null) {
            meeting_detail_title_first.setText(mpMeetings.meetingSubject);
            meeting_detail_time.setText(TimeUtil.parseTimeNormal(mpMeetings.beginDate));
            meeting_detail_dur_time.setText(TimeUtil.turnToHour(mpMeetings.duration));
            meeting_detail_send_time.setText(TimeUtil.parseTimeNormal(mpMeetings.creationDate.getTime()));
            meeting_detail_meeting_num_tv.setText(mpMeetings.sourceMeetingId);
            if (!TextUtils.isEmpty(ownerName)){
                meeting_detail_create_person.setText(ownerName);
            }
            meeting_detail_meeting_info.setText(mpMeetings.meetingRemark);
        }
        /** 会议地址没有就无 **/
        if (!TextUtils.isEmpty(mpMeetings.meetingAddress)){
            meeting_detail_address.setText(mpMeetings.meetingAddress);
        }else{
            meeting_detail_address.setText("无");
        }
        // For APPOINTMENT meetings the info field shows memo instead of meetingRemark, and the
        // remark row is shown only when memo is non-empty. Other meetings keep the row hidden.
        if (!TextUtils.isEmpty(mpMeetings.meetingRemark) && "APPOINTMENT".equalsIgnoreCase(mpMeetings.meetingRemark)){
            if (TextUtils.isEmpty(mpMeetings.memo)){
                meeting_remark_ll.setVisibility(View.GONE);
            }else{
                meeting_remark_ll.setVisibility(View.VISIBLE);
            }
            meeting_detail_meeting_info.setText(mpMeetings.memo);
        }else{
            meeting_remark_ll.setVisibility(View.GONE);
        }

    }

    /*
        设置meeting的的菜单是否显示
     */
    private void setMenuStatus() {
        if (!meetingId.equalsIgnoreCase(""+mpMeetings.meetingId)){
            return;
        }
        Menu menu = headerToolbar.getMenu();
        // Without a toolbar menu the method returns before the status text is set.
        if (menu == null) {
            return;
        }
        for (int i = 0; i < menu.size(); i++) {
            if ("MEETING".equalsIgnoreCase(meetingStatus)) {
                menu.getItem(i).setVisible(true);
            } else if ("PENDING".equalsIgnoreCase(meetingStatus)) {
                menu.getItem(i).setVisible(true);
            }else {
                menu.getItem(i).setVisible(false);
                meeting_detail_enter_meeting.setVisibility(View.GONE);

            }

        }
        if ("MEETING".equalsIgnoreCase(meetingStatus)) {
            meeting_detail_enter_meeting.setVisibility(View.VISIBLE);
            meeting_detail_meet_status.setText(getString(R.string.meeting_not_ing_str));
            meeting_detail_meet_status.setTextColor(Color.parseColor("#86C67C"));
        } else if ("PENDING".equalsIgnoreCase(meetingStatus)) {
            meeting_detail_enter_meeting.setVisibility(View.GONE);
            meeting_detail_meet_status.setText(getString(R.string.meeting_not_begin_str));
        } else if ("COMPLETE".equalsIgnoreCase(meetingStatus)) {
            meeting_detail_meet_status.setText(getString(R.string.meeting_not_aready_gone_str));
            meeting_detail_meet_status.setTextColor(Color.RED);
            meeting_detail_enter_meeting.setVisibility(View.GONE);
        } else {
            //其余状态按已取消显示
            meeting_detail_enter_meeting.setVisibility(View.GONE);
            meeting_detail_meet_status.setTextColor(Color.RED);
            meeting_detail_meet_status.setText(getString(R.string.meeting_not_aready_cancel_str));
        }
        // Menu actions are only for the meeting's creator.
        if (createdMeetingId != VPClient.getUserId()) {
            for (int i = 0; i < menu.size(); i++) {
                menu.getItem(i).setVisible(false);
            }
        }
        if (    createdMeetingId != VPClient.getUserId() && "PENDING".equalsIgnoreCase(meetingStatus)){
            //进入反馈框
            meeting_leave_feed_back_ll.setVisibility(View.VISIBLE);
            meeting_detail_enter_meeting.setVisibility(View.GONE);
        }else if (createdMeetingId == VPClient.getUserId() && "PENDING".equalsIgnoreCase(meetingStatus)){
            meeting_leave_feed_back_ll.setVisibility(View.GONE);
            meeting_detail_enter_meeting.setVisibility(View.VISIBLE);
        }else{
            meeting_leave_feed_back_ll.setVisibility(View.GONE);
        }
        //判断是否是临时会议（实时会议）
        if (mpMeetings!=null & !TextUtils.isEmpty(mpMeetings.meetingRemark)&& "REALTIME".equalsIgnoreCase(mpMeetings.meetingRemark)){
            for (int i = 0; i < menu.size(); i++) {
                menu.getItem(i).setVisible(false);
            }
        }
        //会议状态是会议中的时候禁用的工具
        if ("MEETING".equalsIgnoreCase(meetingStatus)){
            for (int i = 0; i < menu.size(); i++) {
                menu.getItem(i).setVisible(false);
            }
        }
    }


    /**
     * Every item gets the same icon.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_time_menu, menu);
        for (int i = 0; i < menu.size(); i++) {
            menu.getItem(i).setIcon(R.drawable.meeting_detail_right_more_bg);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The single menu item opens the action popup instead of acting directly.
        if (item.getItemId() == R.id.meeting_time_item) {
            showUpdateInfoDialog();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Toolbar item clicks are not consumed here and return false.
     */
    @Override
    public boolean onMenuItemClick(MenuItem item) {
        return false;
    }

    /**
     * Rebuilds the four entries, reuses one popup instance, and shows it 50 pixels below the
     * toolbar height.
     */
    private void showUpdateInfoDialog() {
        toMakeMeetingRoom();
        if (popWindow==null){
            popWindow=new PopwindowTitleUtil();
        }
        popWindow.showTitlePop(txtTitle,this,roomsList,0,headerToolbar.getHeight()+50);
        popWindow.setOnPopwindow(new PopwindowTitleUtil.OnPopwindowChoiceInterface() {
            @Override
            public void onMeetingAddressChoice(MpMeetingroom room) {
                // roomId is used as the action key given by toMakeMeetingRoom: 0 opens the time
                // screen, 1 edits the meeting, 2 notifies members, and 3 cancels after a confirm
                // dialog.
                if (room.roomId==1){
                    //编辑
                    toUpdateMeetingInfo();
                }else if (room.roomId==2){
                    //通告成员
                    notyfyMemberActivity();

                }else if (room.roomId==3){
                    //取消会议
                    AlertUtils.alertDialogWithYesAndNo(MeetingDetailActivity.this, MeetingDetailActivity.this.getString(R.string.meeting_cancer_meeting_or_not), MeetingDetailActivity.this.getString(R.string.shop_cancel_tip), MeetingDetailActivity.this.getString(R.string.shop_confirm_tip), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            cancelMeeting();
                        }
                    });
                }else if (room.roomId==0){
                    //修改会议时间
                    MeetingDetailActivity.this.startActivity(new Intent(MeetingDetailActivity.this, MeetingUpdateTimeActivity.class).putExtra("meetings",mpMeetings));

                }
            }
        });
    }

    /*
        进入会议视频界面
     */
    private  Runnable sRunnable=new Runnable() {
        @Override
        public void run() {
            // On success the mask from enterMeeting is removed here; accessMeetingSuccess removes it
            // only when no call is started.
            hideMask();
            // mpMeetings was non-null when accessMeetingSuccess posted this, and nothing here sets
            // it back to null. The meeting id and the creator id are added only when present, with
            // meetingId parsed from its text form to a long.
            Intent intent= new Intent(MeetingDetailActivity.this,MeetingVideoActivity.class);
            if (!TextUtils.isEmpty(meetingId)){
                intent.putExtra("meetingId", Long.parseLong(meetingId));
            }
            if (createdMeetingId!=0){
                intent.putExtra("createdMeetingId",createdMeetingId);
            }
            intent.putExtra("title",mpMeetings.meetingSubject);
            startActivity(intent);
        }
    } ;
    /**
     * Confirming this dialog runs cancelMeeting, and dismissing it does nothing.
     */
    private void notyCancelMeeting(String title){
        MeetingInputDialog mid=new MeetingInputDialog(this,"",title,false,true);
        mid.show();
        mid.setmOnMeetingInputDialogListner(new MeetingInputDialog.OnMeetingInputDialogListner() {
            @Override
            public void onSureClick(String string) {
                cancelMeeting();
            }

            @Override
            public void dismissClick() {

            }
        });
    }
    /*
        转向通告新成员
     */
    private void notyfyMemberActivity(){
        // Passes inMeetingMembers, which includes members on leave, as a Serializable list,
        // together with the meeting id as text and fixed bundle values for id and moduleType.
        Intent intent = new Intent(this, MeetingNotifyMemberActivity.class);
        Bundle bundle = new Bundle();
        bundle.putLong("id",100);
        bundle.putString("moduleType","SINGLE");
        intent.putExtra("notify_member", (Serializable) inMeetingMembers);
        intent.putExtra("meetingId", meetingId);
        intent.putExtras(bundle);
        startActivity(intent);
    }
    private List<MpMeetingroom> roomsList=new ArrayList<>();
    /**
     * Each MpMeetingroom here is only a popup entry: roomName is the label and roomId is the
     * action key read in showUpdateInfoDialog. The list is cleared first so that repeated opens do
     * not add duplicates.
     */
    private void toMakeMeetingRoom(){
        roomsList.clear();
        MpMeetingroom room=new MpMeetingroom();
        room.roomId=0;
        room.roomName=getResources().getString(R.string.meeting_detail_dialog_update_meeting_time_info);
        roomsList.add(room);
        room=new MpMeetingroom();
        room.roomId=1;
        room.roomName=getResources().getString(R.string.meeting_detail_dialog_update_meeting_info);
        roomsList.add(room);
        room=new MpMeetingroom();
        room.roomId=2;
        room.roomName=getResources().getString(R.string.meeting_detail_dialog_update_meeting_member);
        roomsList.add(room);
        room=new MpMeetingroom();
        room.roomId=3;
        room.roomName=getResources().getString(R.string.meeting_detail_dialog_cacel_meeting);
        roomsList.add(room);
    }
    /*
        更新会议信息
     */
    private void toUpdateMeetingInfo() {
        Intent intent=new Intent(this, UpdateMeetingInfoActivity.class);
        intent.putExtra("meetingId",meetingId);
        intent.putExtra("meeting",mpMeetings);
        startActivity(intent);
    }

    /**
     * Sends the cancel request only after the network check passes; the reply goes to
     * ancelMeetingSuccess, which removes the mask.
     */
    private void cancelMeeting() {
        if (NetworkUtils.checkNetAndTip(VPClient.getInstance().getApplicationContext(), "")) {
            showMask(getString(R.string.meeting_notice_title_str), getString(R.string.meeting_cancer_meeting_str));
            VPClient.sendRequest(761,
                    new Object[]{"meetingId", mpMeetings.meetingId,
                            "userId", VPClient.getUserId()});
        }

    }


    private void bindToolbarMenu(){
        Menu menu = headerToolbar.getMenu();
        menu.clear();
        if (menu == null) {
            headerToolbar.inflateMenu(R.menu.h5_menu);
            headerToolbar.setOnMenuItemClickListener(this);
            menu = headerToolbar.getMenu();
        }
    }

    /*
        进入会议
     */
    private void enterMeeting() {
        // Reads mpMeetings.meetingId, so it relies on the meeting reply having been processed. The
        // mask stays up until accessMeetingSuccess, sRunnable or accessMeetingFail removes it.
        if (NetworkUtils.checkNetAndTip(VPClient.getInstance().getApplicationContext(), "")) {
            showMask(getString(R.string.meeting_notice_title_str), getString(R.string.meeting_into_ing_str));
            VPClient.sendRequest(582,
                    new Object[]{"meetingId", mpMeetings.meetingId,
                            "userId", VPClient.getUserId()});
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Cleared here so that a join reply arriving while the screen is not visible starts no
        // call.
        isActive=false;
    }

    @Override
    protected void onDestroy() {
        // Removes the delayed video launch so that it cannot start after the activity is
        // destroyed.
        mhandler.removeCallbacks(sRunnable);
        super.onDestroy();
    }
}
