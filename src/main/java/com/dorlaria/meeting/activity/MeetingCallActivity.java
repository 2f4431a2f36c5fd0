/*
 * Runs the caller's waiting screen for an outgoing meeting call: it plays a waiting tone, starts a
 * two-minute countdown that closes the screen, and shows either a single-callee layout or a grid
 * of invited group members, chosen by whether moduleType is "GROUP". Callee responses arrive as
 * EventBus MsgCallBackEvent objects and decide whether to close the screen, update the grid, or
 * enter the meeting. Every way into the meeting goes through enterMeetingRoom, which posts
 * sRunnable on mhandler to open MeetingVideoActivity two seconds later. The media player, the
 * countdown and the static MeetingMessageType.MEETING_MSG_CALL_STATE are shared state, and
 * relaseMyMedia resets them on each exit path.
 */
package com.dorlaria.meeting.activity;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.xiaoyu.bean.MeetingMessageType;
import com.android.xiaoyu.bean.MessageContent;
import com.android.xiaoyu.util.MeetingCountDownTimer;
import com.android.xiaoyu.util.TimerTaskUtil;
import com.j256.ormlite.dao.Dao;
import com.dorlaria.R;
import com.dorlaria.activity.BaseActivity;
import com.dorlaria.app.VPClient;
import com.dorlaria.beans.gen.MpContactsV;
import com.dorlaria.beans.gen.MpGroupMembers;
import com.dorlaria.beans.gen.MpSvrMsgHis;
import com.dorlaria.beans.gen.MpUsers;
import com.dorlaria.chat.bean.MsgCallBackEvent;
import com.dorlaria.db.DAOUtils;
import com.dorlaria.meeting.adapter.MeetingGridAdapter;
import com.dorlaria.meeting.util.MessageHandlerUtil;
import com.dorlaria.meeting.util.PermissionUtil;
import com.dorlaria.plugin.beans.gen.MpMeetingMember;
import com.dorlaria.plugin.beans.gen.MpMeetings;
import com.dorlaria.utils.DimensionUtils;
import com.dorlaria.utils.ImageLoaderUtils;
import com.dorlaria.widget.XCRoundRectImageView;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;

/**
 * 呼叫众人会议activity(只有多人会议类型时展示adapter 单人类型会议不展示)
 */
public class MeetingCallActivity extends BaseActivity implements View.OnClickListener {
    private ImageView meeting_img_avatar;
    private TextView user_name_tv;
    private TextView user_state_tv;
    private TextView user_title_tv;

    private RelativeLayout single_rl_view;
    private RelativeLayout gridview_rl_view;
    private TextView gview_user_state_tv;

    private XCRoundRectImageView imageView;
    private Button cancerBtn;
    private Button sureBtn;
    private TextView rejustTv;
    private TextView handUpTv;
    /**
     * Holds the grid of invited members; its padding and column count are set in
     * isMainPersonMeeting.
     */
    private RecyclerView mSwipeRefreshLayout;
    private TextView agreeTv;
    private MeetingGridAdapter gridAdapter;
    private List<MpContactsV> contacts;
    private GridLayoutManager manager;

    /**
     * Filled from the "memberIds" extra, only in group mode.
     */
    private List<MpGroupMembers> requestMemberList = null;//请求群成员列表
    /**
     * Latest response message received in onEventMainThread; group-mode entry needs it to be
     * non-null before it can join.
     */
    private MpSvrMsgHis mpMsgHis = null;
    private String title = "";
    private String moduleType;
    private MpMeetings mpMeetings;
    private long groupId;//群组id
    private long userId;//用户id
    private MpMeetingMember mMpMeetingMember;

    private MediaPlayer mediaPlayer;
    private long meetingId;
    private MeetingCountDownTimer meetingCountDownTimer = null;
    /**
     * Count of members whose response was not ACCEPT; accetMember compares it with contacts.size()
     * to end the call when everyone has declined.
     */
    private int rejeustCount = 0;
    /**
     * Count of ACCEPT responses; together with rejeustCount it decides when a group call enters
     * the meeting automatically.
     */
    private int accessCount = 0;
    private long createdMeetingId = 0;//会议创建者id
    /**
     * Keeps enterMeetingRoom to one run, although ACCEPT events, the auto-entry checks and the
     * join button can each call it.
     */
    private boolean enteredRoom = false;

    private LinearLayout meeting_ll_agree;
    protected Dao<MpContactsV, Integer> contactDao;
    /**
     * Used only to post sRunnable with a delay; the weak reference keeps the queued handler from
     * holding the activity alive.
     */
    private MeetingCallHandler mhandler = new MeetingCallHandler(this);
    private static class MeetingCallHandler extends Handler {
        private final WeakReference<MeetingCallActivity> mActivity;

        public MeetingCallHandler(MeetingCallActivity activity) {
            this.mActivity = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            MeetingCallActivity activity = mActivity.get();
        }
    }

    /**
     * Posted by enterMeetingRoom with a 2000 ms delay. It hands over meeting id, creator id and
     * title only when they have been set, so a zero id or empty title is left out of the intent.
     */
    private Runnable sRunnable = new Runnable() {
        @Override
        public void run() {
            hideMask();
            Intent intent = new Intent(MeetingCallActivity.this, MeetingVideoActivity.class);
            if (meetingId != 0) {
                intent.putExtra("meetingId", meetingId);
            }
            if (createdMeetingId != 0) {
                intent.putExtra("createdMeetingId", createdMeetingId);
            }
            if (!TextUtils.isEmpty(title)) {
                intent.putExtra("title", title);
            }
            startActivity(intent);
            MeetingCallActivity.this.finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.call_activity_layout);
        // The "meeting" extra is read through getExtras(), so starting this activity with no
        // extras at all throws here.
        mpMeetings = (MpMeetings) getIntent().getExtras().getSerializable("meeting");
        moduleType = getIntent().getStringExtra("moduleType");
        // The title must be read before initView, which writes it into the subject label.
        title = getIntent().getStringExtra("title");
        // The countdown is 120000 ms with 1000 ms ticks. It must exist before
        // playMediaPlayerFromLocalMp3, which starts it and attaches the onFinish handler that
        // closes the screen.
        meetingCountDownTimer = new MeetingCountDownTimer(120000, 1000);//创建会议超过2分钟候记者挂断
        // initView must run first because initGridview and the layout helpers change visibility
        // and listeners on views that initView looks up.
        initView();
        initGridview();
        playMediaPlayerFromLocalMp3();

        PermissionUtil.requestPermission(this, this);

        //开启计时
        TimerTaskUtil.startTimer(this, 10000);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Marks the call as connected while the screen is visible. onStop, relaseMyMedia and
        // enterMeetingRoom set it back to disconnected.
        MeetingMessageType.MEETING_MSG_CALL_STATE = MeetingMessageType.MEETING_MSG_CALL_STATE_CONNECTED;
        // Resumes the tone after onPause paused it. Once relaseMyMedia has nulled the player,
        // nothing restarts.
        if (mediaPlayer != null && !mediaPlayer.isPlaying()) {
            mediaPlayer.start();
        }
    }


    @Override
    protected void onStop() {
        super.onStop();
        MeetingMessageType.MEETING_MSG_CALL_STATE = MeetingMessageType.MEETING_MSG_CALL_STATE_DISCONNECTED;
    }

    @Override
    protected void registerRequestHandler() {

    }

    private void initView() {
        imageView = (XCRoundRectImageView) findViewById(R.id.img_avatar);
        cancerBtn = (Button) findViewById(R.id.cancer_meeting_btn);
        sureBtn = (Button) findViewById(R.id.sure_meeting_btn);

        // Both buttons start hidden and no code in this class shows them again.
        cancerBtn.setVisibility(View.INVISIBLE);
        sureBtn.setVisibility(View.INVISIBLE);

        rejustTv = (TextView) findViewById(R.id.meeting_rejust_tv);
        handUpTv = (TextView) findViewById(R.id.meeting_hand_up_tv);

        agreeTv = (TextView) findViewById(R.id.meeting_agree_tv);
        user_title_tv = (TextView) findViewById(R.id.user_title_tv);
        user_title_tv.setText("会议主题:" + title);
        rejustTv.setVisibility(View.INVISIBLE);
        agreeTv.setVisibility(View.INVISIBLE);

        //单人会议图标
        user_name_tv = (TextView) findViewById(R.id.user_name_tv);
        meeting_img_avatar = (ImageView) findViewById(R.id.meeting_img_avatar);
        user_state_tv = (TextView) findViewById(R.id.user_state_tv);

        //多人会议布局
        meeting_ll_agree = (LinearLayout) findViewById(R.id.meeting_ll_agree);
        // The half-transparent join area shows the disabled state. onEventMainThread makes it
        // opaque and gives agreeTv its click listener after the first ACCEPT.
        meeting_ll_agree.setAlpha(0.5f);
        gview_user_state_tv = (TextView) findViewById(R.id.gview_user_state_tv);
        gview_user_state_tv.setText("等待接受...");

        rejustTv.setOnClickListener(this);
        handUpTv.setOnClickListener(this);
        cancerBtn.setOnClickListener(this);
        sureBtn.setOnClickListener(this);

    }

    private void initGridview() {
        mSwipeRefreshLayout = (RecyclerView) findViewById(R.id.recycler_view);
        gridview_rl_view = (RelativeLayout) findViewById(R.id.gridview_rl_view);
        single_rl_view = (RelativeLayout) findViewById(R.id.single_rl_view);
        // In group mode the join button gets no listener, so a tap does nothing until a member
        // accepts. In the other branch, the member and groupId extras feed the single-callee
        // header.
        if ("GROUP".equals(moduleType)) {
            agreeTv.setOnClickListener(null);
            requestMemberList = (List<MpGroupMembers>) getIntent().getSerializableExtra("memberIds");
            isMainPersonMeeting();
        } else {
            mMpMeetingMember = (MpMeetingMember) getIntent().getSerializableExtra("member");
            groupId = getIntent().getLongExtra("groupId", 0);
            isSingleMeeting();
        }
    }

    /**
     * Fits the grid into 3 or 4 columns. Items are 120 dp wide for two contacts and 80 dp
     * otherwise. Example: a 1080 px screen at density 3 gives 240 px items, and 1080/240 = 4, so 4
     * columns. With two contacts the items are 360 px, 1080/360 = 3, so 3 columns. contacts must
     * already be built.
     */
    private int getGridColumnCount() {
        int screenWidth=  DimensionUtils.getScreenWidth(this);
        int itemWidth=contacts.size()==2?DimensionUtils.dip2Pixel(this,120):DimensionUtils.dip2Pixel(this,80);
        if(screenWidth/itemWidth>=4){
            return 4;
        }else{
            return 3;
        }
    }

    /**
     * 单人会议隐藏掉群的布局,显示单人会议的布局
     */
    private void isSingleMeeting() {
        user_title_tv.setVisibility(View.VISIBLE);
        single_rl_view.setVisibility(View.VISIBLE);
        gridview_rl_view.setVisibility(View.GONE);
        rejustTv.setVisibility(View.INVISIBLE);
        agreeTv.setVisibility(View.INVISIBLE);
        handUpTv.setVisibility(View.VISIBLE);
        handUpTv.setText("取消");
        getSingleMeetingPersonInfo();
    }

    //获取单人会议接收者信息
    private void getSingleMeetingPersonInfo() {
        // With no "member" extra the header keeps its layout defaults and the waiting text below
        // is never set.
        if (mMpMeetingMember == null) {
            return;
        }
        // Looks up the user row by groupId. If no row is found, the name and avatar fall back to
        // the "memberName" and "memberAvatar" intent extras. The avatar is loaded only when
        // non-empty, with the default drawable as placeholder.
        MpUsers mpUsers = DAOUtils.getEntity(MpUsers.class, groupId);
        if (mpUsers != null) {
            user_name_tv.setText(mpUsers.userName);
            if (!android.text.TextUtils.isEmpty(mpUsers.avatar)) {
                ImageLoaderUtils.loadAvatar(this, meeting_img_avatar, mpUsers.avatar, R.drawable.default_avatar);
            }
        } else {
            String memberName = getIntent().getStringExtra("memberName");
            String memberAvatar = getIntent().getStringExtra("memberAvatar");
            if (!TextUtils.isEmpty(memberName)) {
                user_name_tv.setText(memberName);
            }
            if (!android.text.TextUtils.isEmpty(memberAvatar)) {
                ImageLoaderUtils.loadAvatar(this, meeting_img_avatar, memberAvatar, R.drawable.default_avatar);
            }
        }
        user_state_tv.setText(getString(R.string.meeting_you_are_waiting_now));
    }

    /**
     * Group mode: the cancel label goes on rejustTv and the join label on agreeTv, and handUpTv is
     * hidden.
     */
    private void isMainPersonMeeting() {
        user_title_tv.setVisibility(View.GONE);
        single_rl_view.setVisibility(View.GONE);
        gridview_rl_view.setVisibility(View.VISIBLE);
        agreeTv.setText(getString(R.string.meeting_into_btn_str));
        handUpTv.setVisibility(View.INVISIBLE);
        rejustTv.setText(getString(R.string.cancel));
        agreeTv.setVisibility(View.VISIBLE);
        rejustTv.setVisibility(View.VISIBLE);
        // contacts must be built here before the size-based padding and getGridColumnCount read
        // it.
        setpeopleDatas();

        // The left padding in raw pixels is 120 for three members and 150 for two. Other counts
        // keep the layout's padding.
        if (contacts.size() == 3) {
            mSwipeRefreshLayout.setPadding(120, 0, 0, 0);
        } else if (contacts.size() == 2) {
            mSwipeRefreshLayout.setPadding(150, 0, 0, 0);
        }
        gridAdapter = new MeetingGridAdapter(contacts, this);
        manager = new GridLayoutManager(this, getGridColumnCount());
        mSwipeRefreshLayout.setLayoutManager(manager);
        mSwipeRefreshLayout.setAdapter(gridAdapter);
    }

    /**
     * Turns each invited group member into a contact row for the adapter, using sourceId as both
     * contact id and source id. A non-numeric sourceId makes Long.parseLong throw
     * NumberFormatException. A null list leaves contacts empty.
     */
    private void setpeopleDatas() {
        contacts = new ArrayList<>();
        if (requestMemberList != null) {
            for (int i = 0; i < requestMemberList.size(); i++) {
                MpGroupMembers mpGroupMembers = requestMemberList.get(i);
                MpContactsV contactsV = new MpContactsV();
                contactsV.contactSourceId = Long.parseLong(mpGroupMembers.sourceId);
                contactsV.contactId = Long.parseLong(mpGroupMembers.sourceId);
                contactsV.contactName = mpGroupMembers.memberName;
                contactsV.remarkName = mpGroupMembers.memberName;
                if (!TextUtils.isEmpty(mpGroupMembers.memberAvatar)) {
                    contactsV.contactAvatar = mpGroupMembers.memberAvatar;
                }
                contacts.add(contactsV);
            }
        }
    }

    @Subscribe
    public void onEventMainThread(MsgCallBackEvent msgEvent) {
        if (msgEvent != null && !TextUtils.isEmpty(msgEvent.getCallBackResult()) && msgEvent.getCallBackResult().equals("MS")) {
            if (msgEvent.getMsgHis() != null) {
                final MpSvrMsgHis mpSvrMsgHis = (MpSvrMsgHis) msgEvent.getMsgHis();
                mpMsgHis = mpSvrMsgHis;
                if (!TextUtils.isEmpty(mpSvrMsgHis.messageContent)) {
                    final MessageContent msgContent = MessageHandlerUtil.turnToMessageContent(mpSvrMsgHis.messageContent);
                    meetingId = msgContent.meetingId;
                    createdMeetingId = msgContent.meetingOwner;
                    // In single mode a response other than BUSY, ACCEPT or REJECT changes nothing
                    // but is still marked read below.
                    if (!"GROUP".equals(moduleType)) {
                        if (msgContent.response.equals("BUSY")) {//忙碌中
                            toast(getString(R.string.meeting_other_is_busy_now_call_later_str));
                            MessageHandlerUtil.setConversationIsRead(mpSvrMsgHis);
                            finish();
                        } else if (msgContent.response.equalsIgnoreCase("ACCEPT")) {//接受
                            enterMeetingRoom(mpSvrMsgHis, MessageHandlerUtil.turnToMessageContent(mpSvrMsgHis.messageContent));
                        } else if (msgContent.response.equalsIgnoreCase("REJECT")) {//拒绝
                            toast(getString(R.string.meeting_other_is_reject_now_call_later_str));
                            MessageHandlerUtil.setConversationIsRead(mpSvrMsgHis);
                            finish();
                        }
                    } else {
                        // Any non-ACCEPT group response is counted as a refusal inside
                        // accetMember.
                        if (msgContent.response.equalsIgnoreCase("ACCEPT")) {
                            accetMember(msgContent);
                            //设置参加按钮可用
                            meeting_ll_agree.setAlpha(1.0f);
                            agreeTv.setOnClickListener(this);
                        } else {//拒绝
                            accetMember(msgContent);
                        }
                    }
                    MessageHandlerUtil.setConversationIsRead(mpSvrMsgHis);
                }
            }
        }
    }

    /**
     * The order of steps matters. The enteredRoom flag is set before any side effect so a second
     * trigger returns at once. Then the response is marked read, the response handler runs, and
     * the meeting is joined with the source meeting id and password. The call state is cleared,
     * the screen switch is scheduled 2000 ms out, and request 582 reports the join to the server.
     */
    private void enterMeetingRoom(MpSvrMsgHis mMpSvrMsgs, MessageContent msgContent) {
        if (enteredRoom) {
            return;
        }
        enteredRoom = true;
        showMask(getString(R.string.meeting_notice_title_str), getString(R.string.meeting_into_ing_str));
        MessageHandlerUtil.setConversationIsRead(mMpSvrMsgs);
        MessageHandlerUtil.HandlerCallRespond(MeetingCallActivity.this, mMpSvrMsgs);
        MessageHandlerUtil.makeCallMeeting(msgContent.sourceMeetingId, msgContent.sourceMeetingPwd);
        MeetingMessageType.MEETING_MSG_CALL_STATE = MeetingMessageType.MEETING_MSG_CALL_STATE_DISCONNECTED;
        mhandler.postDelayed(sRunnable, 2000);
        //调用接口(582)通知服务器
        VPClient.sendRequest(582, new Object[]{"meetingId", msgContent.meetingId, "userId", VPClient.getUserId()});
    }

    /**
     * Finds the responder by comparing ids as strings. It marks them "Y" or "N" for the adapter,
     * and an accepter is swapped to the front of the grid. Example with 3 members: one accept and
     * two refusals gives 1+2 = 3 with accessCount > 0, so the screen enters the meeting. Three
     * refusals give rejeustCount = 3, so it closes.
     */
    private void accetMember(MessageContent responseContent) {
        if (responseContent != null) {
            String responseUserId = responseContent.responeUserId + "";
            if (!TextUtils.isEmpty(responseUserId)) {
                for (int i = 0; i < contacts.size(); i++) {
                    MpContactsV mpContactsV = contacts.get(i);
                    if (responseUserId.equals(mpContactsV.contactId + "")) {//匹配相同的用户对其头像改变状态哦亮色显示为点亮状态
                        if (responseContent.response.equalsIgnoreCase("ACCEPT")) {
                            mpContactsV.attribute1 = "Y";
                            accessCount++;
                            // After the swap the former first contact sits at index i. Because
                            // matching is by id, the loop goes on without matching it twice for
                            // this response.
                            Collections.swap(contacts, i, 0);
                        } else {
                            mpContactsV.attribute1 = "N";
                            rejeustCount++;
                        }
                        if (rejeustCount == contacts.size()) {//人全部拒绝
                            finish();
                            toast(getString(R.string.meeting_all_member_is_rejust_now));
                        }
                        // The all-accepted case is also covered by the next check. Both release
                        // the tone before entering and return before the adapter refresh.
                        if (accessCount == contacts.size()) { //人全部同意自动进入
                            relaseMyMedia();
                            if (mpMsgHis != null) {
                                enterMeetingRoom(mpMsgHis, responseContent);
                                return;
                            }
                        }
                        if (accessCount > 0 && accessCount + rejeustCount == contacts.size()) {//部分同意，自动进入
                            relaseMyMedia();
                            if (mpMsgHis != null) {
                                enterMeetingRoom(mpMsgHis, responseContent);
                                return;
                            }
                        }
                        // Only reached when the screen neither entered the meeting nor took the
                        // entry path.
                        gridAdapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Both hang-up controls release the tone and timer before finishing, so the MediaPlayer is
        // not left running after the screen closes.
        if (id == R.id.meeting_hand_up_tv) {
            relaseMyMedia();
            finish();
        } else if (id == R.id.meeting_agree_tv) {
            if ("GROUP".equals(moduleType)) {
                relaseMyMedia();
                // Joining needs a stored response to parse meeting id and password from. Before
                // any response, a tap only stops the tone.
                if (mpMsgHis != null) {
                    MessageContent msgContent = MessageHandlerUtil.turnToMessageContent(mpMsgHis.messageContent);
                    enterMeetingRoom(mpMsgHis, msgContent);
                }
            }
        } else if (id == R.id.meeting_rejust_tv) {
            relaseMyMedia();
            finish();
        }
    }

    private void playMediaPlayerFromLocalMp3() {
        if (meetingCountDownTimer != null) {
            meetingCountDownTimer.start();
        }
        if (mediaPlayer == null) {
            mediaPlayer = createLocalMp3();
        }
        // createLocalMp3 hands back a stopped player, so prepare() is required before start() by
        // the MediaPlayer state rules. If prepare fails, the exception is only printed and no tone
        // plays.
        try {
            mediaPlayer.prepare();
            mediaPlayer.start();
        } catch (IOException e) {
            e.printStackTrace();
        }
        meetingCountDownTimer.setmCountDownTImerInterface(new MeetingCountDownTimer.CountDownTImerInterface() {
            @Override
            public void onTick(long millisUntilFinished) {

            }

            @Override
            public void onFinish() {
                // When two minutes pass with no entry or hang-up, the call screen closes by
                // itself.
                finish();
            }
        });

    }

    public MediaPlayer createLocalMp3() {
        // MediaPlayer.create returns an already prepared player. Stopping it right away means
        // every caller must prepare again before starting.
        MediaPlayer player = MediaPlayer.create(this, R.raw.meeting_wait_and_rp);
        player.stop();
        return player;
    }

    /**
     * Can be called more than once. The timer is cancelled each time, and the player is released
     * and nulled on the first call, so later calls skip it and onResume cannot restart it.
     */
    private void relaseMyMedia() {
        if (meetingCountDownTimer != null) {
            meetingCountDownTimer.cancel();
        }
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
        MeetingMessageType.MEETING_MSG_CALL_STATE = MeetingMessageType.MEETING_MSG_CALL_STATE_DISCONNECTED;
    }

    /* 暂停播放 */
    @Override
    protected void onPause() {
        super.onPause();
        if (mediaPlayer != null) {
            // Pauses rather than releases, so onResume can continue the same tone.
            mediaPlayer.pause();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes a pending sRunnable so a destroyed screen does not launch the video activity
        // afterwards.
        mhandler.removeCallbacks(sRunnable);
        relaseMyMedia();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // 监控/拦截/屏蔽返回键
        if (keyCode == KeyEvent.KEYCODE_BACK) {//返回键
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_MENU) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
