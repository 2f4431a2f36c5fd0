/*
 * Routes incoming audio/video call invites and builds the reply messages. handleVideoAudioMsg
 * picks APC_PHONE_CALL entries out of message lists and passes each to dealVideoAudioMsg. If the
 * device is already in a phone call or showing a call screen, that method may reply busy;
 * otherwise it checks the invite's age against server time and opens the ringing screen.
 * handleRespondMsg sends a reply and echoes it locally, while sendMsgToLocal and
 * sendTextMsgToLocal only broadcast and store locally. The static channelName holds the channel of
 * the open ringing screen, so a repeated invite on it gets no busy reply.
 */
package com.dorlaria.agora;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.dorlaria.R;
import com.dorlaria.app.AppConfigConstance;
import com.dorlaria.app.VPClient;
import com.dorlaria.beans.gen.AbstractMsgHis;
import com.dorlaria.beans.gen.MpGroups;
import com.dorlaria.beans.gen.MpMsgHis;
import com.dorlaria.beans.gen.MpSvrMsgHis;
import com.dorlaria.beans.gen.MpUsers;
import com.dorlaria.chat.manager.UserBaseInfoManager;
import com.dorlaria.chat.manager.VPIMClient;
import com.dorlaria.db.DAOUtils;
import com.dorlaria.mine.ActionConstans;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class AgoraUtils {
	/**
	 * Created lazily by getName or getAvatar from the first Context passed, then shared by all
	 * later calls.
	 */
	public static UserBaseInfoManager infoManager;
	/**
	 * Time of the last automatic busy reply; it is shared by every caller, so at most one busy
	 * reply goes out per 5 seconds.
	 */
	private static long lastTime;
	/**
	 * Set by PhoneCallRespondActivity.initView to the channel being rung.
	 */
	public static String channelName;
	
	public static String getName(Context context, long userId){
		if(infoManager==null){
			infoManager = new UserBaseInfoManager(context);
		}
		String name = "";
		// The user's own id reads the current user's name, or empty when there is no user or no
		// name; any other id is looked up in the info manager.
		if(userId==VPClient.getUserId()) {
			MpUsers user = VPClient.getInstance().getCurrentUser();
			name = (user != null && !TextUtils.isEmpty(user.userName)) ? user.userName : "";
		} else {
			name = infoManager.getName(userId);
		}
		return name;
	}

	public static String getAvatar(Context context, long userId){
		if(infoManager==null){
			infoManager = new UserBaseInfoManager(context);
		}
		String avatar = "";
		// Same split as getName: own avatar from the current user, others from the info manager.
		if(userId==VPClient.getUserId()){
			MpUsers user = VPClient.getInstance().getCurrentUser();
			avatar = (user!=null&&!TextUtils.isEmpty(user.avatar))?user.avatar:"";
		}else{
			avatar = infoManager.getAvatar(userId);
		}
		return avatar;
	}

	public static void toForwardVideoChatActivity(Context context, String agoraChatType, String channelName,
												  long id, String moduleType, boolean isActive, String chatName){
		// Does nothing when no activity handles ACTION_VIDEO_AUDIO_CHAT. isActive goes under
		// ACTION_KEY_INITIATIVE, and the ringing screen passes false when answering.
		if(ActionConstans.isActionSupport(context, ActionConstans.ACTION_VIDEO_AUDIO_CHAT)) {
			Intent intent = new Intent();
			intent.putExtra(AGConstants.ACTION_KEY_AGORA_CHAT_TYPE, agoraChatType);
			intent.putExtra(AGConstants.ACTION_KEY_CHANNEL_NAME, channelName);
			intent.putExtra(AGConstants.ACTION_KEY_ID, id);
			intent.putExtra(AGConstants.ACTION_KEY_MODULE_TYPE, moduleType);
			intent.putExtra(AGConstants.ACTION_KEY_INITIATIVE, isActive);
			intent.putExtra(AGConstants.ACTION_KEY_CHAT_NAME, chatName);
			intent.setAction(ActionConstans.ACTION_VIDEO_AUDIO_CHAT);
			context.startActivity(intent);
		}
	}

	/**
	 * Invites from the user's own id are skipped. FLAG_ACTIVITY_NEW_TASK is needed because
	 * dealVideoAudioMsg passes the application context, not an activity.
	 */
	public static void toPhoneCallRespondActivity(Context context, String agoraChatType, long id, String moduleType, MpSvrMsgHis msgHis) {
		if(VPClient.getUserId()!=id) {
			if(ActionConstans.isActionSupport(context,ActionConstans.ACTION_PHONE_CALL_RESPOND )){
				Intent intent = new Intent();
				intent.putExtra(AGConstants.ACTION_KEY_AGORA_CHAT_TYPE, agoraChatType);
				intent.putExtra(AGConstants.ACTION_KEY_MODULE_TYPE, moduleType);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.putExtra(AGConstants.ACTION_KEY_ID, id);
				// GROUP uses the group respond action and carries the whole server message, whose
				// attribute5 the answer path reads as the id to call.
				if("GROUP".equals(moduleType)){
					intent.setAction(ActionConstans.ACTION_PHONE_CALL_RESPOND_GROUP);
					Bundle bundle = new Bundle();
					bundle.putSerializable(AGConstants.ACTION_KEY_MPSVRMSGHIS, msgHis);
					intent.putExtras(bundle);
				}else{
					intent.setAction(ActionConstans.ACTION_PHONE_CALL_RESPOND);
				}
				context.startActivity(intent);
			}
		}
	}

	/**
	 * Returns false for a null context, an empty name or no running tasks; otherwise it compares
	 * against the top activity of the most recent task.
	 */
	public static boolean isTopActivityByName(Context context, String className) {
		boolean isBool = false;
		if(context==null||TextUtils.isEmpty(className)) return isBool;
		String topActivityName = "";
		ActivityManager manager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningTaskInfo> rtis = manager.getRunningTasks(1);
		if(rtis!=null&&!rtis.isEmpty()){
			topActivityName = rtis.get(0).topActivity.getClassName();
		}
		if(topActivityName.equals(className)){
			isBool = true;
		}
		return isBool;
	}

	/**
	 * True when the top activity is one of the activities resolving the given action with
	 * MATCH_DEFAULT_ONLY, so a call screen can be detected by its action alone.
	 */
	public static boolean isToActivityBaAction(Context context, String action){
		boolean isTopActivity = false;
		if(context==null||TextUtils.isEmpty(action)) return isTopActivity;
		String topActivityName = "";
		ActivityManager manager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningTaskInfo> rtis = manager.getRunningTasks(1);
		if(rtis!=null&&!rtis.isEmpty()){
			topActivityName = rtis.get(0).topActivity.getClassName();
		}
		Intent intent = new Intent(action);
		PackageManager pm = context.getPackageManager();
		List<ResolveInfo> rilList = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
		if(rilList!=null){
			for(ResolveInfo ril : rilList){
				if(ril == null || ril.activityInfo == null){
					continue;
				}
				if(topActivityName.equals(ril.activityInfo.name)){
					isTopActivity = true;
					break;
				}
			}
		}
		return isTopActivity;
	}

	/**
	 * Offhook or ringing counts as a phone call in progress; idle does not.
	 */
	public static boolean isTelephonyCalling(Context context){
		TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
		return TelephonyManager.CALL_STATE_OFFHOOK == tm.getCallState() || TelephonyManager.CALL_STATE_RINGING == tm.getCallState();
	}

	public static void handleVideoAudioMsg(List<MpMsgHis> msgList, List<MpSvrMsgHis> svrList){
		// Returns at once when Agora is switched off in app config; null lists and null entries
		// are skipped.
		if(!AppConfigConstance.isOpenAgora)return;
		if(msgList!=null){
			for(MpMsgHis msg : msgList){
				if(msg!=null &&"APC_PHONE_CALL".equals(msg.msgType)){
					dealVideoAudioMsg(msg);
				}
			}
		}
		if(svrList!=null){
			for(MpSvrMsgHis msg : svrList){
				if(msg!=null &&"APC_PHONE_CALL".equals(msg.msgType)){
					dealVideoAudioMsg(msg);
				}
			}
		}
	}

	private static void dealVideoAudioMsg(final AbstractMsgHis msg){
		// An invite is handled when attribute1 starts with cus and the module is PUBLICNO, or when
		// the module is SINGLE in any letter case; all other invites are ignored.
		if(!TextUtils.isEmpty(msg.attribute1)&&msg.attribute1.startsWith("cus")&&"PUBLICNO".equalsIgnoreCase(msg.moduleType)||"SINGLE".equalsIgnoreCase(msg.moduleType)){
			Context context = VPClient.getInstance().getApplicationContext();
			if(context==null||msg==null)return;
			// When busy with a phone call or already on a call or ringing screen, only SINGLE
			// invites get an automatic busy reply; group invites are dropped.
			if(AgoraUtils.isTelephonyCalling(context) || AgoraUtils.isToActivityBaAction(context, ActionConstans.ACTION_VIDEO_AUDIO_CHAT)||AgoraUtils.isToActivityBaAction(context,ActionConstans.ACTION_PHONE_CALL_RESPOND)){
				if("SINGLE".equals(msg.moduleType)){//群聊忙时只接受不处理
					long id = msg.fromId;
					long userId = VPClient.getUserId();
					// The larger user id goes first, so both sides derive the same name: users 7
					// and 12 give single_12_7.
					String channelName = "single_";
					if(userId>id){
						channelName += userId + "_" + id;
					}else {
						channelName += id + "_" + userId;
					}
					if(channelName.equals(AgoraUtils.channelName))return;
					// Throttles busy replies to one every 5 seconds, passing the invite's
					// sourceCode as the chat type.
					long curTime = System.currentTimeMillis();
					if(curTime - lastTime > 5 * 1000){
						lastTime = curTime;
						handleRespondMsg(VPClient.getInstance().getApplicationContext(),
								AGConstants.APC_PHONE_RESPOND_2,
								msg.moduleType,
								id,
								msg.sourceCode);
					}
				}
				return;
			}
			String sourceCode = msg.sourceCode;
			// A null or unknown sourceCode falls back to VIDEO.
			final String finalChatType = AGConstants.AGORA_CHAT_TYPE_AUDIO.equals(sourceCode) || AGConstants.AGORA_CHAT_TYPE_VIDEO
					.equals(sourceCode) ? sourceCode : AGConstants.AGORA_CHAT_TYPE_VIDEO;
			// The invite's age is measured against the time string the server returns, not against
			// the device clock.
			RequestUtil.getJVMDate(new RequestUtil.RequestCallBack() {
				@Override
				public void onSuccess(String response) {
					try {
						if (!TextUtils.isEmpty(response)) {
							DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
							Date svrDate = df.parse(response);
							if (msg.sendDate != null) {
								// Example: sent 10:00:00 and server time 10:00:45 gives 45000 ≤
								// 60000, so the ringing screen opens; a 61 s gap drops the invite.
								// An empty response or a null sendDate also drops it.
								long diff = svrDate.getTime() - msg.sendDate.getTime();
								if (diff <= AGConstants.VALID_TIME) {
									// Only server messages are routed as group invites, with the
									// message attached.
									if (msg instanceof MpSvrMsgHis) {
										AgoraUtils.toPhoneCallRespondActivity(context,
												finalChatType,
												msg.fromId,
												"GROUP",
												(MpSvrMsgHis) msg);
									} else {
										AgoraUtils.toPhoneCallRespondActivity(context,
												finalChatType,
												msg.fromId,
												msg.moduleType,
												null);
									}
								}
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				@Override
				public void onFail(String error, Exception e) {

				}
			});
		}
	}

	public static void handleRespondMsg(Context context, String resPond, String moduleType, long id, String agoraChatType){
		// Returns without sending on a null context, any empty string, or a non-positive id.
		if(context==null||TextUtils.isEmpty(resPond)||TextUtils.isEmpty(moduleType)||id<=0||TextUtils.isEmpty(agoraChatType))return;
		MpGroups group = null;
		// For GROUP the group entity is loaded so the message bean carries it.
		if("GROUP".equals(moduleType)){
			group = DAOUtils.getEntity(MpGroups.class,id);
		}
		//发送回复消息
		String content = getDisplayPhoneRespondContent(context,resPond,true);
		AbstractMsgHis msgHis =  VPIMClient.getInstance().getDefaultMsgBean("",
				id,
				VPClient.getUserId(),
				moduleType,
				"APC_PHONE_RESPOND",
				0,
				3,
				content,
				content,
				group);
		msgHis.sourceCode = AGConstants.APC_PHONE_RESPOND_SOURCE_CODE;
		msgHis.sourceId = resPond;
		// The reply is sent first, then marked read and broadcast so the local chat shows it too.
		VPIMClient.getInstance().getMsgRequestManager().sendMessage(msgHis, VPClient.getUserId(), "");
		//本地显示
		List<AbstractMsgHis> broadList = new ArrayList<>();
		msgHis.isRead = "Y";
		broadList.add(msgHis);
		VPIMClient.getInstance().getPushMessageDispatcher().broadcastMessage(broadList);
	}

	public static String getDisplayPhoneRespondContent(Context context, String resPond, boolean isAddCallBack){
		// Codes 1 to 4 pick a display string and other codes leave it empty, before the
		// isAddCallBack check below.
		String content ="";
		if(AGConstants.APC_PHONE_RESPOND_1.equals(resPond)){
			content = context.getString(R.string.audio_video_rejected);
		}else if(AGConstants.APC_PHONE_RESPOND_2.equals(resPond)){
			content = context.getString(R.string.audio_video_chat_busy);
		}else if(AGConstants.APC_PHONE_RESPOND_3.equals(resPond)){
			content = context.getString(R.string.audio_video_in_call);
		}else if(AGConstants.APC_PHONE_RESPOND_4.equals(resPond)){
			content = context.getString(R.string.audio_video_cancled);
		}
		if(isAddCallBack&&!AGConstants.APC_PHONE_RESPOND_5.equals(resPond)){
			content = context.getString(R.string.no_anwser_call_back);
		}
		return content;
	}

	public static void sendMsgToLocal(Context context, String resPond, String moduleType, long id, String agoraChatType, String content, String code){
		// Same checks and message bean as handleRespondMsg, but the caller supplies content and
		// sourceCode. Nothing is sent to the server; the message is broadcast, then saved.
		if(context==null||TextUtils.isEmpty(resPond)||TextUtils.isEmpty(moduleType)||id<=0||TextUtils.isEmpty(agoraChatType))return;
		MpGroups group = null;
		if("GROUP".equals(moduleType)){
			group = DAOUtils.getEntity(MpGroups.class,id);
		}
		AbstractMsgHis msgHis =  VPIMClient.getInstance().getDefaultMsgBean("",
				id,
				VPClient.getUserId(),
				moduleType,
				"APC_PHONE_RESPOND",
				0,
				3,
				content,
				content,
				group);
		msgHis.sourceCode = code;
		msgHis.sourceId = resPond;
		//本地显示
		List<AbstractMsgHis> broadList = new ArrayList<>();
		msgHis.isRead = "Y";
		broadList.add(msgHis);
		VPIMClient.getInstance().getPushMessageDispatcher().broadcastMessage(broadList);
		DAOUtils.saveEntity(msgHis, 8);
	}

	public static void sendTextMsgToLocal(long id, String content, String moduleType){
		// Builds a TEXT message with no group and no input checks, saves it before broadcasting,
		// and does not send it to the server.
		AbstractMsgHis msgHis =  VPIMClient.getInstance().getDefaultMsgBean("",
				id,
				VPClient.getUserId(),
				moduleType,
				"TEXT",
				0,
				3,
				content,
				content,
				null);

		List<AbstractMsgHis> broadList = new ArrayList<>();
		msgHis.isRead = "Y";
		broadList.add(msgHis);
		DAOUtils.saveEntity(msgHis, 8);
		VPIMClient.getInstance().getPushMessageDispatcher().broadcastMessage(broadList);
	}
}
