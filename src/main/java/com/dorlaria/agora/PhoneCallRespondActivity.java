/*
 * Shows the incoming-call screen for an audio or video invite. It shows over the lock screen with
 * the caller's avatar and name, rings and vibrates, and closes itself after 105 seconds without an
 * answer. onCreate runs its steps in order because initView derives the channel name from fields
 * that initIntent fills. Hanging up a single chat sends a reject reply; answering stops the ring,
 * cancels the timeout and forwards to the chat screen. A broadcast receiver silences the ring on
 * Home, screen off or phone-state changes without closing the screen.
 */
package com.dorlaria.agora;

import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.Vibrator;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorlaria.R;
import com.dorlaria.activity.BaseActivity;
import com.dorlaria.app.VPClient;
import com.dorlaria.beans.gen.MpSvrMsgHis;
import com.dorlaria.utils.ImageLoaderUtils;
import com.dorlaria.utils.NetworkUtils;

public class PhoneCallRespondActivity extends BaseActivity {
	protected  ImageView imgAvatar;
	protected TextView tvChatType;
	protected TextView tvName;

	protected String chatType;
	protected long id;
	protected String moduleType;
	protected String chatName;
	protected Handler handler;
	/**
	 * Message code for the no-answer timeout, which fires after 105 000 ms.
	 */
	protected final int WHAT_EXIT =291;
	protected final int NO_RESPOND_TIME = 105 * 1000;
	protected Vibrator vibrator;
	protected MediaPlayer mMediaPlayer;
	protected PowerManager.WakeLock wakeLock = null;
	/**
	 * Taken from the intent for groups; for SINGLE it is recomputed in initView.
	 */
	protected String channelName = "";
	/**
	 * Present only for group invites; its attribute5 supplies the id used when answering.
	 */
	protected MpSvrMsgHis svrMsgHis;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initWindow();
		// finish() inside initIntent does not stop the rest of onCreate, so the ring, timer and
		// receiver still start; onDestroy later undoes them.
		initIntent();
		initView();
		openRingAndVibrator();
		setDelayedExit();
		registerReceiver();
	}

	/**
	 * Removing before posting means a repeat call restarts the 105 s countdown instead of queuing
	 * a second exit.
	 */
	protected void setDelayedExit() {
		if(handler==null){
			handler = new Handler(new HandlerCallBack());
		}
		handler.removeMessages(WHAT_EXIT);
		handler.sendEmptyMessageDelayed(WHAT_EXIT,NO_RESPOND_TIME);
	}

	protected void initWindow(){
		Window win = getWindow();
		int flags = WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | // 解锁
				WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | // 锁屏显示
				WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | // 打开屏
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON; // 保持高亮
		win.addFlags(flags);
	}

	protected void initIntent(){
		Intent intent = getIntent();
		chatType = intent.getStringExtra(AGConstants.ACTION_KEY_AGORA_CHAT_TYPE);
		id = intent.getLongExtra(AGConstants.ACTION_KEY_ID,0);
		moduleType = intent.getStringExtra(AGConstants.ACTION_KEY_MODULE_TYPE);
		chatName = intent.getStringExtra(AGConstants.ACTION_KEY_CHAT_NAME);
		channelName = intent.getStringExtra(AGConstants.ACTION_KEY_CHANNEL_NAME);
		svrMsgHis = (MpSvrMsgHis)intent.getSerializableExtra(AGConstants.ACTION_KEY_MPSVRMSGHIS);
		// A missing id, module type or chat type closes the screen.
		if(id<=0||TextUtils.isEmpty(moduleType)||TextUtils.isEmpty(chatType)){
			finish();
		}
	}

	protected void initView(){
		setContentView(R.layout.activity_phone_call_respond);
		imgAvatar = (ImageView) findViewById(R.id.img_avatar);
		tvName = (TextView) findViewById(R.id.tv_name);
		ImageLoaderUtils.loadAvatar(this,imgAvatar, AgoraUtils.getAvatar(this,id));
		String name = AgoraUtils.getName(this,id);
		tvName.setText(TextUtils.isEmpty(name)?"":name);
		tvChatType = (TextView) findViewById(R.id.tv_chat_type);
		tvChatType.setText(AGConstants.AGORA_CHAT_TYPE_VIDEO.equals(chatType)?R.string.video_chat:R.string.audio_chat);
		long userId = VPClient.getUserId();
		// Uses the same larger-id-first rule as AgoraUtils, so ids 12 and 7 give single_12_7,
		// matching the caller's channel.
		if("SINGLE".equals(moduleType)){
			if(userId>id){
				channelName = "single_" + userId + "_" + id;
			}else {
				channelName = "single_" + id + "_" + userId;
			}
		}
		// Published so AgoraUtils sends no busy reply to a repeated invite on this same channel.
		AgoraUtils.channelName = channelName;
	}

	public void onHangUpClick(View view){
		hangUp();
		finish();
	}

	/**
	 * Only single chats send a reject (code 1); group invites are just dismissed.
	 */
	protected void hangUp() {
		closeRingAndVibrator();
		if("SINGLE".equals(moduleType)){
			AgoraUtils.handleRespondMsg(this,AGConstants.APC_PHONE_RESPOND_1,moduleType,id,chatType);
		}
	}

	@Override
	public void onBackPressed() {
		// Back closes the screen through super and also rejects, like the hang-up button.
		super.onBackPressed();
		hangUp();
	}

	public void onAnswerClick(View view){
		closeRingAndVibrator();
		toVideoAudioChatActivity();
		// The timeout is removed so the screen is not closed as unanswered while the key request
		// runs.
		handler.removeMessages(WHAT_EXIT);
	}

	protected void toVideoAudioChatActivity() {
		try{
			// Returns with the screen left open when there is no network or the id is not
			// positive. A non-numeric attribute5 ends in the NumberFormatException catch.
			if(!NetworkUtils.checkNetAndTip(this,""))return;
			if(svrMsgHis!=null&&!TextUtils.isEmpty(svrMsgHis.attribute5)){
				id = Long.parseLong(svrMsgHis.attribute5);
			}
			if(id<=0)return;
			// Without a certificate the computed channel name is forwarded directly. Otherwise the
			// server's response is forwarded in place of the channel name; an empty response keeps
			// the screen open, and a failed request closes it.
			if(TextUtils.isEmpty(AGConstants.AGORA_APP_CERTIFICATE)){
				AgoraUtils.toForwardVideoChatActivity(this,chatType,channelName,id,moduleType,false,chatName);
				finish();
			}else {
				showMask();
				RequestUtil.getChannelKey(VPClient.getUserId(), channelName, AGConstants.AGORA_APP_CERTIFICATE, AGConstants.AGORA_APP_ID, new RequestUtil.RequestCallBack() {
					@Override
					public void onSuccess(String response) {
						hideMask();
						if(!TextUtils.isEmpty(response)){
							AgoraUtils.toForwardVideoChatActivity(PhoneCallRespondActivity.this,chatType,response,id,moduleType,false,chatName);
							finish();
						}
					}

					@Override
					public void onFail(String error, Exception e) {
						hideMask();
						finish();
					}
				});
			}
		}catch (NumberFormatException e){
			e.printStackTrace();
		}
	}

	public void wakeUpAndUnlock(){
		//点亮屏幕
		PowerManager pm = (android.os.PowerManager)getSystemService(Context.POWER_SERVICE);
		// The bright wake lock is taken only when the screen is off; onDestroy releases it.
		if(!pm.isScreenOn()){
			wakeLock = pm.newWakeLock(PowerManager.ACQUIRE_CAUSES_WAKEUP |
					PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "bright");
			wakeLock.acquire();
		}
		//解锁
		KeyguardManager km= (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
		KeyguardManager.KeyguardLock kl = km.newKeyguardLock("unLock");
		kl.disableKeyguard();
	}

	public void openRingAndVibrator() {
		try{
			AudioManager audioManager = (AudioManager)this.getSystemService(Context.AUDIO_SERVICE);
			// The ringtone plays only in normal ringer mode, vibration happens in normal or
			// vibrate mode, and silent mode gets neither; failures are logged, leaving the screen
			// without sound.
			int volume = audioManager.getRingerMode();
			//声音模式
			if(volume == AudioManager.RINGER_MODE_NORMAL){
				//播放铃声
				Uri systemDefault = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
				mMediaPlayer = new MediaPlayer();
				mMediaPlayer.setDataSource(this, systemDefault);
				// Loops on the ring stream until closeRingAndVibrator stops it.
				mMediaPlayer.setAudioStreamType(AudioManager.STREAM_RING);
				mMediaPlayer.setLooping(true);
				mMediaPlayer.prepare();
				mMediaPlayer.start();
			}
			if(volume == AudioManager.RINGER_MODE_NORMAL || volume == AudioManager.RINGER_MODE_VIBRATE){
				// 按 pattern 振动，从下标 2 处循环重复
				vibrator = (Vibrator)this.getSystemService(Context.VIBRATOR_SERVICE);
				// The pattern waits 500 ms, vibrates 300, waits 500, then vibrates 300.
				vibrator.vibrate(new long[]{500, 300, 500, 300},2);

			}
		}catch (Exception e){
			e.printStackTrace();
		}

	}

	/**
	 * Each resource is nulled after release, so later calls from the receiver or onDestroy do
	 * nothing more.
	 */
	public void closeRingAndVibrator() {
		try{
			if(mMediaPlayer!=null){
				if(mMediaPlayer.isPlaying()){
					mMediaPlayer.stop();
				}
				mMediaPlayer.release();
				mMediaPlayer = null;
			}
			if(vibrator!=null){
				vibrator.cancel();
				vibrator = null;
			}
		}catch (Exception e){
			e.printStackTrace();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Releases the wake lock, drops the pending timeout, stops sound and unregisters the
		// receiver.
		if(wakeLock!=null){
			wakeLock.release();
		}
		if(handler!=null){
			handler.removeMessages(WHAT_EXIT);
			handler = null;
		}
		closeRingAndVibrator();
		if(receiver!=null){
			unregisterReceiver(receiver);
		}
	}

	@Override
	protected void registerRequestHandler() {

	}

	protected class HandlerCallBack implements Handler.Callback{

		@Override
		public boolean handleMessage(Message msg) {
			if(msg.what == WHAT_EXIT){
				noRespondDeal();
			}
			// Returning false lets the Handler's own handleMessage run too, which does nothing for
			// a plain Handler.
			return false;
		}
	}

	protected boolean isSingle(){
		// True for single-chat channels, whose names start with single.
		return !TextUtils.isEmpty(channelName)&&channelName.startsWith("single");
	}

	protected void noRespondDeal() {
		// On timeout a single chat gets a local no-answer message (code 5) that is not sent to the
		// server; groups just close.
		if(isSingle()){
			//本地显示
			AgoraUtils.sendMsgToLocal(this,AGConstants.APC_PHONE_RESPOND_5,moduleType,id,chatType,getString(R.string.no_anwser_call_back), AGConstants.APC_PHONE_RESPOND_SOURCE_CODE);
		}
		finish();
	}

	protected void registerReceiver(){
		IntentFilter iFilter = new IntentFilter();
		iFilter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
		iFilter.addAction(Intent.ACTION_SCREEN_OFF);
		iFilter.addAction(Intent.ACTION_NEW_OUTGOING_CALL);
		iFilter.addAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
		registerReceiver(receiver, iFilter);
	}

	protected BroadcastReceiver receiver = new BroadcastReceiver() {
		// The system adds this extra, with the homekey value, to ACTION_CLOSE_SYSTEM_DIALOGS when
		// Home is pressed.
		final String SYSTEM_DIALOG_REASON_KEY = "reason";
		final String SYSTEM_DIALOG_REASON_HOME_KEY = "homekey";
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent != null) {
				String action = intent.getAction();
				if (Intent.ACTION_CLOSE_SYSTEM_DIALOGS.equals(action)) {
					String reason = intent.getStringExtra(SYSTEM_DIALOG_REASON_KEY);
					if (SYSTEM_DIALOG_REASON_HOME_KEY.equals(reason)) {
						closeRingAndVibrator();// 按 Home 键
					}
				} else if(Intent.ACTION_SCREEN_OFF.equals(action)
						||TelephonyManager.ACTION_PHONE_STATE_CHANGED.equals(action)
						||Intent.ACTION_NEW_OUTGOING_CALL.equals(action)){
					closeRingAndVibrator();
				}
			}
		}
	};
}
