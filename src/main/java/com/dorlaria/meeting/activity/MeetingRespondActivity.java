/*
 * Shows a full-screen incoming meeting invitation built from a message-history object passed in
 * the "meetingbean" extra, filling the caller's name, avatar and subject from its parsed
 * MessageContent. A ringtone and a MeetingCountDownTimer start together, and the screen closes on
 * its own when the timer's onFinish fires. Accepting sends request 582, and its success callback
 * opens MeetingVideoActivity two seconds later through sRunnable. Rejecting sends request 622 and
 * closes at once. Lifecycle and answer paths write the shared static
 * MeetingMessageType.MEETING_MSG_CALL_STATE, which reads connected only while this screen is in
 * the foreground.
 */
package com.dorlaria.meeting.activity;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.NoConnectionError;
import com.android.xiaoyu.bean.MeetingMessageType;
import com.android.xiaoyu.bean.MessageContent;
import com.android.xiaoyu.util.MeetingCountDownTimer;
import com.android.xiaoyu.util.TimerTaskUtil;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.dorlaria.R;
import com.dorlaria.activity.BaseActivity;
import com.dorlaria.app.VPClient;
import com.dorlaria.beans.gen.AbstractMsgHis;
import com.dorlaria.beans.gen.MpSvrMsgHis;
import com.dorlaria.beans.gen.MpUsers;
import com.dorlaria.meeting.util.MessageHandlerUtil;
import com.dorlaria.meeting.util.PermissionUtil;
import com.dorlaria.request.RequestErrorEvent;
import com.dorlaria.utils.ImageLoaderUtils;
import com.dorlaria.utils.NetworkUtils;
import com.dorlaria.widget.XCRoundRectImageView;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;

/**
 * Both the text views and the buttons use this activity as their click listener, so onClick must
 * tell the answer controls apart by view id.
 */
public class MeetingRespondActivity extends BaseActivity implements View.OnClickListener {
    private XCRoundRectImageView imageView;
    private AbstractMsgHis his;

    private TextView rejustTv;
    private TextView handUpTv;
    private TextView agreeTv;
    private Button cancerBtn, sureBtn;

    private TextView user_name_tv, user_state_tv, user_title_tv;
    private ImageView meeting_img_avatar;

    private MediaPlayer mediaPlayer;
    /**
     * Created in onCreate before playMediaPlayerFromLocalMp3 runs, so that method can start it and
     * attach its callbacks.
     */
    private MeetingCountDownTimer meetingCountDownTimer = null;
    private long meetingId;
    private long createdMeetingId = 0;
    private MessageContent content;
    /**
     * Holds the activity only through a WeakReference and is used here just to post sRunnable with
     * a delay.
     */
    private MeetingRespondHandler mhandler = new MeetingRespondHandler(this);

    /**
     * Runs after a successful accept to open the video screen, then finishes so the invitation
     * does not stay on the back stack.
     */
    private Runnable sRunnable = new Runnable() {

        @Override
        public void run() {
            hideMask();
            Intent intent = new Intent(MeetingRespondActivity.this,
                    MeetingVideoActivity.class);
            // An extra is added only when its value is nonzero or non-null, so the video screen
            // finds it absent rather than holding 0. For example, when setValuesText never ran, no
            // meeting extras are sent.
            if (meetingId != 0) {
                intent.putExtra("meetingId", meetingId);
            }

            if (createdMeetingId != 0) {
                intent.putExtra("createdMeetingId", createdMeetingId);
            }
            if (content != null) {
                intent.putExtra("title", content.meetingSubject);
            }
            startActivity(intent);
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before setContentView so the window is fullscreen from the start.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.call_activity_layout);
        // The extra must be a serialized AbstractMsgHis. The accept and reject paths later cast it
        // to MpSvrMsgHis, so any other subtype fails there.
        his = (AbstractMsgHis) getIntent().getExtras().getSerializable(
                "meetingbean");
        // Built with 110 * 1000 = 110000 and 1000. The callbacks are attached later in
        // playMediaPlayerFromLocalMp3.
        meetingCountDownTimer = new MeetingCountDownTimer(110 * 1000, 1000);

        initView();
        setValuesText();
        playMediaPlayerFromLocalMp3();
        TimerTaskUtil.startTimer(this, 10000);
        PermissionUtil.requestPermission(this, this);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); // SCREEN
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Marks the call as connected while visible. onStop and both answer paths set it back to
        // disconnected.
        MeetingMessageType.MEETING_MSG_CALL_STATE = MeetingMessageType.MEETING_MSG_CALL_STATE_CONNECTED;
        // Restarts the ringtone that onPause paused. After any release the field is null, so a
        // released player is never restarted.
        if (mediaPlayer != null && !mediaPlayer.isPlaying()) {
            mediaPlayer.start();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        MeetingMessageType.MEETING_MSG_CALL_STATE = MeetingMessageType.MEETING_MSG_CALL_STATE_DISCONNECTED;
    }

    private void setValuesText() {
        // With an empty message body, content stays null and the text views keep their layout
        // values. Both accept and reject then return early without sending a request.
        if (!TextUtils.isEmpty(his.messageContent)) {
            content = MessageHandlerUtil
                    .turnToMessageContent(his.messageContent);
            // The meeting owner's id is kept as createdMeetingId, and sRunnable forwards it to the
            // video screen.
            meetingId = content.meetingId;
            //保存创建者id
            createdMeetingId = content.meetingOwner;
            getUserName(content.meetingOwner);
            if (!TextUtils.isEmpty(content.ownerAvatar)) {
                ImageLoaderUtils.loadAvatar(this, meeting_img_avatar, content.ownerAvatar, R.drawable.default_avatar);
            }

            user_name_tv.setText(content.ownerName);
            user_state_tv.setText("收到会议邀请...");
            user_title_tv.setText("会议主题:" + content.meetingSubject);
        }
    }

    /**
     * Looks up the MpUsers row whose USER_ID equals userId and returns the first match.
     */
    private MpUsers getUserName(Long userId) {
        try {
            Dao<MpUsers, String> dd = VPClient.getDao(MpUsers.class);
            QueryBuilder<MpUsers, String> fieldQueryBuilder = dd.queryBuilder();
            fieldQueryBuilder.where().eq("USER_ID", userId);
            List<MpUsers> fieldResults = dd.query(fieldQueryBuilder.prepare());
            if (fieldResults.size() > 0) {
                return fieldResults.get(0);
            }
        } catch (Exception e) {
        }
        // Reached when no row matches or when any exception is thrown by the DAO or the query,
        // since the catch block swallows it.
        return null;
    }

    private void initView() {
        imageView = (XCRoundRectImageView) findViewById(R.id.img_avatar);
        cancerBtn = (Button) findViewById(R.id.cancer_meeting_btn);
        sureBtn = (Button) findViewById(R.id.sure_meeting_btn);

        rejustTv = (TextView) findViewById(R.id.meeting_rejust_tv);
        handUpTv = (TextView) findViewById(R.id.meeting_hand_up_tv);
        agreeTv = (TextView) findViewById(R.id.meeting_agree_tv);
        handUpTv.setVisibility(View.INVISIBLE);

        user_name_tv = (TextView) findViewById(R.id.user_name_tv);
        meeting_img_avatar = (ImageView) findViewById(R.id.meeting_img_avatar);
        user_state_tv = (TextView) findViewById(R.id.user_state_tv);
        user_title_tv = (TextView) findViewById(R.id.user_title_tv);

        rejustTv.setOnClickListener(this);
        handUpTv.setOnClickListener(this);
        agreeTv.setOnClickListener(this);
        cancerBtn.setText("拒绝");
        sureBtn.setText("接受");
        cancerBtn.setOnClickListener(this);
        sureBtn.setOnClickListener(this);
    }


    @Override
    protected void registerRequestHandler() {
        // Maps the request code to callback method names: 582 is the accept request sent in
        // relaseMyMediaAgree, and its completion or error calls the method named here.
        requestCompleteListener.put(582,
                "accessMeetingSuccess");
        requestErrorListener.put(582,
                "accessMeetingFail");

        // 622 is the reject request sent in relaseMyMediaReject.
        requestCompleteListener.put(622,
                "rejectAccessMeetingSuccess");
        requestErrorListener.put(622,
                "rejectAccessMeetingFail");
    }


    // reject success
    public void rejectAccessMeetingSuccess(HashMap<String, Object> result) {
        // The mask was shown just before the reject request was sent.
        hideMask();
    }

    public void rejectAccessMeetingFail(RequestErrorEvent event) {
        hideMask();
        // A NoConnectionError is replaced with the no-network text. Any other error without a
        // message falls back to the generic request error text below.
        if (event != null && event.exception != null
                && event.exception instanceof NoConnectionError) {
            event.errMsg = VPClient.getInstance().getApplicationContext().getString(R.string.request_nonetwork);
        }
        if (TextUtils.isEmpty(event.errMsg)) {
            event.errMsg = getString(R.string.request_error);
        }
        Toast.makeText(this, event.errMsg, Toast.LENGTH_SHORT).show();
    }

    // acceptMeeting
    public void accessMeetingSuccess(HashMap<String, Object> result) {
        // The call state is cleared before the video screen opens. The response is recorded and
        // the conversation marked read, then sRunnable runs after 2000 ms.
        MeetingMessageType.MEETING_MSG_CALL_STATE = MeetingMessageType.MEETING_MSG_CALL_STATE_DISCONNECTED;
        MessageHandlerUtil.HandlerCallRespond(this, (MpSvrMsgHis) his);
        MessageHandlerUtil.setConversationIsRead((MpSvrMsgHis) his);

        mhandler.postDelayed(sRunnable, 2000);
    }

    public void accessMeetingFail(RequestErrorEvent event) {
        hideMask();
        if (event != null && event.exception != null
                && event.exception instanceof NoConnectionError) {
            event.errMsg = VPClient.getInstance().getApplicationContext().getString(R.string.request_nonetwork);
        }
        if (TextUtils.isEmpty(event.errMsg)) {
            event.errMsg = getString(R.string.request_error);
        }
        Toast.makeText(this, event.errMsg, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // The text-view and button variants of reject and of accept lead to the same path.
        if (id == R.id.meeting_rejust_tv || id == R.id.cancer_meeting_btn) {
            relaseMyMediaReject();
            finish();
        } else if (id == R.id.meeting_agree_tv || id == R.id.sure_meeting_btn) {
            relaseMyMediaAgree();
        }
    }

    private void playMediaPlayerFromLocalMp3() {
        if (meetingCountDownTimer != null)
            meetingCountDownTimer.start();
        // The player is created only once. A player kept from an earlier call is reused here.
        if (mediaPlayer == null) {
            mediaPlayer = createLocalMp3();
        }
        try {
            // createLocalMp3 returns a stopped player, so prepare() is needed before start(). On
            // IOException the trace is printed, the ringtone stays silent and the countdown keeps
            // running.
            mediaPlayer.prepare();
            mediaPlayer.start();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // When the countdown finishes without an answer, onFinish closes the screen.
        meetingCountDownTimer
                .setmCountDownTImerInterface(new MeetingCountDownTimer.CountDownTImerInterface() {

                    @Override
                    public void onTick(long millisUntilFinished) {
                        Log.e("kecai", "------" + millisUntilFinished);
                    }

                    @Override
                    public void onFinish() {
                        finish();
                    }
                });
    }

    public MediaPlayer createLocalMp3() {
        // MediaPlayer.create returns an already prepared player. stop() moves it to the Stopped
        // state, which is why the caller prepares it again.
        MediaPlayer mp = MediaPlayer.create(this, R.raw.meeting_wait_and_rp);
        mp.stop();
        return mp;
    }

    private void relaseMyMedia() {
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            // The field is set to null after release so that onResume, onPause and later release
            // calls skip the dead player.
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    // into the meeting
    private void relaseMyMediaAgree() {
        // Cancelling the timer keeps onFinish from closing the screen while the accept request is
        // in flight.
        if (meetingCountDownTimer != null) {
            meetingCountDownTimer.cancel();
        }
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
        // When content is null or checkNetAndTip reports no network, nothing is sent. The ringtone
        // and countdown have already stopped by then.
        if (content == null || !NetworkUtils.checkNetAndTip(VPClient.getInstance().getApplicationContext(), "")) return;
        PermissionUtil.requestPermission(this, this);
        showMask(getString(R.string.meeting_notice_title_str), getString(R.string.meeting_into_ing_str));
        // The mask stays up until accessMeetingFail hides it or sRunnable runs after success.
        VPClient.sendRequest(582, new Object[]{"meetingId", content.meetingId, "userId", VPClient.getUserId()});
    }

    // reject into this meeting
    private void relaseMyMediaReject() {
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }

        // Unlike accept, this path leaves the countdown running when it returns early here.
        if (content == null || !NetworkUtils.checkNetAndTip(VPClient.getInstance().getApplicationContext(), "")) return;

        MessageHandlerUtil.setConversationIsRead((MpSvrMsgHis) his);
        showMask(getString(R.string.meeting_notice_title_str), getString(R.string.meeting_reject_into_str));
        // The reject request sends "isBusy" as "N" alongside the meeting and user ids.
        VPClient.sendRequest(622, new Object[]{"meetingId", content.meetingId, "userId", VPClient.getUserId(), "isBusy", "N"});

        MeetingMessageType.MEETING_MSG_CALL_STATE = MeetingMessageType.MEETING_MSG_CALL_STATE_DISCONNECTED;
        finish();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pauses rather than releases, so onResume can continue the same player.
        if (mediaPlayer != null) {
            mediaPlayer.pause();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the player and cancels the countdown so neither outlives the activity.
        relaseMyMedia();
        if (meetingCountDownTimer != null) {
            meetingCountDownTimer.cancel();
        }
    }

    // back and menu keys are disabled
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning true consumes the back and menu keys. The invitation ends only through an
        // answer control or the countdown.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true;
        }

        if (keyCode == KeyEvent.KEYCODE_MENU) {
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    private static class MeetingRespondHandler extends Handler {
        private final WeakReference<MeetingRespondActivity> mActivity;

        public MeetingRespondHandler(MeetingRespondActivity activity) {
            mActivity = new WeakReference<MeetingRespondActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            MeetingRespondActivity activity = mActivity.get();
        }
    }
}
