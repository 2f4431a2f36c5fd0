/*
 * Collects a meeting title, start time, duration, room and participant list on one screen and
 * sends a create-meeting request. After success it either closes, for scheduled meetings, or opens
 * MeetingCallActivity, for instant ones. Launch extras pick the flow: for the "GROUP" module the
 * group is read through DbOperationUtils and the member picker opens after a one-second delay;
 * otherwise the user whose id is the "id" extra seeds the list. Picked contacts come back through
 * onActivityResult into requestMemberList, the list sent to the server, and into memberList, the
 * grid copy that ends with add (-1) and remove (-2) tiles. Sending runs in order: checks in
 * onClick, a confirm dialog, quota request 769, then create request 581, with handlers registered
 * by method name in registerRequestHandler.
 */
package com.dorlaria.meeting.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.NoConnectionError;
import com.android.xiaoyu.bean.TypeBean;
import com.android.xiaoyu.util.Util;
import com.android.xiaoyu.view.MeetingInputDialog;
import com.lvfq.pickerview.TimePickerView;
import com.dorlaria.R;
import com.dorlaria.activity.BaseActivity;
import com.dorlaria.app.VPClient;
import com.dorlaria.beans.Page;
import com.dorlaria.beans.gen.MpDepartments;
import com.dorlaria.beans.gen.MpGroupMembers;
import com.dorlaria.beans.gen.MpGroups;
import com.dorlaria.beans.gen.MpUsers;
import com.dorlaria.chat.adapter.GroupInfoMemberAdapter;
import com.dorlaria.chat.interfaces.IRecycleItemClickListener;
import com.dorlaria.chat.util.DbOperationUtils;
import com.dorlaria.contact.activity.OrgActivity;
import com.dorlaria.contact.beans.SelectedModel;
import com.dorlaria.db.DAOUtils;
import com.dorlaria.plugin.beans.gen.MpMeetingMember;
import com.dorlaria.plugin.beans.gen.MpMeetings;
import com.dorlaria.request.RequestErrorEvent;
import com.dorlaria.utils.AlertUtils;
import com.dorlaria.utils.NetworkUtils;
import com.dorlaria.utils.StringUtils;
import com.dorlaria.widget.datetimepicker.datetimepicker.DateTimePicker;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * 发起会议界面
 */
public class MeetingGroupActivity extends BaseActivity implements View.OnClickListener, DateTimePicker.OnDateTimeSetListener {
    /**
     * Replaced with a new instance by loadMemberListView and removeMemberList;
     * addDeptAndUserMembers only calls notifyDataSetChanged on the current one.
     */
    private GroupInfoMemberAdapter adapter;
    /**
     * Page length for member query 287; the page is sent with counting turned off.
     */
    private int requestPageLength = 1000;

    /**
     * Set up in initView as a four-column grid whose vertical scrolling is disabled, so the member
     * grid does not scroll by itself.
     */
    private GridLayoutManager gridLayoutManager;
    protected LinearLayout group_linear_wrap;
    private EditText meeting_group_title;
    protected TextView meeting_gropu_date;// 开始时间
    protected TextView meeting_gropu_dur_time;// 会议时长
    private RecyclerView mRecyclerView;
    protected LinearLayout h5_footers;
    protected TextView meeting_group_choice_person;
    private EditText tv_remark_info;// 备注信息
    private LinearLayout remark_info_ll;
    protected TextView call_group_meeting_tv;
    protected TextView meeting_group_address;// 地点
    /**
     * Filled from the address picker result and copied into the meeting only when roomName is
     * non-empty.
     */
    protected long roomId;// 会议室id
    protected String roomName;// 会议室名称
    /**
     * "GROUP" selects the group flow in initData and sRunnable; any other value, including null
     * when the launch had no extras, takes the single-contact flow.
     */
    private String moduleType;
    /**
     * Read from the "id" extra; in the group flow it is a group id, but in the single flow
     * getMemberSingleInfo passes it to DAOUtils.getEntity as a user id.
     */
    private long groupId;
    private long userId;
    /**
     * "APPOINTMENT" (any case) marks a scheduled meeting: it enables the start-time picker and the
     * remark row, requires beginTimeApportMent, and makes a successful send close the screen; any
     * other value is treated as instant.
     */
    protected String meetingType;
    /**
     * 服务器获取到的讨论组成员列表（直接给后台传）
     The Request member list.
     */
    protected List<MpGroupMembers> requestMemberList = null;
    /**
     * 在成员Grid中显示的成员列表
     The Member list.
     */
    private List<MpGroupMembers> memberList = null;
    /**
     * 在成员Grid中最多显示的人数
     The Show member count.
     */
    private int showMemberCount = 16;

    /**
     * 当前讨论组信息
     The Group 讨论组信息.
     */
    protected MpGroups mpGroups = null;
    /**
     * The constant REQUEST_CODE_ADD.
     */
    protected static final int REQUEST_CODE_ADD = 10005;
    /**
     * The constant REQUEST_CODE_REMOVE_MEMBER.
     */
    protected final int REQUEST_CODE_REMOVE_MEMBER = 10001;
    /**
     * The Type allmember.
     */
    protected int TYPE_ALLMEMBER = 0; //显示所有成员
    /**
     * The Type delete.
     */
    protected int TYPE_DELETE = 1; //删除成员
    /**
     * The Type right.
     */
    protected int TYPE_RIGHT = 2; //权限管理
    /**
     * 地址类型选择
     */
    protected static final int REQUEST_CODE_CHOICE_ADDRESS=10505;

    /**
     * The constant RESULT_CODE_REMOVE_MEMBER.
     */
    protected final int RESULT_CODE_REMOVE_MEMBER = 20006;
    /**
     * The Group.
     */
    protected MpGroups group;
    /**
     * Rebuilt by each getMembers call from the sourceId strings of the members that are sent.
     */
    protected ArrayList<String> memberIds = new ArrayList<>();

    /**
     * Keeps the activity only through a WeakReference so queued work does not hold a finished
     * activity; in this class it is used only to post sRunnable with a delay.
     */
    private static class GroupHandler extends Handler {

        private final WeakReference<MeetingGroupActivity> mActivity;

        /**
         * Instantiates a new Group handler.
         *
         * @param activity the activity
         */
        public GroupHandler(MeetingGroupActivity activity) {
            this.mActivity = new WeakReference<>(activity);
        }


        @Override
        public void handleMessage(Message msg) {
            MeetingGroupActivity activity = this.mActivity.get();

        }
    }

    /**
     * Start of a scheduled meeting in epoch milliseconds; onCreate sets it from tureBeginTime and
     * choiceDateTime replaces it. Zero blocks sending when the meeting type is "APPOINTMENT".
     */
    protected long beginTimeApportMent = 0;// 会议开始时间
    /**
     * Step in minutes used by tureBeginTime to round the default start time.
     */
    private int meetingMin = 5;
    /**
     * Rebuilt by getMembers; each entry carries only a userId and the list is sent with request
     * 581.
     */
    protected List<MpUsers> users = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the soft keyboard hidden when the screen opens and pans the window instead of
        // resizing it when the keyboard appears.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        setContentView(R.layout.meeting_group_layout);
        // With extras, moduleType, id and meetingType are all read from the bundle; without them
        // only "id" is read (default 0), so the screen runs the single, instant flow.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            moduleType = bundle.getString("moduleType");
            groupId = bundle.getLong("id");
            meetingType = bundle.getString("meetingType");
        } else {
            groupId = getIntent().getLongExtra("id", 0l);
        }
        userId = VPClient.getUserId();
        // The date label shown by initView comes from getMeetingBeginTime, which rounds on its
        // own, so this stored value and that text are computed separately.
        beginTimeApportMent = tureBeginTime();
        createCenterTitle("视频会议");
        // initView must come before initData, because initData ends up in loadMemberListView,
        // which sets an adapter on mRecyclerView.
        initView();
        initData();
    }

    private void initView() {
        group_linear_wrap = (LinearLayout) findViewById(R.id.group_linear_wrap);
        meeting_group_title = (EditText) findViewById(R.id.meeting_group_title);
        meeting_gropu_date = (TextView) findViewById(R.id.meeting_gropu_date);
        meeting_gropu_dur_time = (TextView) findViewById(R.id.meeting_gropu_dur_time);
        meeting_group_choice_person = (TextView) findViewById(R.id.meeting_group_choice_person);
        call_group_meeting_tv = (TextView) findViewById(R.id.call_group_meeting_tv);
        meeting_group_address = (TextView) findViewById(R.id.meeting_group_address);
        h5_footers = (LinearLayout) findViewById(R.id.h5_footers);
        tv_remark_info = (EditText) findViewById(R.id.tv_remark_info);
        remark_info_ll = (LinearLayout) findViewById(R.id.remark_info_ll);
        call_group_meeting_tv.setOnClickListener(this);

        // Only scheduled meetings get a clickable start-time field, a default start label and a
        // visible remark row; instant meetings leave them untouched.
        if (!TextUtils.isEmpty(meetingType) && "APPOINTMENT".equalsIgnoreCase(meetingType)) {
            meeting_gropu_date.setOnClickListener(this);
            meeting_gropu_date.setText(getMeetingBeginTime());
            remark_info_ll.setVisibility(View.VISIBLE);
        }
        meeting_gropu_dur_time.setOnClickListener(this);
        meeting_group_address.setOnClickListener(this);
        mRecyclerView = (RecyclerView) findViewById(R.id.recyviewchat_info_group_memeber);
        // Four members per row; with showMemberCount at 16 the grid shows at most four rows.
        gridLayoutManager = new GridLayoutManager(this, 4) {
            @Override
            public boolean canScrollVertically() {
                return false;
            }
        };
        // Fills the title field with a type-specific prefix plus the current time before the grid
        // is attached.
        setDefaultText();
        mRecyclerView.setLayoutManager(gridLayoutManager);
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setNestedScrollingEnabled(false);
        // The toolbar's back arrow goes through the same leave-confirmation as the hardware back
        // key.
        headerToolbar.setNavigationOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                backOutInfo();
            }
        });

        // Returning true for an Enter key event consumes it, so pressing Enter in the title
        // changes nothing; IME actions arrive with a null event, return false and get default
        // handling.
        meeting_group_title.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER){

                    return true;
                }else {
                    return false;
                }

            }
        });
    }

    // 获取会议开始时间（字符串格式）
    private String getMeetingBeginTime() {
        // Builds the default start label from the current time: add 20 minutes, then round up. At
        // 10:07, 27 is not a multiple of 5, so it becomes 25 + 10 = 35 and the label shows 10:35;
        // at 10:10, 30 becomes 35.
        Calendar mycalendar = Calendar.getInstance();// 首先要获取日历对象
        mycalendar.setTimeInMillis(System.currentTimeMillis()); // long time获取毫秒数
        int year = mycalendar.get(Calendar.YEAR);
        int month = mycalendar.get(Calendar.MONTH);
        int day = mycalendar.get(Calendar.DAY_OF_MONTH);
        int hour = mycalendar.get(Calendar.HOUR_OF_DAY);
        int minute = mycalendar.get(Calendar.MINUTE);
        minute += 20;// 当前系统时间分钟往后加
        if (minute % 5 == 0) {
            minute += 5;// 时间分钟基础上加5
        } else if (minute % 5 != 0) {
            minute -= minute % 5;
            minute += 10;
        }
        // Carries a minute value of 60 or more into the hour: 10:45 gives 65, then 70, then 11:10.
        if (minute > 60 || minute == 60) {
            hour += 1;
            minute -= 60;
        }
        // Calendar.set is lenient by default, so an hour of 24 produced above rolls over into the
        // next day.
        mycalendar.set(year, month, day, hour, minute);
        // The date fields are read again after set so a rollover into the next day or month
        // reaches the label; the minute is already below 60.
        year = mycalendar.get(Calendar.YEAR);
        month = mycalendar.get(Calendar.MONTH);
        day = mycalendar.get(Calendar.DAY_OF_MONTH);
        hour = mycalendar.get(Calendar.HOUR_OF_DAY);
        // Calendar months start at 0, so one is added; each single-digit field gets a leading
        // zero, as in 03-07 09:05.
        return year + "-" + ((month + 1) < 10 ? "0" + (month + 1) : (month + 1)) + "-" + (day < 10 ? "0" + day : day) + " " + (hour < 10 ? "0" + hour : hour) + ":"
                + (minute < 10 ? "0" + minute : minute);
    }

    /**
     * 返回之前提示
     */
    protected void backOutInfo() {
        // Only the confirm button finishes the activity; cancel leaves the form as it is.
        AlertUtils.alertDialogWithYesAndNo(this, getString(R.string.meeting_system_not_save), getString(R.string.shop_cancel_tip), getString(R.string.shop_confirm_tip), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first, non-repeated back press shows the leave-confirmation.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            backOutInfo();
        }
        return false;
    }

    /**
     * Builds the default title suffix as year, month, day, hour and minute without separators,
     * each below 10 padded to two digits: month 3, day 7 at 9:05 gives the year followed by
     * 03070905.
     */
    private void setDefaultText() {
        Calendar calendar = Calendar.getInstance();
        String year = calendar.get(Calendar.YEAR) + "";
        String month = (calendar.get(Calendar.MONTH) + 1) + "";
        String day = calendar.get(Calendar.DATE) + "";
        String hour = calendar.get(Calendar.HOUR_OF_DAY) + "";
        String minute = calendar.get(Calendar.MINUTE) + "";
        if (Integer.parseInt(month + "") < 10) {
            month = "0" + month;
        }
        if (Integer.parseInt(day) < 10) {
            day = "0" + day;
        }
        if (Integer.parseInt(minute) < 10) {
            minute = "0" + minute;
        }
        if (Integer.parseInt(hour) < 10) {
            hour = "0" + hour;
        }
        String times = year + month + day + hour + minute;
        // The prefix string is chosen by meeting type: one for scheduled meetings, another for all
        // other types.
        if (!TextUtils.isEmpty(meetingType) && "APPOINTMENT".equalsIgnoreCase(meetingType)) {
            meeting_group_title.setText(getString(R.string.meeting_title_yy) + times);
        } else {
            meeting_group_title.setText(getString(R.string.meeting_title_linshi) + times);
        }
    }

    /**
     * In the group flow the group is loaded, an empty member list is drawn so only the add and
     * remove tiles show, and the picker opens one second later through sRunnable. Any other module
     * type seeds a single contact and updates the count label.
     */
    protected void initData() {
        if ("GROUP".equals(moduleType)) {
            mpGroups = DbOperationUtils.getGroupsByGroupId(groupId);
            requestMemberList = new ArrayList<MpGroupMembers>();
            loadMemberListView(requestMemberList);
            group = DbOperationUtils.getGroupsByGroupId(groupId);
            // The picker opens from sRunnable after 1000 ms; onDestroy removes the pending
            // runnable if the screen closes first.
            mHandler.postDelayed(sRunnable, 1000);
        } else {
            getMemberSingleInfo();
            setMembereCount();
        }
    }

    /**
     * 成员个数
     */
    protected void setMembereCount() {
        // 设置成员个数
        if (requestMemberList != null && requestMemberList.size() == 0) {
            meeting_group_choice_person.setText(getString(R.string.meeting_choice_member_str));
        } else {
            meeting_group_choice_person.setText(getString(R.string.meeting_choice_member_str) + "（" + (requestMemberList == null ? 0 : requestMemberList.size()) + "）");
        }
    }

    /**
     * Get member single info member group member.
     * 获取单聊对象的成员信息
     * @return the member group member
     */
    protected MpGroupMembers getMemberSingleInfo() {
        // Builds a grid and request member from the locally stored user whose id is groupId, with
        // sourceCode "USER". If no such user exists the list stays empty, and the bean is still
        // returned with unset fields.
        MpGroupMembers memberBean = new MpGroupMembers();
        MpUsers user = DAOUtils.getEntity(MpUsers.class, groupId);
        if (user != null) {
            memberBean.memberId = user.userId;
            memberBean.memberName = user.userName;
            memberBean.sourceId = user.userId + "";
            memberBean.memberAvatar = user.avatar;
            memberBean.sourceCode = "USER";
            requestMemberList = new ArrayList<>();
            requestMemberList.add(memberBean);
        } else {
            requestMemberList = new ArrayList<>();
        }
        loadMemberListView(requestMemberList);
        // The contact picker opens automatically after one second only when no local user was
        // found.
        if (requestMemberList.size() == 0) {
            mHandler.postDelayed(sRunnable, 1000);
        }
        return memberBean;
    }

    /**
     * Load member list.
     * 加载讨论组成员列表
     * @param isShowDialog the is show dialog
     */
    private void loadMemberList(boolean isShowDialog) {
        // Shows a loading mask before member query 287, which asks for up to 1000 members of
        // groupId; queryGroupMembersSuccess later replaces requestMemberList with the result.
        if (isShowDialog) {
            showMask(null, getString(R.string.dialog_chat_info_query_member));
        }
        Page page = new Page();
        page.setLength(requestPageLength);
        page.setCount(false);
        VPClient.sendRequest(287, new Object[]{"groupId", groupId, "userId", userId, "page", page});
    }

    @Override
    protected void registerRequestHandler() {
        requestCompleteListener.put(287, "queryGroupMembersSuccess");
        requestErrorListener.put(287, "queryGroupMembersFail");

        requestCompleteListener.put(581, "sendMeetingSuccess");
        requestErrorListener.put(581, "sendMeetingFail");

        requestCompleteListener.put(769, "queryMeetingTimeSuccess");
        requestErrorListener.put(769, "sendMeetingFail");

    }

    /**
     * Query meeting time success.
     *
     * @param result the result
     */
    public void queryMeetingTimeSuccess(HashMap<String, Object> result) {
        // Sends the meeting when "isInfinite" is "Y", or else when "isOver" is "N". With "N" and
        // "Y" the no-quota toast shows; if either value is missing or empty, only the mask is
        // hidden.
        hideMask();
        if (result != null && result.size() > 0) {
            String isInfinite = (String) result.get("isInfinite");
            String isOver = (String) result.get("isOver");// isOver 为 N 时可以发起
            if (!TextUtils.isEmpty(isInfinite) && !TextUtils.isEmpty(isOver)) {
                if (isInfinite.equalsIgnoreCase("Y")) {
                    sendMeeting();
                } else if (isOver.equalsIgnoreCase("N")) {
                    sendMeeting();
                } else {
                    toast(getString(R.string.meeting_has_no_point_send_meeting_str));
                }
            }
        }
    }

    /**
     * Send meeting success.
     *成功接收结果会议数据
     * @param result the result
     */
    public void sendMeetingSuccess(HashMap<String, Object> result) {
        // For a scheduled meeting it toasts and closes. For an instant meeting it starts
        // MeetingCallActivity with the server's meeting object, choosing a group or a single call
        // by the local member count.
        hideMask();
        if (result == null || result.size() <= 0) {
            Toast.makeText(this, getString(R.string.request_error), Toast.LENGTH_SHORT).show();
        } else {
            if (!TextUtils.isEmpty(meetingType) && "APPOINTMENT".equalsIgnoreCase(meetingType)) {
                toast(getString(R.string.meeting_appointment_str));
                finish();
            } else {
                String moduleName = "GROUP";
                String title = meeting_group_title.getText().toString();
                List<MpMeetingMember> memberList = (List<MpMeetingMember>) result.get("members");
                MpMeetings meeting = (MpMeetings) result.get("meeting");
                Bundle bundle = new Bundle();
                bundle.putSerializable("meeting", meeting);
                Intent intent = new Intent(MeetingGroupActivity.this, MeetingCallActivity.class);
                // More than one local member starts a "GROUP" call keyed by groupId. Exactly one
                // starts a "SINGLE" call, using the server's first returned member and passing its
                // memberSourceId under "groupId".
                if (requestMemberList.size() > 1) {
                    moduleName = "GROUP";
                    intent.putExtra("moduleType", moduleName);
                    intent.putExtra("groupId", groupId);
                } else {
                    moduleName = "SINGLE";
                    intent.putExtra("moduleType", moduleName);
                    intent.putExtra("memberName", requestMemberList.get(0).memberName);
                    intent.putExtra("memberAvatar", requestMemberList.get(0).memberAvatar);
                    bundle.putSerializable("member", (Serializable) memberList.get(0));
                    intent.putExtra("groupId", memberList.get(0).memberSourceId);
                }
                // The whole local member list, not a list of ids, goes under the "memberIds"
                // extra.
                intent.putExtra("memberIds", (Serializable) requestMemberList);
                intent.putExtra("title", title);
                intent.putExtras(bundle);
                startActivity(intent);
                finish();
            }
        }
    }

    /**
     * Send meeting fail.
     * 接收结果失败
     * @param errEvent the err event
     */
    public void sendMeetingFail(RequestErrorEvent errEvent) {
        // A NoConnectionError is turned into the no-network message, and an empty message becomes
        // the generic request error before it is toasted.
        hideMask();
        if (errEvent != null && errEvent.exception != null && errEvent.exception instanceof NoConnectionError) {
            errEvent.errMsg = VPClient.getInstance().getApplicationContext().getString(R.string.request_nonetwork);
        }
        if (TextUtils.isEmpty(errEvent.errMsg)) {
            errEvent.errMsg = getString(R.string.request_error);
        }
        Toast.makeText(this, errEvent.errMsg, Toast.LENGTH_SHORT).show();
    }

    /**
     * Send meeting.
     *发送创建会议请求
     */
    private void sendMeeting() {
        // getMembers runs before the check, so memberIds and users are rebuilt and its toasts can
        // show even when getMeetingBean returned null.
        MpMeetings meeting = getMeetingBean();
        List<MpMeetingMember> memberList = getMembers();
        MpUsers currentUser = VPClient.getInstance().getCurrentUser();
        // Falls back to org id 0 when no current user is available.
        long orgId = (currentUser != null ? currentUser.orgId : 0);
        // The create request goes out only when the meeting built, at least one member survived
        // getMembers and the network check passed.
        if (meeting != null && memberList.size() > 0 && NetworkUtils.checkNetAndTip(VPClient.getInstance().getApplicationContext(), "")) {
            showMask(getString(R.string.meeting_notice_title_str), getString(R.string.meeting_send_star_str));
            VPClient.sendRequest(581, new Object[]{"meeting", meeting, "members", memberList, "userId", VPClient.getUserId(), "orgId", orgId, "users", users});
        }
    }

    /**
     * 获取会议对象
     *
     * @return the meeting bean
     */
    private MpMeetings getMeetingBean() {
        // Returns null, after a toast, for a blank title or for a scheduled meeting with no start
        // time; otherwise it builds the request bean.
        if (TextUtils.isEmpty(meeting_group_title.getText().toString().trim())) {
            Toast.makeText(this, getString(R.string.meeting_input_meeting_title_str), Toast.LENGTH_LONG).show();
            return null;
        }

        if (!TextUtils.isEmpty(meetingType) && "APPOINTMENT".equalsIgnoreCase(meetingType) && beginTimeApportMent == 0) {
            Toast.makeText(this, getString(R.string.meeting_choice_meeting_time_str), Toast.LENGTH_LONG).show();
            return null;
        }

        MpMeetings bean = new MpMeetings();
        bean.meetingSubject = meeting_group_title.getText().toString();
        Date date = new Date();
        // A scheduled meeting carries its chosen start; an instant one sends -1 as beginDate.
        if (!TextUtils.isEmpty(meetingType) && "APPOINTMENT".equalsIgnoreCase(meetingType)) {
            bean.beginDate = beginTimeApportMent;
        } else {
            bean.beginDate = -1;
        }

        // 会议地点
        if(!TextUtils.isEmpty(roomName)){
            bean.meetingAddress = roomName;
            bean.roomId = roomId;
        }
        if(hasChecked){
            // Each wheel step is 30 minutes: index 2 gives 30 × 3 = 90 minutes. Until the user
            // picks a value, the 120-minute default applies.
            bean.duration = durMinute * (dateIndex+1); // 分钟
        }else{
            bean.duration = minute; // 默认两小时
        }
        // The end time is the duration in minutes × 60,000 ms added to the scheduled start, or to
        // the time of this call for an instant meeting. 120 minutes adds 7,200,000 ms.
        bean.endDate = (bean.beginDate > 0 ? bean.beginDate : date.getTime()) + bean.duration * 60L * 1000L;
        // The meeting type string is what is stored in meetingRemark; the user's typed remark goes
        // to memo.
        bean.meetingRemark = meetingType;
        bean.meetingOwner = VPClient.getUserId();
        bean.ownerName = VPClient.getInstance().getCurrentUser().userName;
        if (!TextUtils.isEmpty(meetingType) && "APPOINTMENT".equalsIgnoreCase(meetingType)) {
            // 设置备注信息
            bean.memo = tv_remark_info.getText().toString();
        }
        return bean;

    }

    /**
     * Get members list.
     * 获取会议成员集合
     * @return the list
     */
    private List<MpMeetingMember> getMembers() {
        // Both side lists are cleared first so repeated send attempts do not pile up entries.
        memberIds.clear();
        users.clear();
        List<MpMeetingMember> list = new ArrayList<MpMeetingMember>();
        // An empty or null list, or more than 100 members, shows a toast and returns an empty
        // list, which stops sendMeeting.
        if (requestMemberList == null || requestMemberList.size() == 0) {
            Toast.makeText(this, getString(R.string.meeting_add_person_str), Toast.LENGTH_LONG).show();
            return list;
        } else if (requestMemberList.size() > 100) {
            //超过100人，返回弹框提示
            Toast.makeText(this, R.string.meeting_num_max_str, Toast.LENGTH_LONG).show();
            return list;
        }
        for (MpGroupMembers memberBean : requestMemberList) {
            MpMeetingMember bean = new MpMeetingMember();
            MpUsers user = new MpUsers();
            // Entries whose memberId is 0 are left out of the request, memberIds and users.
            // Long.parseLong throws NumberFormatException if sourceId is not numeric.
            if (0 != memberBean.memberId) {
                bean.memberSourceId = Long.parseLong(memberBean.sourceId);
                // The sourceCode set by addToRequestList or getMemberSingleInfo ("USER" and
                // similar) becomes the member type sent to the server.
                bean.memberType = memberBean.sourceCode;
                list.add(bean);
                memberIds.add(memberBean.sourceId);
                user.userId = Long.parseLong(memberBean.sourceId);
                users.add(user);
            }
        }
        return list;
    }

    /**
     * Query group members success.
     * 查询讨论组成员成功
     * @param result the result
     */
    public void queryGroupMembersSuccess(HashMap<String, Object> result) {
        hideMask();
        if (result == null || result.size() <= 0) {
            Toast.makeText(this, getString(R.string.request_error), Toast.LENGTH_SHORT).show();
        } else {
            // The server's "members" list replaces the local request list outright, and the grid
            // is redrawn from it.
            requestMemberList = (List<MpGroupMembers>) result.get("members");
            loadMemberListView(requestMemberList);
        }
    }

    /**
     * Query group members fail.
     *查询讨论组成员失败
     * @param errEvent the err event
     */
    public void queryGroupMembersFail(RequestErrorEvent errEvent) {
        hideMask();
        if (errEvent != null && errEvent.exception != null && errEvent.exception instanceof NoConnectionError) {
            errEvent.errMsg = VPClient.getInstance().getApplicationContext().getString(R.string.request_nonetwork);
        }
        if (TextUtils.isEmpty(errEvent.errMsg)) {
            errEvent.errMsg = getString(R.string.request_error);
        }
        Toast.makeText(this, errEvent.errMsg, Toast.LENGTH_SHORT).show();
    }

    /**
     * Load member list view.
     *加载讨论组成员列表
     * @param memberList the member list
     */
    protected void loadMemberListView(List<MpGroupMembers> memberList) {
        // Copies the given list into memberList, cuts it to showMemberCount, appends the tiles and
        // installs a new adapter; the grid never shares the caller's list object.
        if (this.memberList == null) {
            this.memberList = new ArrayList<MpGroupMembers>();
        }
        this.memberList.clear();
        this.memberList.addAll(memberList);
        // 集合如果大于显示集合个数，则截取集合部分数据显示到头像列表中
        if (this.memberList.size() > showMemberCount) {
            // With more than 16 entries only the first 16 stay; later adds and removes act on this
            // view and reach its backing copy.
            this.memberList = this.memberList.subList(0, showMemberCount);
        }


        if (mpGroups != null) {
            // 普通群
            if (!TextUtils.isEmpty(mpGroups.groupType) && !mpGroups.groupType.equals("DEPT") && !TextUtils.isEmpty(mpGroups.memberPolicy)) {
                if (mpGroups.memberPolicy.equals("ALL") || mpGroups.memberPolicy.equals("MASTER") && mpGroups.groupMaster == userId) { // 全部人有权利
                    if (this.memberList != null && this.memberList.size() >= showMemberCount) {
                        // Room is made for the two tiles: 16 members drop to 15, the add tile
                        // makes 16, one more real member is removed to leave 15, and the remove
                        // tile makes 16, so 14 members and two tiles show.
                        this.memberList.remove(this.memberList.size() - 1);
                    }
                    MpGroupMembers memberBean = new MpGroupMembers();
                    memberBean.memberId = -1;
                    this.memberList.add(memberBean);
                    if (this.memberList != null && this.memberList.size() >= showMemberCount) {
                        this.memberList.remove(this.memberList.size() - 2);
                    }
                    MpGroupMembers deleteBean = new MpGroupMembers();
                    deleteBean.memberId = -2;
                    this.memberList.add(deleteBean);
                }
            }

            // 部门群没有添加减少人
        } else {
            // 移除头像封装
            if (this.memberList != null && this.memberList.size() >= showMemberCount) {
                this.memberList.remove(this.memberList.size() - 1);
            }
            MpGroupMembers memberBean = new MpGroupMembers();
            // 表示添加成员
            memberBean.memberId = -1;
            this.memberList.add(memberBean);
            if (this.memberList != null && this.memberList.size() >= showMemberCount) {
                this.memberList.remove(this.memberList.size() - 2);
            }
            MpGroupMembers member = new MpGroupMembers();
            member.memberId = -2;
            this.memberList.add(member);
        }

        // Master id 0 is passed to the adapter when no group is loaded.
        long master = mpGroups == null ? 0 : mpGroups.groupMaster;
        adapter = new GroupInfoMemberAdapter(this, this.memberList, listener, master);
        mRecyclerView.setAdapter(adapter);
    }

    /**
     * 选择添加成员的来源（群组成员或联系人）
     */
    private void sendMeetingChoice() {
        // Offers two sources in a bottom wheel: option 0 opens the group member list screen, and
        // option 1 opens the shared contact selector in "MEETING" mode with a limit of 100.
        final ArrayList<TypeBean> options = new ArrayList<TypeBean>();
        TypeBean bean = new TypeBean(0, getString(R.string.meeting_choice_from_group_str));
        TypeBean option = new TypeBean(1, getString(R.string.meeting_choice_from_contact_str));
        options.add(bean);
        options.add(option);
        Util.alertBottomWheelOption(MeetingGroupActivity.this, options, 0, new Util.OnWheelViewClick() {

            @Override
            public void onClick(View view, int postion) {
                if (postion == 0) {
                    // The current request list is passed along so the picker can take existing
                    // members into account.
                    toActivity(AddMeetingGroupMemberListActivity.class, REQUEST_CODE_ADD, requestMemberList, new Object[]{"groupId", groupId, "isSelect", true, "isShowCurrentUser", false, "type", TYPE_DELETE});
                } else {
                    if (requestMemberList == null) {
                        requestMemberList = new ArrayList<>();
                    }
                    if (!TextUtils.isEmpty(mpGroups.groupType)) {
                    	String groupType = mpGroups.groupType;
                    }
                    // Results from both sources return with REQUEST_CODE_ADD and are handled in
                    // onActivityResult.
                    VPClient.getInstance().getSelectContactManager().addMembers(MeetingGroupActivity.this, "MEETING", REQUEST_CODE_ADD, requestMemberList, 100L);
                }
            }
        }
        );
    }

    /**
     * 设置Adapter的单项点击事件（用得少）
     *
     * @param view the view
     * @param pos  the pos
     * @param data the data
     */
    private void setOnSingleItemClick(View view, int pos, Object data) {
        // Handles taps when no group is loaded: the add tile opens the contact selector, and the
        // remove tile opens the removal screen only when at least one member exists.
        if (this.memberList == null) {
            return;
        }
        MpGroupMembers member = this.memberList.get(pos);
        if (member.memberId == -1) { // 添加成员

            VPClient.getInstance().getSelectContactManager().addMembers(MeetingGroupActivity.this, "MEETING", REQUEST_CODE_ADD, requestMemberList, 100L);
            return;
        } else if (member.memberId == -2) { // 删除成员
            if (requestMemberList != null && requestMemberList.size() >= 1) { // 有成员时才能删除
                toActivity(RemoveMeetingGroupMemberListActivity.class, REQUEST_CODE_REMOVE_MEMBER, requestMemberList, new Object[]{"groupId", groupId, "isSelect", true, "isShowCurrentUser", false, "type", TYPE_DELETE});
            } else {
                Toast.makeText(this, getString(R.string.meeting_has_not_person_can_delete_str), Toast.LENGTH_SHORT).show();
            }
            return;
        } else {
            if (member == null || member.memberId == 0 || member.sourceId == null) {
                return;
            }
            long mId = Long.valueOf(member.sourceId);
        }
    }

    /**
     * 设置成员Grid的点击事件
     *
     * @param view the view
     * @param pos  the pos
     * @param data the data
     */
    private void setOnItemClick(View view, int pos, Object data) {
        // Handles taps when a group is loaded: the add and remove tiles act only while the group
        // status is "A". Other tiles open OrgActivity only for department members.
        if (this.memberList == null) {
            return;
        }
        MpGroupMembers member = this.memberList.get(pos);
        if (mpGroups != null && !StringUtils.isNullOrEmpty(mpGroups.groupStatus) && mpGroups.groupStatus.equalsIgnoreCase("A")) {
            // 活动群
            if (member.memberId == -1) { // 添加成员
                // Non-personal groups go straight to the contact selector; personal groups first
                // choose between group members and contacts.
                if (!group.groupType.equals("PERSONAL")) {//普通讨论组直接显示联系人，个人讨论组可选择来源
                    VPClient.getInstance().getSelectContactManager().addMembers(MeetingGroupActivity.this, "MEETING", REQUEST_CODE_ADD, requestMemberList, 100L);
                } else {
                    sendMeetingChoice();
                }
                return;
            } else if (member.memberId == -2) { // 删除成员
                if (requestMemberList != null && requestMemberList.size() >= 1) { // 有成员时才能删除
                    toActivity(RemoveMeetingGroupMemberListActivity.class, REQUEST_CODE_REMOVE_MEMBER, requestMemberList, new Object[]{"groupId", groupId, "isSelect", true, "isShowCurrentUser", false, "type", TYPE_DELETE});
                } else {
                    Toast.makeText(this, getString(R.string.meeting_no_member_do_not_delete_str), Toast.LENGTH_SHORT).show();
                }
                return;
            }
        }
        // Returns for null or id-0 entries, for any sourceCode other than "DEPT", and when
        // includeChild is empty or "N" or sourceId is empty. A DEPT member with includeChild "Y"
        // and sourceId "42" opens OrgActivity for department 42.
        if (member == null || member.memberId == 0 || member.sourceCode != null && member.sourceCode.equals("USER") || member.sourceCode == null || !member.sourceCode.equals("DEPT") || TextUtils.isEmpty(member.includeChild) || member.includeChild.equalsIgnoreCase("N") || TextUtils.isEmpty(member.sourceId)) {
            return;
        } else {
            long deptId = Long.valueOf(member.sourceId);
            if (deptId > 0) {
                MpDepartments department = new MpDepartments();
                department.deptId = deptId;
                department.deptName = member.memberName;
                Intent intent = new Intent(this, OrgActivity.class);
                intent.putExtra("dep", department);
                intent.putExtra("orgId", mpGroups.orgId);
                startActivity(intent);
            }
        }
    }

    /**
     * Created with the activity; it holds only a weak reference, so a queued sRunnable does not
     * keep the activity reachable through the handler itself.
     */
    protected GroupHandler mHandler = new GroupHandler(this);

    /**
     * Posted one second after setup: in the group flow it opens the group member picker only when
     * checkIsInGroup passes, otherwise it shows a toast; other flows open the contact selector.
     */
    private Runnable sRunnable = new Runnable() {

        @Override
        public void run() {
            if ("GROUP".equals(moduleType)) {
                if (checkIsInGroup()) {
                    if (group != null) {
                        if (!group.groupType.equals("PERSONAL")) {
                            toActivity(AddMeetingGroupMemberListActivity.class, REQUEST_CODE_ADD, requestMemberList, new Object[]{"groupId", groupId, "isSelect", true, "isShowCurrentUser", false, "type", TYPE_DELETE});
                        } else {
                            toActivity(AddMeetingGroupMemberListActivity.class, REQUEST_CODE_ADD, requestMemberList, new Object[]{"groupId", groupId, "isSelect", true, "isShowCurrentUser", false, "type", TYPE_DELETE});
                        }

                    }
                } else {
                    Toast.makeText(MeetingGroupActivity.this, getString(R.string.toast_group_chat_isnot_member), Toast.LENGTH_SHORT).show();
                }
            } else {
                VPClient.getInstance().getSelectContactManager().addMembers(MeetingGroupActivity.this, "MEETING", REQUEST_CODE_ADD, requestMemberList, 100L);
            }
        }

    };


    /**
     * 判断是否讨论组成员
     *
     * @return boolean
     */
    protected boolean checkIsInGroup() {
        // Loads the group lazily if initData has not, and returns true only when its stored status
        // is "A".
        if (mpGroups == null) {
            mpGroups = DbOperationUtils.getGroupsByGroupId(groupId);
        }
        if (mpGroups != null && !StringUtils.isNullOrEmpty(mpGroups.groupStatus) && mpGroups.groupStatus.equalsIgnoreCase("A")) {
            return true;
        }
        return false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops a pending delayed runnable so a picker is not launched after the screen has been
        // destroyed.
        mHandler.removeCallbacks(sRunnable);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Keeps the current groupId when the saved state has no "id" entry, and rereads the user
        // id.
        groupId = savedInstanceState.getLong("id", groupId);
        userId = VPClient.getUserId();
    }

    private void notyNoData(String content) {
        // Shows an input dialog with the given text; confirming it starts the same quota check as
        // the send button.
        MeetingInputDialog meetingInputDialog = new MeetingInputDialog(this, "", content, false, true);
        meetingInputDialog.show();
        meetingInputDialog.setmOnMeetingInputDialogListner(new MeetingInputDialog.OnMeetingInputDialogListner() {

            @Override
            public void onSureClick(String inputMeetingTitle) {
                checkIsCanSend();
            }

            @Override
            public void dismissClick() {
            }
        });
    }


    @Override
    public void onClick(View v) {
        // 发起视频会议
        if (v.getId() == R.id.call_group_meeting_tv) {
            // Checks run in order: title, then members, then the start time for scheduled
            // meetings. The first failure toasts and stops before any dialog.
            if (TextUtils.isEmpty(meeting_group_title.getText().toString().trim())) {
                toast(getString(R.string.meeting_input_meeting_title_str));
                return;
            } else if (requestMemberList == null || requestMemberList.size() == 0) {
                toast(getString(R.string.meeting_add_person_str));
                return;
            } else if (!TextUtils.isEmpty(meetingType) && "APPOINTMENT".equalsIgnoreCase(meetingType) && beginTimeApportMent == 0) {
                toast(getString(R.string.meeting_choice_meeting_time_str));
                return;
            }

            AlertUtils.alertDialogWithYesAndNo(
                    this,
                    getString(R.string.meeting_send_before_sure_str),
                    getString(R.string.shop_cancel_tip),
                    getString(R.string.shop_confirm_tip),
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface arg0, int arg1) {
                            // Confirming leads to quota check 769; its success handler then builds
                            // and sends the meeting.
                            checkIsCanSend();
                        }
                    });
        } else if (v.getId() == R.id.meeting_gropu_date) {//时间选择
            choiceDateTime();
        } else if (v.getId() == R.id.meeting_gropu_dur_time) {//时长选择
            choiceMeetingDur();
        }else if (v.getId() == R.id.meeting_group_address) { // 地址
            // 会议室选择
            Intent intent = new Intent(this, AddressActivity.class);
            // The chosen room id and name come back in onActivityResult under
            // REQUEST_CODE_CHOICE_ADDRESS.
            startActivityForResult(intent, REQUEST_CODE_CHOICE_ADDRESS);
        }
    }

    private void checkIsCanSend() {
        // Request 769 carries only the user id; its reply decides in queryMeetingTimeSuccess
        // whether the meeting may be sent.
        VPClient.sendRequest(769, new Object[]{"userId", VPClient.getUserId()});
    }

    private void choiceDateTime() {
        // The picker opens at the current beginTimeApportMent, and a selection overwrites both
        // that value and the date label.
        Util.alertTimerPicker(this, TimePickerView.Type.MONTH_DAY_HOUR_MIN, "yyyy-MM-dd HH:mm", new Util.TimerPickerCallBack() {
            @Override
            public void onTimeSelect(String timerText, long currentTime) {
                beginTimeApportMent = currentTime;
                meeting_gropu_date.setText(timerText);
            }
        }, true, beginTimeApportMent);
    }

    // 默认当前系统时间加20分钟
    private long tureBeginTime() {
        // Adds 20 minutes to now, then moves the minute up to a later multiple of 5: 10:07 becomes
        // 10:27, then 25 + 10 = 10:35; 10:10 becomes 10:30, then 10:35.
        long newBeginTime = System.currentTimeMillis() + 20 * 60 * 1000;
        beginTimeApportMent = newBeginTime;
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(beginTimeApportMent);
        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH);
        int day = c.get(Calendar.DAY_OF_MONTH);
        int hour = c.get(Calendar.HOUR_OF_DAY);
        int minute = c.get(Calendar.MINUTE);
        // 判断分钟是否是5 的整倍数
        if (minute % meetingMin != 0) {
            // 更改分钟基础上+10分钟
            minute = minute - minute % meetingMin;
            minute = minute + meetingMin * 2;
        } else {
            minute = minute + meetingMin;
        }
        // A minute value of 60 or more moves into the next hour; a resulting hour 24 is rolled
        // into the next day by the lenient Calendar.
        if (minute > 60 || minute == 60) {
            hour += 1;
            minute -= 60;
        }
        // The five-argument set leaves seconds and milliseconds as they were, so the result keeps
        // the current second.
        c.set(year, month, day, hour, minute);
        return c.getTimeInMillis();
    }

    /**
     * Pickup date time.
     *
     * @param dateTime the date time
     * @param listener the listener
     */
    private void pickupDateTime(String dateTime, DateTimePicker.OnDateTimeSetListener listener) {
        // Creates the picker once, anchored to h5_footers, and reuses it later, setting the
        // listener again on each call.
        if (mDateTimePicker == null) {
            mDateTimePicker = DateTimePicker.newInstance(this, listener, h5_footers);
        }
        mDateTimePicker.setOnDateTiemSetListener(listener);

        Date dt = null;
        // A non-null string is parsed with timeFmt's "yyyy-MM-dd HH:mm:ss" pattern; a null string
        // starts the picker at the current time.
        if (dateTime != null) {
            try {
                dt = timeFmt.parse(dateTime);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        } else {
            dt = new Date();
        }
        Calendar cl = Calendar.getInstance();
        cl.setTime(dt);
        mDateTimePicker.setDate(cl.get(Calendar.YEAR), cl.get(Calendar.MONTH) + 1, cl.get(Calendar.DATE)); // 0 based month
        mDateTimePicker.setTime(dt.getHours(), dt.getMinutes());
        mDateTimePicker.show();
    }

    /**
     * Routes grid taps by whether a group was loaded: group rules in setOnItemClick, single-flow
     * rules in setOnSingleItemClick. Long presses are ignored.
     */
    IRecycleItemClickListener listener = new IRecycleItemClickListener() {
        @Override
        public void onItemClick(View v, int position, Object data) {
            if (mpGroups != null) {
                MeetingGroupActivity.this.setOnItemClick(v, position, data);
            } else {
                MeetingGroupActivity.this.setOnSingleItemClick(v, position, data);
            }
        }

        @Override
        public void onItemLongClick(View v, int position, Object data) {

        }
    };

    private DateTimePicker mDateTimePicker;
    /**
     * Date pattern used only by pickupDateTime to parse the string it receives.
     */
    private SimpleDateFormat timeFmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    /**
     * Rebuilt from the string array each time the duration wheel opens.
     */
    private ArrayList<TypeBean> durDateList = new ArrayList<TypeBean>();
    /**
     * Index of the chosen duration, which also sets the wheel's starting position; it stays 0
     * until a choice is made.
     */
    private int dateIndex = 0;

    protected void addDeptAndUserMembers(List<SelectedModel> selecteds, String groupType) {
        // Creates the grid list if no grid has been drawn yet, then calls the addMembersModel hook
        // before any entry is added.
        if (memberList == null) {
            memberList = new ArrayList<MpGroupMembers>();
        }
        addMembersModel(selecteds);

        if (selecteds != null && selecteds.size() > 0) {
            List<MpUsers> addUsers = null;
            List<MpDepartments> addDeptments = null;

            for (int i = 0; i < selecteds.size(); ++i) {
                SelectedModel model = selecteds.get(i);
                // Every selected model goes into the request list before the type filters below,
                // so entries a filter skips are still sent.
                addToRequestList(model);
                // In personal groups and meetings, models that are not "USER" or "EMP" (or have no
                // type) skip the grid insertion through continue.
                if (groupType.equals("PERSONAL")) {//个人讨论组
                    if (model.getType() == null || !model.getType().equalsIgnoreCase("USER") && !model.getType().equalsIgnoreCase("EMP")) {//个人只允许添加人员信息，不能添加部门信息
                        continue;
                    } else {
                        if (addUsers == null) {
                            addUsers = new ArrayList<MpUsers>();
                        }
                        MpUsers user = new MpUsers();
                        user.userId = model.getContactId();
                        addUsers.add(user);
                    }
                }
                if (groupType.equals("MEETING")) {// 会议
                    if (model.getType() == null || !model.getType().equalsIgnoreCase("USER") && !model.getType().equalsIgnoreCase("EMP")) {//会议只允许添加人员
                        continue;
                    } else {
                        if (addUsers == null) {
                            addUsers = new ArrayList<MpUsers>();
                        }
                        MpUsers user = new MpUsers();
                        user.userId = model.getContactId();
                        addUsers.add(user);
                    }
                }

                // Department groups skip only models whose type is set and is none of USER, EMP or
                // DEPT; a model with a null type still reaches the grid.
                if (groupType.equals("ORG")) {//部门群
                    if (model.getType() != null && !model.getType().equalsIgnoreCase("USER") && !model.getType().equalsIgnoreCase("EMP") && !model.getType().equalsIgnoreCase("DEPT")) {//部门群只允许添加人员和部门
                        continue;
                    } else {
                        if (model.getType() != null && (model.getType().equalsIgnoreCase("USER") || model.getType().equalsIgnoreCase("EMP"))) {
                            if (addUsers == null) {
                                addUsers = new ArrayList<MpUsers>();
                            }
                            MpUsers user = new MpUsers();
                            user.userId = model.getContactId();
                            addUsers.add(user);
                        } else if (model.getType() != null && model.getType().equalsIgnoreCase("DEPT")) {
                            if (addDeptments == null) {
                                addDeptments = new ArrayList<MpDepartments>();
                            }
                            MpDepartments dep = new MpDepartments();
                            dep.deptId = model.getModelId();
                            addDeptments.add(dep);
                        }
                    }
                }

                // The grid copy has no sourceCode; removeMemberList matches entries by sourceId
                // only.
                MpGroupMembers model2 = new MpGroupMembers();
                model2.memberId = model.getModelId();
                model2.memberName = model.getName();
                model2.sourceId = model.getContactId() + "";
                model2.memberAvatar = model.getAvatar();
                // Inserting at index 0 keeps the add and remove tiles at the end; no limit is
                // applied here, so the grid can grow past showMemberCount until it is rebuilt.
                memberList.add(0, model2);
            }

            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    // 选择联系人添加
    private void addToRequestList(SelectedModel model) {
        // Copies id, name, contact id as a string, avatar and type; getMembers later parses
        // sourceId and sends the type as memberType.
        MpGroupMembers model2 = new MpGroupMembers();
        model2.memberId = model.getModelId();
        model2.memberName = model.getName();
        model2.sourceId = model.getContactId() + "";
        model2.memberAvatar = model.getAvatar();
        model2.sourceCode = model.getType();
        // When requestMemberList is null the selection is not recorded for sending.
        if (requestMemberList != null) {
            requestMemberList.add(model2);
        }

    }

    /**
     * Duration in minutes used until the user picks from the duration wheel.
     */
    private int minute = 120;
    private int durMinute = 30; // 每个选择item 增加的时长
    /**
     * Becomes true after the first wheel pick, switching getMeetingBean from the default duration
     * to durMinute × (dateIndex + 1).
     */
    private boolean hasChecked = false;

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // More than 100 returned contacts are rejected with a toast before anything is added; that
        // early return also skips the count update at the end.
        if (REQUEST_CODE_ADD == requestCode && resultCode == RESULT_OK) {
            List<SelectedModel> result = (List<SelectedModel>) data.getSerializableExtra("contact");
            if (result != null && result.size() > 100) {
                //超过100人，返回弹框提示
                Toast.makeText(this, R.string.meeting_num_max_str, Toast.LENGTH_LONG).show();
                return;
            }
            // The group type filters which picked models reach the grid; with no group an empty
            // type is passed, which matches no filter.
            if (mpGroups != null && !TextUtils.isEmpty(mpGroups.groupType)) {
                addDeptAndUserMembers(result, mpGroups.groupType);
            } else {
                addDeptAndUserMembers(result, "");
            }

        } else if (REQUEST_CODE_REMOVE_MEMBER == requestCode && resultCode == RESULT_CODE_REMOVE_MEMBER) {
            long[] userIds = data.getLongArrayExtra("userIds");
            long[] deptIds = data.getLongArrayExtra("deptIds");
            // The removal screen returns ids under "userIds" and "deptIds"; nothing happens when
            // both are missing or empty.
            if ((userIds == null || userIds.length == 0) && (deptIds == null || deptIds.length == 0)) {
                return;
            }

            // checkIsBigSie returns false in this class, so the "at least 2 people" dialog shows
            // only when a subclass overrides it.
            if (checkIsBigSie(userIds, deptIds)) {
                AlertUtils.alertDialogWithYesAndNo(this, "会议至少需要2人", getString(R.string.shop_cancel_tip), getString(R.string.shop_confirm_tip), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                return;
            }

            List<Long> userList = new ArrayList<Long>();
            List<Long> deptList = new ArrayList<Long>();
            for (int i = 0; i < userIds.length; i++) {
                userList.add(userIds[i]);
                removeMember(userIds[i]);
            }
            for (int i = 0; i < deptIds.length; i++) {
                deptList.add(deptIds[i]);
                removeMember(deptIds[i]);
            }
            // Each id first goes to the removeMember hook; removeMemberList then removes the user
            // ids from both lists and redraws.
            removeMemberList(userList, deptList);
        } else if (REQUEST_CODE_CHOICE_ADDRESS == requestCode && resultCode == RESULT_OK) {
            // Room id defaults to 0 when the extra is absent; the label changes only for a
            // non-empty room name.
            roomId=data.getLongExtra("roomId", 0);
            roomName=data.getStringExtra("roomName");
            if(!TextUtils.isEmpty(roomName)){
                meeting_group_address.setText(roomName);
            }
        }
        // Runs for every result reaching this point, including unrelated request codes, so the
        // member count label stays current.
        setMembereCount();
    }

    /**
     * Empty here; addDeptAndUserMembers calls it with the raw selection before adding anything, so
     * a subclass can act on it.
     */
    protected void addMembersModel(List<SelectedModel> list) {

    }

    protected void addMember(long deptId, MpGroupMembers member) {

    }

    protected void addMembers(List<MpGroupMembers> members) {

    }

    /**
     * Empty here; onActivityResult calls it once for each removed user id and department id.
     */
    protected void removeMember(long id) {
    }

    /**
     * Empty here; removeMemberList calls it last, after both lists and the adapter have been
     * updated.
     */
    protected void removerMeetingMember(List<Long> userList, List<Long> deptList) {

    }

    protected boolean checkIsBigSie(long[] userIds, long[] deptIds) {
        return false;
    }

    protected void removeMemberList(List<Long> userList, List<Long> deptList) {
        // Returns at once when no user ids were given, so department ids alone change nothing; it
        // also returns when either list is empty or null.
        if (userList.size() == 0) {
            return;
        }

        if (memberList == null || memberList.size() == 0) {
            return;
        }

        if (requestMemberList == null || requestMemberList.size() == 0) {
            return;
        }

        for (int j = 0; j < userList.size(); j++) {
            long id = userList.get(j);
            for (int i = 0; i < memberList.size(); i++) {
                // Only the first entry whose sourceId string equals the id is removed from each
                // list, and the inner loop stops right after that removal.
                if (memberList.get(i).sourceId.equals(id + "")) {
                    memberList.remove(i);
                    break;
                }
            }

            for (int i = 0; i < requestMemberList.size(); i++) {
                if (requestMemberList.get(i).sourceId.equals(id + "")) {
                    requestMemberList.remove(i);
                    break;
                }
            }

        }

        adapter = null;
        long master = mpGroups == null ? 0 : mpGroups.groupMaster;
        // A fresh adapter is installed rather than notified; the tiles stay wherever they already
        // were in memberList.
        adapter = new GroupInfoMemberAdapter(this, this.memberList, listener, master);
        mRecyclerView.setAdapter(adapter);
        removerMeetingMember(userList, deptList);
    }

    @Override
    public void onDateTimeSet(int year, int month, int day, int day_of_week, String clock, int hour_of_day,
                              int minute) {
        // Adds 1 to the month and fixes seconds at 00, so month 0, day 5, 9:05 shows as year-01-05
        // 09:05:00. Only the label changes; beginTimeApportMent keeps its value.
        String dateText = String.format("%d-%02d-%02d %02d:%02d:00", year, month + 1, day, hour_of_day, minute);
        meeting_gropu_date.setText(dateText);
    }

    private void choiceMeetingDur() {
        // Each option's id is its array index; the chosen index sets the duration in
        // getMeetingBean, so index 0 means 30 minutes and index 3 means 120.
        String[] dateArr = getResources().getStringArray(R.array.meeting_dete_dur_arr);
        durDateList.clear();
        for (int i = 0; i < dateArr.length; i++) {
            TypeBean bean = new TypeBean(i, dateArr[i]);
            durDateList.add(bean);
        }
        Util.alertBottomWheelOption(this, durDateList, dateIndex, new Util.OnWheelViewClick() {
            @Override
            public void onClick(View view, int option) {
                // Picking marks the duration as chosen, stores the index for the wheel's next
                // opening and shows the option text.
                hasChecked = true;
                dateIndex = option;
                meeting_gropu_dur_time.setText(durDateList.get(option).getPickerViewText());
            }
        });
    }

    /**
     * 判断字符是否为emoji
     */
    public boolean isEmojiCharacter(char codePoint) {
        // Because && binds tighter than ||, the result is true for a char that is not 0x0, tab, LF
        // or CR and is below 0x20 or above 0xD7FF, or for one in 0xE000–0xFFFD. 'A' (0x41) gives
        // false; 0x01 and 0xE000 give true.
        return (codePoint != 0x0) &&
                (codePoint != 0x9) &&
                (codePoint != 0xA) &&
                (codePoint != 0xD) &&
                ((codePoint < 0x20) || (codePoint > 0xD7FF)) ||
                ((codePoint >= 0xE000) && (codePoint <= 0xFFFD)) ||
                ((codePoint >= 0x10000) && (codePoint <= 0x10FFFF));
    }
}
