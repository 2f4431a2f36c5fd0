/*
 * Runs a one-to-one or group audio or video call on the Agora RtcEngine once both record-audio and
 * camera permissions are granted: it creates the engine, reads the call parameters from the
 * launching intent and binds the views, shows local video and joins the channel. Engine callbacks
 * arrive off the UI thread and are forwarded with runOnUiThread to methods that keep three shared
 * collections in step: mUidsList (each uid's SurfaceView, whose Boolean tag marks video as muted),
 * smallVideosList (the thumbnail row) and data (the member status strip), while bigVideoUserId
 * names the uid shown full screen. A Handler hides the controls 20 seconds into video display and
 * closes the screen after 120 seconds unless a remote user joins first, and a Timer counts call
 * time once someone joins. onDestroy undoes this setup and, for single calls, writes the call
 * length into local chat.
 */
package com.dorlaria.agora;

import android.Manifest;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dorlaria.R;
import com.dorlaria.app.VPClient;
import com.dorlaria.beans.gen.AbstractMsgHis;
import com.dorlaria.beans.gen.MpGroupMembers;
import com.dorlaria.beans.gen.MpUserBaseIinfo;
import com.dorlaria.beans.gen.MpGroups;
import com.dorlaria.beans.gen.MpUsers;
import com.dorlaria.chat.bean.MsgCallBackEvent;
import com.dorlaria.chat.manager.VPIMClient;
import com.dorlaria.contact.beans.SelectedModel;
import com.dorlaria.db.DAOUtils;
import com.dorlaria.meeting.activity.AddMeetingGroupMemberListActivity;
import com.dorlaria.msg.IPushReceiver;
import com.dorlaria.msg.PushMessageDispatcher;
import com.dorlaria.utils.DimensionUtils;
import com.dorlaria.utils.ImageLoaderUtils;
import com.dorlaria.utils.LogUtils;
import com.dorlaria.widget.VplusDialialog;

import io.agora.rtc.IRtcEngineEventHandler;
import io.agora.rtc.RtcEngine;
import io.agora.rtc.video.VideoCanvas;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;

/**
 * 发起视频/音频通信
 */
public class VideoChatViewActivity extends AppCompatActivity implements IPushReceiver {

    /**
     * Delay in milliseconds before WHAT_HIDE runs hidePartUI; showPartUI and the video branch of
     * setVideoUI restart it, and the audio-only branch of setVideoUI cancels it.
     */
    protected static final int HIDE_TIME = 20000;               //隐藏时间
    /**
     * Delay in milliseconds before WHAT_FINISH writes a local "cancelled" message and closes the
     * screen; onUserJoined removes that message, so it only fires when no remote user joins within
     * 120 seconds.
     */
    protected static final int FINISH_TIME = 120000;            //结束时间
    protected static final String LOG_TAG = VideoChatViewActivity.class.getSimpleName();
    /**
     * The two request codes are passed to ActivityCompat.requestPermissions and matched in
     * onRequestPermissionsResult; camera is derived as audio plus one (23) so the two answers stay
     * distinct.
     */
    protected static final int PERMISSION_REQ_ID_RECORD_AUDIO = 22;     //录音权限标识
    protected static final int PERMISSION_REQ_ID_CAMERA = PERMISSION_REQ_ID_RECORD_AUDIO + 1;  //摄像头权限标识

    /**
     * Read from the intent in init; isSingle treats a name starting with "single" as a one-to-one
     * call, which decides the status strip, avatar, mute overlay and whether invites are sent.
     */
    protected String channelName;
    protected String chatType;                  //聊天类型：AUDIO_ONLY（音频聊天） VIDEO（视频聊天）
    /**
     * Read with a default of 0; used as a user id for single calls (name, avatar, respond
     * messages) and as a group id for group lookups and member selection.
     */
    protected long targetId;                        //对方用户id或群组id
    protected String moduleType;                //聊天类型 SINGLE（单聊） GROUP（群聊）
    /**
     * Only when true does sendInviteJoinChannelMsg send the call invitation after joining.
     */
    protected boolean initiative;                //是否是主动方
    protected String chatName;                  //主动方传的名字

    /**
     * The tip and users layouts are inflated without a parent in init, and setVideoUI detaches and
     * re-adds them to llTop in a different order for the audio and video layouts.
     */
    protected LinearLayout videoChatTipLayout;
    protected TextView tvName;
    protected TextView tvTip;
    protected LinearLayout llAddMembers;
    protected LinearLayout videoChatUsersLayout;
    protected LinearLayout llTop;
    protected RelativeLayout rlVideoContainer;          //全屏视频显示窗口
    protected RecyclerView rvSmallVideo;
    protected RecyclerView rvChat;
    protected SmallVideosAdaper smallVideosAdaper;
    protected UserStatusAdapter userStatusAdapter;
    protected LinearLayout llBtnContainer;
    protected ImageView imgAudioVideoChatMute;
    protected ImageView imgAudioVideoChatCamera;
    protected ImageView imgAudioVideoChatSpeaker;
    protected ImageView imgAudioVideoChatSwitchCamera;
    protected ImageView imgAudioVideoChatAddMembers;
    protected TextView tvAudioVideoChatMute;
    protected TextView tvAudioVideoChatSpeaker;
    protected TextView tvAudioVideoChatCamera;
    protected TextView tvAudioVideoChatSwitchCamera;
    protected TextView tvAudioVideoChatAddMembers;
    protected ImageView imgSingleAudioMuteState;
    protected ImageView imgMuteState;
    /**
     * Built on the first invite and kept, so a retry from the failure dialog resends the same
     * message under a new sendMsgTag.
     */
    protected AbstractMsgHis msgHis;
    /**
     * Created on first use by showConfirmExitChannelDialog and reused afterwards; also dismissed
     * when a user joins and in onDestroy.
     */
    protected Dialog confirmExitChannelDialog;

    protected final int REQUEST_CODE_ADD_GROUP_MEMBER = 18;        //添加群组成员请求码
    /**
     * The app user id narrowed to int; used as the Agora uid in joinChannel and as the key of the
     * local surface in mUidsList.
     */
    protected int localUserId = (int) VPClient.getUserId();         //用户id

    protected RtcEngine mRtcEngine;         // 声网引擎
    /**
     * The uid whose surface sits in rlVideoContainer; the methods that move surfaces take this uid
     * out of smallVideosList when it goes full screen.
     */
    protected int bigVideoUserId = localUserId;     //主屏幕显示的用户id
    /**
     * Each SurfaceView's tag holds a Boolean, false meaning video is on and true meaning muted or
     * gone; hasRemoteVideo reads it, and the local surface gets no tag.
     */
    protected final HashMap<Integer, SurfaceView> mUidsList = new HashMap<>();      //所有用户列表（包含自己）
    /**
     * Initialised in init to true for any chatType other than "VIDEO"; toggled by
     * onVoiceChatClicked and read by hasVideo and the layout methods.
     */
    protected volatile boolean mVideoMuted = false;   // 关闭视频
    protected volatile boolean mAudioMuted = false;    // 关闭声音

    /**
     * The thumbnails shown in rvSmallVideo; this map is handed to the adapter in init, and each
     * change is followed by notifyDataSetChanged.
     */
    protected HashMap<Integer, SurfaceView> smallVideosList = new HashMap<>();
    /**
     * Members shown in the status strip; isAllUserOffline and hangUp count its entries, and
     * toSelectGroupMember sends their ids to the picker.
     */
    protected List<UserData> data = new ArrayList<>();
    /**
     * Seconds of call time, shown and then advanced once per tick by TimerCountTask on the UI
     * thread.
     */
    protected long timeSecond = 0;
    protected Timer timer;
    protected Vibrator vibrator;
    /**
     * Built during construction, so it runs on that thread's looper; onDestroy sets it to null,
     * which is why every use checks for null first.
     */
    protected Handler handler = new Handler(new HandlerCallBack());
    protected final int WHAT_HIDE = 291;
    protected final int WHAT_FINISH = 292;
    protected MediaPlayer mMediaPlayer;
    protected final int ANIMATION_TIME = 500;
    /**
     * True while the top bar and buttons are visible; set by hidePartUI and showPartUI and read by
     * OnShowClickListener to pick the next toggle.
     */
    protected boolean show = true;
    /**
     * A timestamp string attached to the most recent invite send; only a MsgCallBackEvent carrying
     * this flag can open the failure dialog.
     */
    protected String sendMsgTag = "";
    /**
     * Starts false, so the first tap on the speaker button turns speakerphone on.
     */
    protected boolean speaker;
    /**
     * Assumed true at start and flipped on each switchCamera call; only used to colour the
     * switch-camera button.
     */
    protected boolean frontCamera = true;
    /**
     * The last formatted call duration; stays empty until the timer ticks, and saveCallTimeToLocal
     * writes nothing while it is empty.
     */
    protected String timeStr = "";

    /**
     * Both permissions must already be granted to start at once; the && short-circuits, so with
     * audio missing only the audio request goes out and the camera is requested later from
     * onRequestPermissionsResult.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_chat_view);

        // 请求摄像头和录音权限
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO, PERMISSION_REQ_ID_RECORD_AUDIO)
                && checkSelfPermission(Manifest.permission.CAMERA, PERMISSION_REQ_ID_CAMERA)) {
            initAgoraEngineAndJoinChannel();
        }
    }

    /**
     * Called once the channel join has been requested; routes the volume keys to the voice-call
     * stream and lets the call show over the lock screen with the display kept on.
     */
    protected void optional() {
        // 音量键控制通话音频流
        setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);

        // 全屏、保持亮屏、亮屏并在锁屏上显示
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_FULLSCREEN
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
    }

    /**
     * The order is required: init reads channelName and binds the views that setupLocalVideo and
     * joinChannel use, and the engine must exist before any of them. If creation failed, finish is
     * already requested and the rest is skipped, so onDestroy may run with no receiver registered.
     */
    protected void initAgoraEngineAndJoinChannel() {
        initializeAgoraEngine();     // Tutorial Step 1
        if (mRtcEngine == null) {
            return;
        }
        init();
        setupVideoProfile();         // Tutorial Step 2
        setupLocalVideo();           // Tutorial Step 3
        joinChannel();               // Tutorial Step 4
        optional();
        // Guarded because EventBus rejects registering the same subscriber twice.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        // Only video calls arm the auto-hide; audio calls keep their controls on screen.
        if ("VIDEO".equals(chatType)) {
            sendEmptyMessageDelayed(WHAT_HIDE, HIDE_TIME);
        }
        // Armed for every call; onUserJoined cancels it, so a call nobody joins ends by itself
        // after FINISH_TIME.
        sendEmptyMessageDelayed(WHAT_FINISH, FINISH_TIME);
        PushMessageDispatcher.getInstance().registerPushReceiver(this);
        registerReceiver();
    }

    /**
     * Removing any pending message with the same what first keeps at most one of each queued, so
     * calling again restarts the countdown instead of adding a second one.
     */
    protected void sendEmptyMessageDelayed(int what, int delayMillis) {
        if (handler != null) {
            handler.removeMessages(what);
            handler.sendEmptyMessageDelayed(what, delayMillis);
        }
    }

    /**
     * Reads the call parameters from the intent extras, then binds views, adapters and listeners;
     * setupLocalVideo relies on rlVideoContainer, llTop and the button views being bound here.
     */
    protected void init() {
        Intent intent = getIntent();
        channelName = intent.getStringExtra("action_key_channel_name");
        chatType = intent.getStringExtra("action_key_agora_chat_type");
        targetId = intent.getLongExtra("action_key_id", 0);
        moduleType = intent.getStringExtra("action_key_module_type");
        initiative = intent.getBooleanExtra("action_key_initiative", false);
        chatName = intent.getStringExtra("action_key_chat_name");

        // Inflated with a null parent and not attached; setVideoUI decides where they go in llTop.
        videoChatTipLayout = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.layout_video_chat_tip, null, false);
        videoChatUsersLayout = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.layout_video_chat_users, null, false);

        tvName = videoChatTipLayout.findViewById(R.id.tv_name);
        tvTip = videoChatTipLayout.findViewById(R.id.tv_tip);

        llAddMembers = (LinearLayout) findViewById(R.id.ll_add_members);
        // Single calls show the peer's name and hide the add-members control; group calls prefer
        // chatName from the intent, then the stored group's name, and otherwise keep the layout's
        // own text.
        if ("SINGLE".equals(moduleType)) {
            tvName.setText(AgoraUtils.getName(this, (int) targetId));
            llAddMembers.setVisibility(View.INVISIBLE);
        } else {
            if (!TextUtils.isEmpty(chatName)) {
                tvName.setText(chatName);
            } else {
                MpGroups mpGroups = DAOUtils.getEntity(MpGroups.class, targetId);
                if (mpGroups != null && !TextUtils.isEmpty(mpGroups.groupName)) {
                    tvName.setText(mpGroups.groupName);
                }
            }
        }

        llTop = (LinearLayout) findViewById(R.id.ll_top);

        rlVideoContainer = (RelativeLayout) findViewById(R.id.rl_video_container);
        // The same listener sits on the video container and the root, so a tap on either toggles
        // the controls.
        OnShowClickListener onShowClickListener = new OnShowClickListener();
        rlVideoContainer.setOnClickListener(onShowClickListener);
        findViewById(R.id.fl_root).setOnClickListener(onShowClickListener);

        rvSmallVideo = (RecyclerView) findViewById(R.id.rv_small_video);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        rvSmallVideo.setLayoutManager(layoutManager);
        rvSmallVideo.setHasFixedSize(true);
        smallVideosAdaper = new SmallVideosAdaper(this, smallVideosList);
        rvSmallVideo.setAdapter(smallVideosAdaper);
        // A thumbnail's tag is expected to be its uid as an Integer; clicks on views with any
        // other tag are ignored.
        smallVideosAdaper.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Object tag = view.getTag();
                if (tag != null && tag instanceof Integer) {
                    switchVideo((Integer) tag);
                }
            }
        });

        rvChat = videoChatUsersLayout.findViewById(R.id.rv_chat);
        LinearLayoutManager chatLl = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        rvChat.setLayoutManager(chatLl);
        rvChat.setHasFixedSize(true);
        userStatusAdapter = new UserStatusAdapter(this, data);
        rvChat.setAdapter(userStatusAdapter);

        // Local video starts muted unless chatType is exactly "VIDEO"; a missing extra counts as
        // audio.
        mVideoMuted = !"VIDEO".equals(chatType);

        llBtnContainer = (LinearLayout) findViewById(R.id.ll_btn_container);

        imgAudioVideoChatMute = (ImageView) findViewById(R.id.img_audio_video_chat_mute);
        imgAudioVideoChatAddMembers = (ImageView) findViewById(R.id.img_audio_video_chat_add_members);
        imgAudioVideoChatCamera = (ImageView) findViewById(R.id.img_audio_video_chat_camera);
        imgAudioVideoChatSpeaker = (ImageView) findViewById(R.id.img_audio_video_chat_speaker);
        imgAudioVideoChatSwitchCamera = (ImageView) findViewById(R.id.img_audio_video_chat_switch_camera);

        tvAudioVideoChatAddMembers = (TextView) findViewById(R.id.tv_audio_video_chat_add_members);
        tvAudioVideoChatCamera = (TextView) findViewById(R.id.tv_audio_video_chat_camera);
        tvAudioVideoChatMute = (TextView) findViewById(R.id.tv_audio_video_chat_mute);
        tvAudioVideoChatSpeaker = (TextView) findViewById(R.id.tv_audio_video_chat_speaker);
        tvAudioVideoChatSwitchCamera = (TextView) findViewById(R.id.tv_audio_video_chat_switch_camera);

        imgMuteState = (ImageView) findViewById(R.id.img_mute_state);
        // With false this hides imgMuteState and sets the status strip visibility from isSingle.
        showSingleVideoChatMute(false);
    }

    //切换视频
    protected void switchVideo(int uid) {
        // Swaps the chosen thumbnail with the full-screen view, keeping the number of thumbnails:
        // the chosen uid's entry is replaced by the current big user's surface. Example: big 1 and
        // thumbnails {2, 3}, tapping 3 shows 3 full screen, leaves thumbnails {2, 1} and sets big
        // to 3. A uid without a surface does nothing.
        if (mUidsList.containsKey(uid)) {
            //全屏显示选定的大屏视频
            addSurfaceViewToFullScreenContainer(mUidsList.get(uid));
            //刷新列表
            HashMap<Integer, SurfaceView> tempMap = new HashMap<>();
            for (Map.Entry<Integer, SurfaceView> entry : smallVideosList.entrySet()) {
                if (entry.getKey() == uid) {
                    tempMap.put(bigVideoUserId, mUidsList.get(bigVideoUserId));
                    continue;
                }
                tempMap.put(entry.getKey(), entry.getValue());
            }
            // Cleared and refilled rather than reassigned, so the adapter keeps working with the
            // same map object it was given.
            smallVideosList.clear();
            smallVideosList.putAll(tempMap);
            smallVideosAdaper.notifyDataSetChanged();
            // Set last because the loop above needs the previous big user to put back into the
            // thumbnails.
            bigVideoUserId = uid;
        }
    }

    /**
     * Returns true only when the permission is already granted; otherwise it starts an
     * asynchronous request and returns false, and the answer arrives in
     * onRequestPermissionsResult.
     */
    public boolean checkSelfPermission(String permission, int requestCode) {
        Log.i(LOG_TAG, "checkSelfPermission " + permission + " " + requestCode);
        if (ContextCompat.checkSelfPermission(this,
                permission)
                != PackageManager.PERMISSION_GRANTED) {

            ActivityCompat.requestPermissions(this,
                    new String[]{permission},
                    requestCode);
            return false;
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Log.i(LOG_TAG, "onRequestPermissionsResult " + (grantResults.length > 0 ? String.valueOf(grantResults[0]) : "")
                + " " + requestCode);

        switch (requestCode) {
            case PERMISSION_REQ_ID_RECORD_AUDIO: {
                // An empty grantResults, as when the request is cancelled, counts as a denial and
                // closes the screen. A granted audio result moves on to the camera check. The
                // engine is started here if the camera is already granted, else from the camera branch.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (checkSelfPermission(Manifest.permission.CAMERA, PERMISSION_REQ_ID_CAMERA)) {
                        initAgoraEngineAndJoinChannel();
                    }
                } else {
                    showLongToast(getString(R.string.hj_live_list_permission_record));
                    finish();
                }
                break;
            }
            // Reached either from onCreate's request or from the audio branch above; a grant
            // starts the engine, and a denial or empty result closes the screen.
            case PERMISSION_REQ_ID_CAMERA: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    initAgoraEngineAndJoinChannel();
                } else {
                    showLongToast(getString(R.string.hj_live_list_permission_camera));
                    finish();
                }
                break;
            }
        }
    }

    /**
     * Posts to the UI thread, so it can be called from any thread.
     */
    public final void showLongToast(final String msg) {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Teardown after super: stops ring and vibration, unregisters the receiver, leaves the channel
     * and destroys the engine, stops the call timer, drops subscriptions and pending handler
     * messages, then writes the call time.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        closeRingAndVibrator();
        // The receiver field is always set, but registration happens only after the engine starts,
        // so unregistering may throw IllegalArgumentException, which is swallowed here.
        if (receiver != null) {
            try {
                unregisterReceiver(receiver);
            } catch (IllegalArgumentException e) {
                // 未获得权限时广播未注册
            }
        }
        // Leaving first and then destroying the engine; leaveChannel checks for null, so this also
        // works when engine creation failed.
        leaveChannel();              // Tutorial Step 5
        RtcEngine.destroy();
        mRtcEngine = null;
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        EventBus.getDefault().unregister(this);
        PushMessageDispatcher.getInstance().unregisterPushReceiver(this);
        // Pending hide and finish messages are removed before the handler is nulled, so neither
        // fires after teardown; later callbacks see null and skip it.
        if (handler != null) {
            handler.removeMessages(WHAT_HIDE);
            handler.removeMessages(WHAT_FINISH);
            handler = null;
        }
        dismissConfirmExitChannelDialog();
        AgoraUtils.channelName = "";
        // Runs last and uses the timeStr left by the final timer tick.
        saveCallTimeToLocal();
    }

    /**
     * Ignored while local video is off; otherwise switches the engine's camera and flips
     * frontCamera to keep the button colour in step.
     */
    public void onSwitchCameraClicked(View view) {
        if (mVideoMuted) {
            return;
        }
        mRtcEngine.switchCamera();
        frontCamera = !frontCamera;
        setSwitchCameraUI();
    }

    /**
     * Three states: grey while local video is off, blue when the rear camera is in use, white for
     * the front camera.
     */
    protected void setSwitchCameraUI() {
        if (mVideoMuted) {
            tvAudioVideoChatSwitchCamera.setTextColor(Color.parseColor("#b3b3b3"));
            imgAudioVideoChatSwitchCamera.setImageResource(R.drawable.audio_video_chat_switch_camera_gray);
        } else if (!frontCamera) {
            tvAudioVideoChatSwitchCamera.setTextColor(getResources().getColor(R.color.audio_video_blue));
            imgAudioVideoChatSwitchCamera.setImageResource(R.drawable.audio_video_chat_switch_camera_b);
        } else {
            tvAudioVideoChatSwitchCamera.setTextColor(getResources().getColor(R.color.white));
            imgAudioVideoChatSwitchCamera.setImageResource(R.drawable.audio_video_chat_switch_camera_w);
        }
    }

    /**
     * A colour matrix with saturation 0 draws the image in greyscale; a null view is ignored.
     */
    protected void setImageViewGray(ImageView imageView) {
        if (imageView != null) {
            ColorMatrix matrix = new ColorMatrix();
            matrix.setSaturation(0);
            imageView.setColorFilter(new ColorMatrixColorFilter(matrix));
        }
    }

    /**
     * Closes the screen; channel and engine cleanup happen in onDestroy.
     */
    public void onEncCallClicked(View view) {
        finish();
    }

    // Tutorial Step 1   初始化声网引擎
    protected void initializeAgoraEngine() {
        // On failure mRtcEngine stays null and finish is requested, which makes
        // initAgoraEngineAndJoinChannel stop before touching the views.
        try {
            mRtcEngine = RtcEngine.create(getBaseContext(), AGConstants.AGORA_APP_ID, mRtcEventHandler);
        } catch (Exception e) {
            Log.e(LOG_TAG, Log.getStackTraceString(e));

            Toast.makeText(this, "NEED TO check rtc sdk init fatal error", Toast.LENGTH_LONG).show();
            finish();
        }
    }

    // Tutorial Step 2   设置视频配置
    protected void setupVideoProfile() {
        // The video module is enabled even for audio calls, so onVoiceChatClicked can later turn
        // the camera on by unmuting only; the local stream starts muted when mVideoMuted is set.
        mRtcEngine.enableVideo();
        mRtcEngine.setVideoProfile(50, false);
        //没有视频
        mRtcEngine.muteLocalVideoStream(mVideoMuted);
    }

    // Tutorial Step 3   设置本地显示
    protected void setupLocalVideo() {
        // 用于显示本地视频的视图
        SurfaceView surface = RtcEngine.CreateRendererView(getBaseContext());
        // The local surface goes full screen and into mUidsList before anyone else joins; the
        // container is then hidden unless some video is on, and setVideoUI picks the matching
        // layout.
        addSurfaceViewToFullScreenContainer(surface);
        mUidsList.put(localUserId, surface);

        mRtcEngine.setupLocalVideo(new VideoCanvas(surface, 3,
                localUserId));

        rlVideoContainer.setVisibility(hasVideo() ? View.VISIBLE : View.GONE);
        setVideoUI();
    }

    // Tutorial Step 4   加入聊天窗
    protected void joinChannel() {
        // 所有参与者都应该使用相同的频道名称。
        String accessToken = null;//Access Token
        String optionalInfo = "Extra Optional Data";//Extra Optional Data
        // The app user id is the Agora uid here, so the uid other callbacks report for this user
        // is the same id that the status strip and name lookups use.
        int optionalUid = localUserId;

        mRtcEngine.joinChannel(accessToken, channelName, optionalInfo, optionalUid);
    }

    //声网引擎事件回调
    protected final IRtcEngineEventHandler mRtcEventHandler = new IRtcEngineEventHandler() {

        // Each engine callback runs off the UI thread and only forwards its arguments to a
        // UI-thread method through runOnUiThread.
        @Override
        public void onFirstRemoteVideoDecoded(final int uid, int width, int height, int elapsed) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    setupRemoteVideo(uid);
                }
            });
        }

        // A remote user leaving is handled like that user's video going off, followed by removal
        // from the strip and mUidsList.
        @Override
        public void onUserOffline(final int uid, int reason) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    onRemoteUserLeft(uid);
                }
            });
        }

        @Override
        public void onUserMuteVideo(final int uid, final boolean muted) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    onRemoteUserVideoMuted(uid, muted);
                }
            });
        }

        @Override
        public void onUserMuteAudio(final int uid, final boolean muted) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    userAudioMute(uid, muted);
                }
            });
        }

        // Fires when this user has joined: group calls add the local uid to the strip (single
        // calls keep it out, which isAllUserOffline relies on), ringing starts, and the initiator
        // of a single call sends the invite.
        @Override
        public void onJoinChannelSuccess(String channel, final int uid, int elapsed) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (!isSingle()) {
                        addUserStatus(uid);
                    }
                    openRingAndVibrator();
                    sendInviteJoinChannelMsg();
                }
            });
        }

        // The first remote join ends the ringing state: ring and vibration stop, any exit prompt
        // closes, the timer starts (only once) and the pending auto-finish is cancelled.
        @Override
        public void onUserJoined(final int uid, int elapsed) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    closeRingAndVibrator();
                    dismissConfirmExitChannelDialog();
                    addUserStatus(uid);
                    initSecondTime();
                    if (handler != null) {
                        handler.removeMessages(WHAT_FINISH);
                    }
                }
            });
        }

        @Override
        public void onError(int err) {
            super.onError(err);
        }
    };

    //设置远程显示
    protected void setupRemoteVideo(final int uid) {
        // Creates a surface for a remote uid the first time its video decodes, drawn above other
        // surfaces so it can be a thumbnail; promotion to full screen resets this z-order. The tag
        // false marks its video as on.
        LogUtils.e(this.getClass().getSimpleName(), "---------远程视频---setupRemoteVideo--------uid=" + uid);
        if (isFinishing()) {
            return;
        }
        // 已存在该用户的视图则忽略
        if (mUidsList.containsKey(uid)) {
            return;
        }
        SurfaceView surface = RtcEngine.CreateRendererView(getApplicationContext());
        surface.setZOrderOnTop(true);
        surface.setZOrderMediaOverlay(true);
        surface.setTag(false);
        // If local video is off and no other remote video is shown, the new surface goes straight
        // to full screen; hasRemoteVideo is checked before the put, so the new surface does not
        // count itself.
        if (mVideoMuted && !hasRemoteVideo()) {
            bigVideoUserId = uid;
            addSurfaceViewToFullScreenContainer(surface);
            mUidsList.put(uid, surface);
            mRtcEngine.setupRemoteVideo(new VideoCanvas(surface, VideoCanvas.RENDER_MODE_HIDDEN, uid));

            setVideoUI();
        } else {
            mUidsList.put(uid, surface);
            mRtcEngine.setupRemoteVideo(new VideoCanvas(surface, VideoCanvas.RENDER_MODE_HIDDEN, uid));
            smallVideosList.put(uid, surface);
            smallVideosAdaper.notifyDataSetChanged();
            // Example: local video full screen and remote 7 arrives; thumbnails become {7}, then
            // switchVideo(7) makes 7 full screen and leaves the local surface as the only
            // thumbnail.
            if (bigVideoUserId == localUserId) {
                switchVideo(uid);
            }
        }
    }

    protected void leaveChannel() {
        // onDestroy calls this even when engine creation failed, hence the null check.
        if (mRtcEngine != null) {
            mRtcEngine.leaveChannel(); // Tutorial Step 5
        }
    }

    //远程用户退出频道
    protected void onRemoteUserLeft(int uid) {
        // Treats departure as video off so another view can take the screen, then removes the
        // strip entry; the surface is dropped from mUidsList only after the refresh has used it.
        refreshVideoUIByUid(uid, true);
        cleanUserStatusUIByUid(uid);
        if (isAllUserOffline()) {
            showConfirmExitChannelDialog();
        }
        if (mUidsList.containsKey(uid)) {
            mUidsList.remove(uid);
        }
    }

    protected boolean isAllUserOffline() {
        // The strip holds the local user only in group calls, so "all gone" means empty for single
        // calls and one entry for groups. Example: a group of local plus one remote has 2 entries;
        // after the remote leaves 1 remains, so this returns true.
        return isSingle() ? data.size() <= 0 : data.size() <= 1;
    }

    //清理用户状态
    protected void cleanUserStatusUIByUid(int uid) {
        // Removes only the first entry with this uid; addUserStatus never adds duplicates.
        if (data != null && data.size() > 0) {
            Iterator<UserData> iterator = data.iterator();
            while (iterator.hasNext()) {
                UserData userData = iterator.next();
                if (userData != null && userData.getUserId() == uid) {
                    iterator.remove();
                    break;
                }
            }
            userStatusAdapter.notifyDataSetChanged();
        }
    }

    /**
     * muted=true marks the surface muted and drops its thumbnail; if it was full screen, the first
     * thumbnail in HashMap order takes over, and with none left the container is hidden and the
     * audio layout shown. muted=false shows the surface as a thumbnail when some video is already
     * on, else full screen.
     */
    protected void refreshVideoUIByUid(int uid, boolean muted) {
        if (muted) {
            if (mUidsList.containsKey(uid)) {
                SurfaceView temp = mUidsList.get(uid);
                if (temp != null) {
                    temp.setTag(muted);
                }
            }
            if (smallVideosList.containsKey(uid)) {
                smallVideosList.remove(uid);
                smallVideosAdaper.notifyDataSetChanged();
            }
            if (bigVideoUserId == uid) {
                // Example: uid 5 was full screen and thumbnails are {local, 9}; whichever key the
                // iterator yields first becomes big and, below, is taken out of the thumbnails.
                if (smallVideosList.size() > 0) {
                    for (Iterator<Map.Entry<Integer, SurfaceView>> it = smallVideosList.entrySet().iterator(); it.hasNext(); ) {
                        Map.Entry<Integer, SurfaceView> userVideoView = it.next();
                        bigVideoUserId = userVideoView.getKey();
                        break;
                    }
                    addSurfaceViewToFullScreenContainer(mUidsList.get(bigVideoUserId));
                } else {
                    // With no video left the controls are shown again, since hidePartUI may have
                    // slid them away.
                    rlVideoContainer.removeAllViews();
                    rlVideoContainer.setVisibility(View.GONE);
                    setVideoUI();
                    showPartUI();
                }
                // In the promotion case this removes the new big uid from the thumbnails; when
                // none remained, bigVideoUserId is still uid and was removed above already.
                smallVideosList.remove(bigVideoUserId);
                smallVideosAdaper.notifyDataSetChanged();
            }
        } else {
            if (mUidsList.containsKey(uid)) {
                // hasVideo is read while this uid's tag still says muted, so the returning user
                // does not count itself. Example: local video off and no other remote video makes
                // hasVideo false, so the user goes full screen.
                if (hasVideo()) {
                    smallVideosList.put(uid, mUidsList.get(uid));
                    smallVideosAdaper.notifyDataSetChanged();
                } else {
                    bigVideoUserId = uid;
                    addSurfaceViewToFullScreenContainer(mUidsList.get(uid));
                }
                if (mUidsList.containsKey(uid)) {
                    SurfaceView temp = mUidsList.get(uid);
                    if (temp != null) {
                        temp.setTag(muted);
                    }
                }
                setVideoUI();
            }
        }
    }

    /**
     * A surface can have only one parent, so it is detached from a thumbnail's FrameLayout and the
     * container is cleared before adding; the z-order flags are reset so it draws beneath
     * thumbnails and controls. A null surface or container does nothing.
     */
    protected void addSurfaceViewToFullScreenContainer(SurfaceView surfaceView) {
        if (surfaceView != null && rlVideoContainer != null) {
            rlVideoContainer.removeAllViews();
            ViewParent parent = surfaceView.getParent();
            if (parent != null && parent instanceof FrameLayout) {
                ((FrameLayout) parent).removeView(surfaceView);
            }
            surfaceView.setZOrderOnTop(false);
            surfaceView.setZOrderMediaOverlay(false);
            rlVideoContainer.addView(surfaceView);
            rlVideoContainer.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Uids of 0 or below are ignored; any other uid is passed on with its mute flag.
     */
    protected void onRemoteUserVideoMuted(int uid, boolean muted) {
        LogUtils.e(this.getClass().getSimpleName(), "---------onRemoteUserVideoMuted--------uid=" + uid + "-------muted=" + muted);
        if (uid <= 0) {
            return;
        }
        refreshVideoUIByUid(uid, muted);
    }

    //静音
    public void onVoiceMuteClicked(View view) {
        // Toggles local audio in the engine, recolours the button, then calls userAudioMute with
        // the local uid, which only updates the strip in group calls.
        LogUtils.i("---------onVoiceMuteClicked " + view + " " + mUidsList.size() + " "
                + "video_status: " + mVideoMuted + " audio_status: " + mAudioMuted);

        mAudioMuted = !mAudioMuted;

        mRtcEngine.muteLocalAudioStream(mAudioMuted);
        setMuteUI();
        userAudioMute(localUserId, mAudioMuted);
    }

    /**
     * Blue while muted; otherwise white over video or dark on the audio-only layout.
     */
    protected void setMuteUI() {
        if (mAudioMuted) {
            tvAudioVideoChatMute.setTextColor(getResources().getColor(R.color.audio_video_blue));
            imgAudioVideoChatMute.setImageResource(R.drawable.audio_video_chat_mute_b);
        } else if (hasVideo()) {
            tvAudioVideoChatMute.setTextColor(getResources().getColor(R.color.white));
            imgAudioVideoChatMute.setImageResource(R.drawable.audio_video_chat_mute_w);
        } else {
            tvAudioVideoChatMute.setTextColor(getResources().getColor(R.color.audio_video_black));
            imgAudioVideoChatMute.setImageResource(R.drawable.audio_video_chat_mute_g);
        }
    }

    //开关本地视频
    public void onVoiceChatClicked(View view) {
        // Turning video off: if the local view was full screen, a remote video takes over or the
        // container is hidden; otherwise the local thumbnail is removed. Turning it on: the local
        // view becomes a thumbnail when remote video is shown, else full screen.
        LogUtils.i("---------onVoiceChatClicked " + view + " " + mUidsList.size() + " "
                + "video_status: " + mVideoMuted + " audio_status: " + mAudioMuted);

        mVideoMuted = !mVideoMuted;

        mRtcEngine.muteLocalVideoStream(mVideoMuted);

        if (mVideoMuted) {
            if (localUserId == bigVideoUserId) {
                // hasRemoteVideo tests tags the same way as the loop below, so when it returns
                // true the loop always finds an entry.
                if (hasRemoteVideo()) {
                    // The first non-local key in HashMap iteration order whose surface tag marks
                    // video as on is taken.
                    for (Map.Entry<Integer, SurfaceView> userVideoView : mUidsList.entrySet()) {
                        //从集合中找到一个不是自己的视频，进行显示
                        if (userVideoView.getKey() != localUserId && userVideoView.getValue() != null
                                && Boolean.FALSE.equals(userVideoView.getValue().getTag())) {
                            bigVideoUserId = userVideoView.getKey();
                            break;
                        }
                    }
                    addSurfaceViewToFullScreenContainer(mUidsList.get(bigVideoUserId));
                    smallVideosList.remove(bigVideoUserId);
                    smallVideosAdaper.notifyDataSetChanged();
                } else {
                    rlVideoContainer.removeAllViews();
                    rlVideoContainer.setVisibility(View.GONE);
                }
            } else {
                //不是自己，则将自己从小屏幕移除
                smallVideosList.remove(localUserId);
                smallVideosAdaper.notifyDataSetChanged();
            }
        } else {
            if (hasRemoteVideo()) {
                //放入小屏幕
                smallVideosList.put(localUserId, mUidsList.get(localUserId));
                smallVideosAdaper.notifyDataSetChanged();
            } else {
                //放入大屏幕
                SurfaceView localSurface = mUidsList.get(localUserId);
                bigVideoUserId = localUserId;
                addSurfaceViewToFullScreenContainer(localSurface);
            }
        }
        setVideoUI();
        // The container stays visible while either local or any remote video is on.
        rlVideoContainer.setVisibility(hasVideo() ? View.VISIBLE : View.GONE);
    }

    /**
     * Rebuilds the header and recolours the buttons for one of two layouts. Without video: dark
     * icons, header centred 50dp down, avatar for single or the strip for group above the name and
     * tip, auto-hide cancelled. With video: white or blue icons, left-aligned with a 20dp margin,
     * tip above strip, auto-hide restarted.
     */
    protected void setVideoUI() {
        setMuteUI();
        setSpeakerUI();
        setSwitchCameraUI();
        // Emptied first because the same inflated layouts are added again below and would
        // otherwise still have llTop as parent.
        llTop.removeAllViews();
        FrameLayout.LayoutParams topParams = (FrameLayout.LayoutParams) llTop.getLayoutParams();
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        if (!hasVideo()) {
            tvAudioVideoChatCamera.setTextColor(getResources().getColor(R.color.audio_video_black));
            imgAudioVideoChatCamera.setImageResource(R.drawable.audio_video_chat_camera_g);
            tvAudioVideoChatAddMembers.setTextColor(getResources().getColor(R.color.audio_video_black));
            imgAudioVideoChatAddMembers.setImageResource(R.drawable.audio_video_chat_add_members_g);
            tvName.setTextColor(getResources().getColor(R.color.audio_video_black));
            tvTip.setTextColor(getResources().getColor(R.color.audio_video_black));
            topParams.setMargins(0, DimensionUtils.dip2Pixel(this, 50), 0, 0);
            params.gravity = Gravity.CENTER_HORIZONTAL;
            if (isSingle()) {
                // A fresh avatar view is inflated each time, and imgSingleAudioMuteState is
                // pointed at its badge so userAudioMute updates the one on screen.
                View imgView = LayoutInflater.from(this).inflate(R.layout.layout_video_chat_img, null, false);
                ImageView imgAvatar = imgView.findViewById(R.id.img_avatar);
                LinearLayout.LayoutParams imgParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                imgParams.bottomMargin = DimensionUtils.dip2Pixel(this, 10);
                imgParams.gravity = Gravity.CENTER_HORIZONTAL;
                llTop.addView(imgView, imgParams);
                ImageLoaderUtils.loadAvatar(this, imgAvatar, AgoraUtils.getAvatar(this, targetId));
                imgSingleAudioMuteState = imgView.findViewById(R.id.img_single_audio_mute_state);
                imgSingleAudioMuteState.setVisibility(mAudioMuted ? View.VISIBLE : View.GONE);
            } else {
                llTop.addView(videoChatUsersLayout, params);
            }
            llTop.addView(videoChatTipLayout, params);
            ((LinearLayout.LayoutParams) tvTip.getLayoutParams()).gravity = Gravity.CENTER_HORIZONTAL;
            ((LinearLayout.LayoutParams) tvName.getLayoutParams()).gravity = Gravity.CENTER_HORIZONTAL;
            if (handler != null) {
                handler.removeMessages(WHAT_HIDE);
            }
        } else {
            // The camera button is blue while local video is on and white when only remote video
            // fills the screen.
            if (mVideoMuted) {
                tvAudioVideoChatCamera.setTextColor(getResources().getColor(R.color.white));
                imgAudioVideoChatCamera.setImageResource(R.drawable.audio_video_chat_camera_w);
            } else {
                tvAudioVideoChatCamera.setTextColor(getResources().getColor(R.color.audio_video_blue));
                imgAudioVideoChatCamera.setImageResource(R.drawable.audio_video_chat_camera_b);
            }
            tvAudioVideoChatAddMembers.setTextColor(getResources().getColor(R.color.white));
            imgAudioVideoChatAddMembers.setImageResource(R.drawable.audio_video_chat_add_members_w);
            tvName.setTextColor(getResources().getColor(R.color.white));
            tvTip.setTextColor(getResources().getColor(R.color.white));
            params.gravity = Gravity.LEFT;
            params.leftMargin = DimensionUtils.dip2Pixel(this, 20);
            llTop.addView(videoChatTipLayout, params);
            llTop.addView(videoChatUsersLayout, params);
            ((LinearLayout.LayoutParams) tvTip.getLayoutParams()).gravity = Gravity.LEFT;
            ((LinearLayout.LayoutParams) tvName.getLayoutParams()).gravity = Gravity.LEFT;
            sendEmptyMessageDelayed(WHAT_HIDE, HIDE_TIME);
        }
        showSingleVideoChatMute(mAudioMuted);
    }

    //挂断
    public void onEndCallClicked(View view) {
        // Closes the screen; onDestroy releases the call.
        finish();
    }

    protected void hangUp() {
        // Sends a respond message only for single calls whose strip has at least one entry.
        if ("SINGLE".equals(moduleType) && data.size() > 0) {
            AgoraUtils.handleRespondMsg(this, "4", moduleType, targetId, chatType);
        }
    }

    protected void saveCallTimeToLocal() {
        // Only single calls whose timer has ticked at least once store the formatted duration as a
        // local text message.
        if (!TextUtils.isEmpty(timeStr) && isSingle()) {
            String timeContent = getString(R.string.call_time_place_holder, timeStr);
            AgoraUtils.sendTextMsgToLocal(targetId, timeContent, isSingle() ? "SINGLE" : "GROUP");
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    //切换扬声器
    public void onSwitchSpeakerClicked(View view) {
        // Flips the speaker flag, applies it to the engine and recolours the button.
        speaker = !speaker;
        mRtcEngine.setEnableSpeakerphone(speaker);
        setSpeakerUI();
    }

    /**
     * Same scheme as the mute button: blue when on, white over video, dark on the audio-only
     * layout.
     */
    protected void setSpeakerUI() {
        if (speaker) {
            tvAudioVideoChatSpeaker.setTextColor(getResources().getColor(R.color.audio_video_blue));
            imgAudioVideoChatSpeaker.setImageResource(R.drawable.audio_video_chat_speaker_b);
        } else if (hasVideo()) {
            tvAudioVideoChatSpeaker.setTextColor(getResources().getColor(R.color.white));
            imgAudioVideoChatSpeaker.setImageResource(R.drawable.audio_video_chat_speaker_w);
        } else {
            tvAudioVideoChatSpeaker.setTextColor(getResources().getColor(R.color.audio_video_black));
            imgAudioVideoChatSpeaker.setImageResource(R.drawable.audio_video_chat_speaker_g);
        }
    }

    //添加用户状态
    protected synchronized void addUserStatus(int uid) {
        // Ignores uids of 0 or below and ones already listed; a new entry copies the local
        // mVideoMuted as its video state and starts with audio unmuted. In groups, add-members
        // shows once the strip holds more than one entry.
        if (uid > 0) {
            LogUtils.e(this.getClass().getSimpleName(), "-------addUserStatus----uid------" + uid);
            boolean isExist = checkUidExist(uid);
            if (!isExist) {
                UserData userData = new UserData();
                userData.setUserId(uid);
                userData.setVideoMute(mVideoMuted);
                userData.setAudioMute(false);
                data.add(userData);
                userStatusAdapter.notifyDataSetChanged();
            }
            if (data.size() > 1 && !isSingle()) {
                llAddMembers.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Linear scan of the strip entries; returns false for an empty list.
     */
    protected boolean checkUidExist(int uid) {
        if (data != null && data.size() > 0) {
            for (UserData userData : data) {
                if (userData != null && userData.getUserId() == uid) {
                    return true;
                }
            }
        }
        return false;
    }

    //用户音频是否静音
    protected void userAudioMute(int uid, boolean mute) {
        // In single calls only the remote side matters: its mute toggles the overlay over video
        // and the avatar badge on the audio layout. In groups the matching entry is updated; an
        // unknown uid changes nothing but still refreshes.
        if (uid <= 0) {
            return;
        }
        if (isSingle()) {
            if (uid != localUserId) {
                showSingleVideoChatMute(mute);
                if (!hasVideo() && imgSingleAudioMuteState != null) {
                    imgSingleAudioMuteState.setVisibility(mute ? View.VISIBLE : View.GONE);
                }
            }
        } else {
            if (data != null) {
                for (UserData userData : data) {
                    if (userData != null && userData.getUserId() == uid) {
                        userData.setAudioMute(mute);
                        break;
                    }
                }
                userStatusAdapter.notifyDataSetChanged();
            }
        }
    }

    //隐藏部分ui
    protected void hidePartUI() {
        // Does nothing without video. Slides the top bar up by its measured height and the buttons
        // and thumbnails down by the button row's height, fading the top bar and buttons over
        // ANIMATION_TIME.
        if (!hasVideo()) {
            return;
        }
        show = false;
        int topHeight = llTop.getMeasuredHeight();
        int btnHeight = llBtnContainer.getMeasuredHeight();
        ObjectAnimator topAnimY = ObjectAnimator.ofFloat(llTop, View.TRANSLATION_Y, -topHeight);
        ObjectAnimator topAlpha = ObjectAnimator.ofFloat(llTop, View.ALPHA, 1, 0);
        AnimatorSet topAnimatorSet = new AnimatorSet();
        topAnimatorSet.playTogether(topAnimY, topAlpha);
        topAnimatorSet.setDuration(ANIMATION_TIME);
        topAnimatorSet.setTarget(llTop);
        topAnimatorSet.start();

        ObjectAnimator containerAnimY = ObjectAnimator.ofFloat(llBtnContainer, View.TRANSLATION_Y, btnHeight);
        ObjectAnimator containerAlpha = ObjectAnimator.ofFloat(llBtnContainer, View.ALPHA, 1, 0);
        AnimatorSet containerAnimatorSet = new AnimatorSet();
        containerAnimatorSet.playTogether(containerAnimY, containerAlpha);
        containerAnimatorSet.setDuration(ANIMATION_TIME);
        containerAnimatorSet.setTarget(llBtnContainer);
        containerAnimatorSet.start();

        ObjectAnimator recyclerAnimY = ObjectAnimator.ofFloat(rvSmallVideo, View.TRANSLATION_Y, btnHeight);
        recyclerAnimY.setDuration(ANIMATION_TIME);
        recyclerAnimY.start();
    }

    //显示部分ui
    protected void showPartUI() {
        // Reverses hidePartUI without checking for video, so refreshVideoUIByUid can restore
        // controls when video ends; the re-armed hide is harmless there because hidePartUI returns
        // early without video.
        show = true;
        int topHeight = llTop.getMeasuredHeight();
        int btnHeight = llBtnContainer.getMeasuredHeight();
        ObjectAnimator topAnimY = ObjectAnimator.ofFloat(llTop, View.TRANSLATION_Y, -topHeight, 0);
        ObjectAnimator topAlpha = ObjectAnimator.ofFloat(llTop, View.ALPHA, 0, 1);
        AnimatorSet topAnimatorSet = new AnimatorSet();
        topAnimatorSet.playTogether(topAnimY, topAlpha);
        topAnimatorSet.setDuration(ANIMATION_TIME);
        topAnimatorSet.setTarget(llTop);
        topAnimatorSet.start();

        ObjectAnimator containerAnimY = ObjectAnimator.ofFloat(llBtnContainer, View.TRANSLATION_Y, btnHeight, 0);
        ObjectAnimator containerAlpha = ObjectAnimator.ofFloat(llBtnContainer, View.ALPHA, 0, 1);
        AnimatorSet containerAnimatorSet = new AnimatorSet();
        containerAnimatorSet.playTogether(containerAnimY, containerAlpha);
        containerAnimatorSet.setDuration(ANIMATION_TIME);
        containerAnimatorSet.setTarget(llBtnContainer);
        containerAnimatorSet.start();

        ObjectAnimator recyclerAnimY = ObjectAnimator.ofFloat(rvSmallVideo, View.TRANSLATION_Y, btnHeight, 0);
        recyclerAnimY.setDuration(ANIMATION_TIME);
        recyclerAnimY.start();
        sendEmptyMessageDelayed(WHAT_HIDE, HIDE_TIME);
    }

    //初始化时间
    protected void initSecondTime() {
        // Starts the one-second ticker only once, so later joins do not restart or speed up the
        // count.
        if (timer == null) {
            timer = new Timer();
            timer.schedule(new TimerCountTask(), 0, 1000);
        }
    }

    /**
     * Runs on the Timer thread and posts to the UI thread to format and show the time. Example: 59
     * seconds shows "00:59", 3725 shows "01:02:05", 90061 shows "1:01:01:01". The counter is
     * advanced after display, so the first tick shows "00:00".
     */
    protected class TimerCountTask extends TimerTask {
        @Override
        public void run() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    long day = timeSecond / (24 * 3600);
                    long hour = timeSecond % (24 * 3600) / 3600;
                    long minute = timeSecond % 3600 / 60;
                    long second = timeSecond % 60;
                    String hourDes = hour < 10 ? "0" + hour : hour + "";
                    String minuteDes = minute < 10 ? "0" + minute : minute + "";
                    String secDes = second < 10 ? "0" + second : second + "";
                    if (day > 0) {
                        timeStr = day + ":" + hourDes + ":" + minuteDes + ":" + secDes;
                    } else if (hour > 0) {
                        timeStr = hourDes + ":" + minuteDes + ":" + secDes;
                    } else {
                        timeStr = minuteDes + ":" + secDes;
                    }
                    tvTip.setText(timeStr);

                    // The calling icon is rebuilt on every tick so it follows switches between the
                    // video and audio layouts; its bounds are half its minimum size.
                    Drawable drawable = getResources().getDrawable(hasVideo() ? R.drawable.audio_video_chat_calling_w : R.drawable.audio_video_chat_calling_g);
                    drawable.setBounds(0, 0, drawable.getMinimumWidth() / 2, drawable.getMinimumHeight() / 2);
                    tvTip.setCompoundDrawablePadding(DimensionUtils.dip2Pixel(getBaseContext(), 2));
                    tvTip.setCompoundDrawables(drawable, null, null, null);
                    timeSecond++;
                }
            });
        }
    }

    /**
     * WHAT_HIDE slides the controls away; WHAT_FINISH writes a local message with the cancelled
     * text and closes the screen.
     */
    public class HandlerCallBack implements Handler.Callback {
        @Override
        public boolean handleMessage(Message message) {
            switch (message.what) {
                case WHAT_HIDE:
                    hidePartUI();
                    break;
                case WHAT_FINISH:
                    AgoraUtils.sendMsgToLocal(VideoChatViewActivity.this, "5", moduleType, targetId, chatType,
                            getString(R.string.cancelled), "REASON");
                    finish();
                    break;
            }
            return false;
        }
    }

    /**
     * Taps only toggle the controls while video is shown, because the audio layout never hides
     * them.
     */
    protected class OnShowClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            if (!hasVideo()) {
                return;
            }
            if (show) {
                hidePartUI();
            } else {
                showPartUI();
            }
        }
    }

    //发送邀请消息
    protected void sendInviteJoinChannelMsg() {
        // Only the initiating side of a single call sends the invite; each send gets a fresh
        // timestamp tag, and the message also goes to the push dispatcher's broadcastMessage as a
        // one-item list.
        if (initiative && isSingle()) {
            if (msgHis == null) {
                String content;
                // Starts as AUDIO_ONLY; any other chatType switches to the video invite text and
                // the VIDEO source code.
                String sourceCode = "AUDIO_ONLY";
                if ("AUDIO_ONLY".equals(chatType)) {
                    content = getString(R.string.invite_audio_chat);
                } else {
                    content = getString(R.string.invite_video_chat);
                    sourceCode = "VIDEO";
                }
                MpGroups groups = null;
                if ("GROUP".equals(moduleType)) {
                    groups = DAOUtils.getEntity(MpGroups.class, targetId);
                }
                msgHis = VPIMClient.getInstance().getDefaultMsgBean("", targetId, VPClient.getUserId(), moduleType,
                        "APC_PHONE_CALL", 0L, 3L, content, content, groups);
                msgHis.sourceCode = sourceCode;
            }
            sendMsgTag = System.currentTimeMillis() + "";
            VPIMClient.getInstance().getMsgRequestManager().sendMessage(msgHis, VPClient.getUserId(), sendMsgTag);
            List list = new ArrayList();
            list.add(msgHis);
            VPIMClient.getInstance().getPushMessageDispatcher().broadcastMessage(list);
        }
    }

    /** A member's name that UserBaseInfoManager learned: the status strip shows it. */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(MpUserBaseIinfo info) {
        userStatusAdapter.notifyDataSetChanged();
    }

    /**
     * Only a callback whose flag matches the latest sendMsgTag and whose result is "E" opens the
     * failure dialog; results for earlier sends no longer match.
     */
    @Subscribe
    public void onEventMainThread(MsgCallBackEvent event) {
        if (event != null && !TextUtils.isEmpty(event.getCallBackResult()) && !TextUtils.isEmpty((event.getFlag()))) {
            if (event.getFlag().equals(sendMsgTag) && event.getCallBackResult().equals("E")) {
                showSendInviteJoinChannelMsgDialog();
            }
        }
    }

    //展示发送邀请加入频道消息错误的弹框
    protected void showSendInviteJoinChannelMsgDialog() {
        // Confirming resends the invite under a new tag, so its own failure can open this dialog
        // again; cancelling closes the screen.
        VplusDialialog.Builder builder = new VplusDialialog.Builder(this);
        builder.setMessage(getString(R.string.send_invite_msg_fail_tip));
        builder.create();
        builder.setPositiveButton(getString(R.string.sure), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendInviteJoinChannelMsg();
            }
        });
        builder.setNegativeButton(getString(R.string.cancel), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        builder.show();
    }

    //展示退出频道弹框提示
    protected void showConfirmExitChannelDialog() {
        // Built once and reused; shown only when not already visible, so several departures do not
        // stack dialogs. Confirm closes the screen and the cancel listener does nothing.
        if (confirmExitChannelDialog == null) {
            VplusDialialog.Builder builder = new VplusDialialog.Builder(this);
            builder.setMessage(getString(R.string.confirm_exit_channel_tip));
            builder.setPositiveButton(getString(R.string.sure), new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    finish();
                }
            });
            builder.setNegativeButton(getString(R.string.cancel), new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                }
            });
            confirmExitChannelDialog = builder.create();
        }
        if (!confirmExitChannelDialog.isShowing()) {
            confirmExitChannelDialog.show();
        }
    }

    protected void dismissConfirmExitChannelDialog() {
        // Does nothing if the dialog was never built or is not showing.
        if (confirmExitChannelDialog != null && confirmExitChannelDialog.isShowing()) {
            confirmExitChannelDialog.dismiss();
        }
    }

    @Override
    public boolean handlePushMsg(String moduleType, List messageList) {
        // Any pushed single-module message of type APC_PHONE_RESPOND with sourceId "1" and a
        // non-null sourceCode closes the screen; returning false leaves the list to other
        // receivers.
        if ("SINGLE".equals(moduleType) && messageList != null) {
            for (Object obj : messageList) {
                if (obj != null && obj instanceof AbstractMsgHis) {
                    AbstractMsgHis msgHis = (AbstractMsgHis) obj;
                    if (msgHis.sourceCode != null && "APC_PHONE_RESPOND".equals(msgHis.msgType) && "1".equals(msgHis.sourceId)) {
                        finish();
                    }
                }
            }
        }
        return false;
    }

    protected boolean isSingle() {
        // A call counts as single only when channelName is non-empty and starts with "single";
        // everything else is treated as a group.
        return !TextUtils.isEmpty(channelName) && channelName.startsWith("single");
    }

    protected boolean hasVideo() {
        // True when local video is on or any remote surface is marked as showing video.
        return !mVideoMuted ? true : hasRemoteVideo();
    }

    protected boolean hasRemoteVideo() {
        // Skips the local surface and counts a remote one only when its tag is false. Example:
        // {local, 7 tagged true, 9 tagged false} returns true because of 9.
        if (mUidsList.size() > 0) {
            for (Map.Entry<Integer, SurfaceView> userVideoView : mUidsList.entrySet()) {
                if (userVideoView.getKey() != localUserId) {
                    SurfaceView surfaceView = userVideoView.getValue();
                    //是否是远程视频
                    if (surfaceView != null && surfaceView.getTag() != null && !(boolean) surfaceView.getTag()) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    protected void showSingleVideoChatMute(boolean muted) {
        if (imgMuteState != null) {
            // The overlay appears only in single calls with video shown and the peer muted.
            if (isSingle() && hasVideo() && muted) {
                imgMuteState.setVisibility(View.VISIBLE);
            } else {
                imgMuteState.setVisibility(View.GONE);
            }
        }
        hideUserStateUI();
    }

    //单聊时隐藏用户状态
    protected void hideUserStateUI() {
        // The strip is hidden for single calls and shown for groups.
        if (rvChat != null) {
            rvChat.setVisibility(isSingle() ? View.GONE : View.VISIBLE);
        }
    }


    /**
     * Stops ringing and vibration on a home press, screen off, phone state change or outgoing
     * call; the call itself continues.
     */
    protected BroadcastReceiver receiver = new BroadcastReceiver() {

        final String SYSTEM_DIALOG_REASON_KEY = "reason";
        final String SYSTEM_DIALOG_REASON_HOME_KEY = "homekey";

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                return;
            }
            String action = intent.getAction();
            if (Intent.ACTION_CLOSE_SYSTEM_DIALOGS.equals(action)) {
                String reason = intent.getStringExtra(SYSTEM_DIALOG_REASON_KEY);
                // The close-system-dialogs broadcast also fires for other reasons; only the
                // home-key reason stops the ring.
                if (SYSTEM_DIALOG_REASON_HOME_KEY.equals(reason)) {
                    // 按下home键的监听。
                    closeRingAndVibrator();
                }
            } else if (Intent.ACTION_SCREEN_OFF.equals(action) || TelephonyManager.ACTION_PHONE_STATE_CHANGED.equals(action)
                    || Intent.ACTION_NEW_OUTGOING_CALL.equals(action)) {
                // 锁屏、来电或拨打电话时的监听
                closeRingAndVibrator();
            }
        }
    };

    protected void registerReceiver() {
        IntentFilter filter = new IntentFilter();
        //home键、锁屏、拨打电话及来电的监听
        filter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_NEW_OUTGOING_CALL);
        filter.addAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
        // Registered at the end of engine setup and unregistered in onDestroy.
        registerReceiver(receiver, filter);
    }

    /**
     * Normal ringer mode plays the default ringtone once on the voice-call stream and vibrates;
     * vibrate mode only vibrates; silent mode does neither. Any exception is printed and dropped.
     */
    public void openRingAndVibrator() {
        try {
            AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            int ringerMode = audioManager.getRingerMode();
            if (ringerMode == AudioManager.RINGER_MODE_NORMAL) {
                Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
                mMediaPlayer = new MediaPlayer();
                mMediaPlayer.setDataSource(this, uri);
                mMediaPlayer.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
                mMediaPlayer.setLooping(false);
                mMediaPlayer.prepare();
                mMediaPlayer.start();
            }
            //振动模式或正常模式下使用振动器
            if (ringerMode == AudioManager.RINGER_MODE_VIBRATE || ringerMode == AudioManager.RINGER_MODE_NORMAL) {
                //通过Context.getSystemService(Context.VIBRATOR_SERVICE)获得振动器Vibrator
                vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                //首个值为开始前的等待毫秒数，后面是震动和暂停交替的毫秒数，直到cancel()被调用才停止
                long[] pattern = {500, 300, 500, 300};
                // With repeat index 2 the first pass waits 500ms, vibrates 300ms, waits 500ms,
                // vibrates 300ms, then loops from the second wait until cancel.
                vibrator.vibrate(pattern, 2);//从pattern的指定下标开始重复，-1表示不重复，0表示从头开始
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fields are nulled after release or cancel, so repeated calls from joins, broadcasts and
     * onDestroy do nothing once stopped.
     */
    public void closeRingAndVibrator() {
        try {
            if (mMediaPlayer != null) {
                if (mMediaPlayer.isPlaying()) {
                    mMediaPlayer.stop();
                }
                mMediaPlayer.release();
                mMediaPlayer = null;
            }
            if (vibrator != null) {
                vibrator.cancel();
                vibrator = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void onAddMembersClicked(View view) {
        toSelectGroupMember();
    }

    protected void toSelectGroupMember() {
        // Opens the member picker for the group in targetId and passes the strip's user ids as
        // MpGroupMembers sourceIds under "contact"; the answer returns through onActivityResult.
        Intent intent = new Intent(this, AddMeetingGroupMemberListActivity.class);
        Bundle bundle = new Bundle();
        bundle.putLong("groupId", targetId);
        bundle.putBoolean("isSelect", true);
        bundle.putBoolean("isShowCurrentUser", false);
        bundle.putInt("type", 1);
        bundle.putString("title", getString(R.string.select_chat_member));
        if (data != null && data.size() > 0) {
            List<MpGroupMembers> mpGroupMembersList = new ArrayList();
            for (UserData userData : data) {
                MpGroupMembers mpGroupMembers = new MpGroupMembers();
                mpGroupMembers.sourceId = userData.getUserId() + "";
                mpGroupMembersList.add(mpGroupMembers);
            }
            bundle.putSerializable("contact", (Serializable) mpGroupMembersList);
        }
        intent.putExtras(bundle);
        startActivityForResult(intent, REQUEST_CODE_ADD_GROUP_MEMBER);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The parameter named data shadows the strip field; only a successful result for this
        // request carrying "contact" sends invites.
        if (requestCode == REQUEST_CODE_ADD_GROUP_MEMBER && resultCode == RESULT_OK && data != null) {
            //如果有选择的联系人，则发送邀请
            if (data.hasExtra("contact")) {
                sendChatInvit((List<SelectedModel>) data.getSerializableExtra("contact"));
            }
        }
    }

    /**
     * Keeps only entries whose type is "USER" regardless of case, then sends one invite request
     * with their contact ids as a JSON array. The new chatName lists the current user and the
     * picked names, cut to 10 characters. Example: "aaaa,bbbb,cccc" becomes "aaaa,bbbb,".
     */
    protected void sendChatInvit(List<SelectedModel> list) {
        if (list != null) {
            Iterator<SelectedModel> it = list.iterator();
            while (it.hasNext()) {
                SelectedModel selectedModel = it.next();
                if (selectedModel != null && !"USER".equalsIgnoreCase(selectedModel.getType()))
                    it.remove();
            }
            int size = list.size();
            if (size > 0) {
                JSONArray jsonArray = new JSONArray();
                StringBuffer nameBuffer = new StringBuffer();
                MpUsers mpUsers = VPClient.getInstance().getCurrentUser();
                if (mpUsers != null && !TextUtils.isEmpty(mpUsers.userName)) {
                    nameBuffer.append(mpUsers.userName);
                    nameBuffer.append(",");
                }
                for (int i = 0; i < size; i++) {
                    SelectedModel selectedModel = list.get(i);
                    jsonArray.put(selectedModel.getContactId());
                    nameBuffer.append(selectedModel.getName());
                    if (i != size - 1) {
                        nameBuffer.append(",");
                    }
                }
                chatName = nameBuffer.toString();
                if (chatName.length() > 10) {
                    chatName = chatName.substring(0, 10);
                }
                MpGroups mpGroups = DAOUtils.getEntity(MpGroups.class, targetId);
                String avatarUrl = mpGroups != null ? mpGroups.groupAvatar : "";
                String from = VPClient.getInstance().getCurrentUser() != null ? VPClient.getInstance().getCurrentUser().userName : "";
                String title = getString(R.string.invit_chat);
                String content = "";
                if ("AUDIO_ONLY".equals(chatType)) {
                    content = getString(R.string.invite_you_join_audio_chat, from);
                } else {
                    content = getString(R.string.invite_you_join_video_chat, from);
                }
                // With no channel name nothing is sent.
                if (TextUtils.isEmpty(channelName)) {
                    return;
                }
                // The outcome is shown only as a short toast.
                RequestUtil.sendChatInvit(channelName, avatarUrl, jsonArray.toString(), title, chatType, content, chatName, targetId, new RequestUtil.RequestCallBack() {
                    @Override
                    public void onSuccess(String result) {
                        Toast.makeText(getBaseContext(), R.string.invit_success, Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onFail(String msg, Exception e) {
                        Toast.makeText(getBaseContext(), R.string.invit_fail, Toast.LENGTH_SHORT).show();
                    }
                });
            }
        }
    }
}
