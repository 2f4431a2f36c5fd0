package com.dorlaria.msg;

import android.support.v4.util.LongSparseArray;
import android.text.TextUtils;

import com.dorlaria.agora.AgoraUtils;
import com.dorlaria.app.VPClient;
import com.dorlaria.beans.Page;
import com.dorlaria.beans.gen.AbstractMsgHis;
import com.dorlaria.beans.gen.MpGroups;
import com.dorlaria.chat.manager.VPIMClient;
import com.dorlaria.chat.util.DbOperationUtils;
import com.dorlaria.manager.MsgNoticeUtil;
import com.dorlaria.request.RequestCompleteEvent;
import com.dorlaria.request.RequestErrorEvent;
import com.dorlaria.utils.LauncherBadgeNumberUntil;
import com.dorlaria.utils.SharedPreferencesUtils;
import com.dorlaria.utils.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Singleton that answers each push by pulling unread messages with request 406 and passing them to
 * registered receivers and the conversation, notification and badge handling.
 */
public class PushMessageDispatcher {

	protected static PushMessageDispatcher instance;
	protected int requestPageLength = 50;
	protected boolean isRequestingUnMessage = false;
	protected boolean hasNextRequest = false;

	protected List<IPushReceiver> receivers = new ArrayList<IPushReceiver>();

	protected PushMessageDispatcher() {
	}

	/**
	 * Re-registers with EventBus on every call, so the 406 response handler comes back even if the
	 * instance was unregistered elsewhere.
	 */
	public static synchronized PushMessageDispatcher getInstance() {
		if (instance == null) {
			instance = new PushMessageDispatcher();
		}
		if (!EventBus.getDefault().isRegistered(instance)) {
			EventBus.getDefault().register(instance);
		}
		return instance;
	}

	/**
	 * Matches by identity, not equals(), so registering the same receiver twice keeps one entry.
	 */
	private boolean receiverRegisted(Object receiver) {
		for (IPushReceiver item : receivers) {
			if (item == receiver) {
				return true;
			}
		}
		return false;
	}

	public void registerPushReceiver(IPushReceiver receiver) {
		if (!receiverRegisted(receiver)) {
			receivers.add(receiver);
		}
	}

	public void unregisterPushReceiver(IPushReceiver receiver) {
		for (int i = 0; i < receivers.size(); i++) {
			IPushReceiver item = receivers.get(i);
			if (item == receiver) {
				receivers.remove(i);
				break;
			}
		}
	}

	/**
	 * The payload is not read; a push only starts a sync. Pushes that arrive while a sync runs
	 * collapse into a single follow-up sync, sent by checkNextRequset when the current one ends.
	 */
	public void onReceiveMessage(MessagePlayload playload) {
		if (VPClient.getInstance().getCurrentUser() == null) {// Not login.
			return;
		}
		if (!isRequestingUnMessage) {
			isRequestingUnMessage = true;
			syncMessage();
			hasNextRequest = false;
		} else {
			hasNextRequest = true;
		}
	}

	/**
	 * Stamps are stored per user id and default to 0 when absent. Each call asks for at most 50
	 * messages without a total count.
	 */
	public void syncMessage() {
		String singMaxStampKey = "SINGLE_MAX_MSGSTAMP_" + VPClient.getUserId();
		long singleStamp = SharedPreferencesUtils.getLong(singMaxStampKey, 0L);
		String groupKey = "GROUP_MAX_MSGSTAMP_" + VPClient.getUserId();
		long groupStamp = SharedPreferencesUtils.getLong(groupKey, 0L);
		String serviceKey = "SERVICE_MAX_MSGSTAMP_" + VPClient.getUserId();
		long serviceStamp = SharedPreferencesUtils.getLong(serviceKey, 0L);
		String circleKey = "CIRCLE_MAX_MSGSTAMP_" + VPClient.getUserId();
		long circleStamp = SharedPreferencesUtils.getLong(circleKey, 0L);

		Page page = new Page();
		page.setLength(requestPageLength);
		page.setCount(false);
		Object[] params = { "userId", VPClient.getUserId(), "page", page, "maxSingleMsgId", singleStamp, "maxGroupMsgId", groupStamp, "maxSvrMsgId", serviceStamp, "maxCircleMsgId", circleStamp };
		VPClient.sendRequest(406, params);
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEventMainThread(Object even) {
		if (even instanceof RequestCompleteEvent) {
			RequestCompleteEvent requestEven = (RequestCompleteEvent) even;
			if (requestEven.what == 406) {
				@SuppressWarnings("unchecked")
				HashMap<String, Object> returnDataMap = (HashMap<String, Object>) requestEven.response;
				try {
					if (returnDataMap != null && returnDataMap.size() > 0) {
						String errCode = String.valueOf(returnDataMap.get("errCode"));
						// String.valueOf turns a missing errCode into "null", so only an "S" in
						// any case counts as success.
						if (!TextUtils.isEmpty(errCode) && "S".equalsIgnoreCase(errCode)) {
							List singleList = (List) returnDataMap.get("singleMsg");
							List groupList = (List) returnDataMap.get("groupMsg");
							List serviceList = (List) returnDataMap.get("svrMsg");
							List circleList = (List) returnDataMap.get("circleMsg");
							List userInfos = (List) returnDataMap.get("userInfo");
							List<MpGroups> groups = (List<MpGroups>) returnDataMap.get("groups");

							// 公共号
							List publicNos = (List) returnDataMap.get("publicNos");
							String hasMore = (String) returnDataMap.get("hasMore");
							// The user info is refreshed before receivers see the messages, the
							// stamps once the page is saved, so the next request asks past it.
							VPClient.getInstance().getUserInfoManager().updateUserBaseInfo(userInfos);
							broadcastMessage(singleList, groupList, serviceList, circleList);
							saveMsgStamp();
							// Any hasMore other than "Y" ends paging. With "Y" the next page is
							// requested only after this page is broadcast and saved, and
							// isRequestingUnMessage stays true so new pushes keep queueing.
							if (StringUtils.isNullOrEmpty(hasMore) || !hasMore.equalsIgnoreCase("Y")) {
								isRequestingUnMessage = false;
								checkNextRequset();
							} else {
								syncMessage();
							}
							broadcastGroupChange(groups);

							// 公告号有刷新到消息界面
							if (publicNos != null && publicNos.size() > 0) {
								VPIMClient.getInstance().refreshMessageList();
							}
							//处理视频音频消息
							AgoraUtils.handleVideoAudioMsg(singleList, serviceList);
						} else {
							// Every failure path broadcasts an empty list. Receivers then get ("",
							// null), clear the busy flag and send any queued sync.
							broadcastMessage(new ArrayList<AbstractMsgHis>());
							isRequestingUnMessage = false;
							checkNextRequset();
						}
					} else {
						broadcastMessage(new ArrayList<AbstractMsgHis>());
						isRequestingUnMessage = false;
						checkNextRequset();
					}
				} catch (Exception e) {
					broadcastMessage(new ArrayList<AbstractMsgHis>());
					isRequestingUnMessage = false;
					checkNextRequset();
				}
			}
		} else if (even instanceof RequestErrorEvent) {
			RequestErrorEvent errorEvent = (RequestErrorEvent) even;
			if (errorEvent.what == 406) {
				broadcastMessage(new ArrayList<AbstractMsgHis>());
				isRequestingUnMessage = false;
				checkNextRequset();
			}
		}
	}

	protected void saveMsgStamp() {
		DbOperationUtils.getMaxMsgStampFromSingleHis();
		DbOperationUtils.getMaxMsgStampFromGroupHis();
		DbOperationUtils.getMaxMsgStampFromServiceHis();
		DbOperationUtils.getMaxMsgStampFromCircleHis();
	}

	/**
	 * Each list is saved twice: once after marking it NORMAL and marking the user's own messages
	 * read, and again after the module manager may replace it and reset unread state. The module
	 * type comes from the first item, so a list is expected to hold one type.
	 */
	public void broadcastMessage(List<? extends AbstractMsgHis>... msgs) {
		// With no arguments, receivers get ("", null) and conversations are left alone.
		if (msgs==null || msgs.length==0) {
			for (IPushReceiver receiver : receivers) {
				receiver.handlePushMsg("", null);
			}
			return;
		}
		long userId = VPClient.getUserId();
		int emptyCount = 0;
		for (int i = 0; i < msgs.length; i++) {
			if (msgs[i]==null || msgs[i].size()==0) { //对象为空
				emptyCount++;
				continue;
			}
			for (int j = 0; j < msgs[i].size(); j++) {
				AbstractMsgHis msgHis = msgs[i].get(j);
				msgHis.sendState = "NORMAL";
				if (msgHis.fromId == userId && "USER".equalsIgnoreCase(msgHis.fromType)) {
					msgHis.isRead = "Y";
				}
			}
			DbOperationUtils.saveListData2DataBase(msgs[i]);
			String moduleType = "";
			try {
				moduleType = msgs[i].get(0).moduleType;
			} catch (Exception e) {
			}
			// A list without a module type is saved but never passed to receivers. It still counts
			// as non-empty below.
			if(!TextUtils.isEmpty(moduleType)){
				msgs[i] = VPIMClient.getInstance().getChatMouduleTypeManager().broadcastMessageList(moduleType, msgs[i]);
				for (IPushReceiver receiver : receivers) {
					receiver.handlePushMsg(moduleType, msgs[i]);
				}
				VPIMClient.getInstance().getChatMouduleTypeManager().resetUnReadState(moduleType, msgs[i]);
			}
			DbOperationUtils.saveListData2DataBase(msgs[i]);
		}
		// Only when every list is null or empty do receivers get ("", null). Conversations and
		// notifications are then skipped.
		if (emptyCount == msgs.length) {//所有对象都为空
			for (IPushReceiver receiver : receivers) {
				receiver.handlePushMsg("", null);
			}
			return;
		}
		LongSparseArray<? extends AbstractMsgHis>[] array = VPIMClient.getInstance().getChatMouduleTypeManager().getConversationLastestMsg(msgs);
		//更新会话
		VPIMClient.getInstance().getConversationManager().updateConversionDate(array);
		//过滤通知信息
		LongSparseArray<? extends AbstractMsgHis>[] noticeArray = VPIMClient.getInstance().getChatMouduleTypeManager().getNoticeMsgArrays(msgs);
		noticeArray = VPIMClient.getInstance().getChatMouduleTypeManager().getNoticicationLastestMsg(noticeArray, array);
		if (noticeArray!=null && noticeArray.length>0) {
			showMsgNoticication(noticeArray);
		}
	}
	
	protected void showMsgNoticication(LongSparseArray<? extends AbstractMsgHis>[] array) {
		if (array==null || array.length==0) {
			return;
		}
		// The badge count is taken from all entries before filtering, so it can exceed the
		// notifications shown.
		int unReadCount = LauncherBadgeNumberUntil.getUnReadMessageNum(array);
		for (int i = 0; i < array.length; i++) {
			if (array[i]==null || array[i].size()==0) { //对象为空
				continue;
			}
			for (int j = 0; j < array[i].size(); j++) {
				AbstractMsgHis msgHis = array[i].get(array[i].keyAt(j));
				if (msgHis!=null) {
					if ("APC_PHONE_RESPOND".equals(msgHis.msgType) || "APC_PHONE_CALL".equals(msgHis.msgType)) { //隐藏消息类型
						continue;
					}
					// Read, silenced and banned messages get no notification, but still count
					// toward the badge.
					if ((msgHis.isRead != null && "Y".equalsIgnoreCase(msgHis.isRead)) || 
							((msgHis.isSilence!=null && "Y".equalsIgnoreCase(msgHis.isSilence) || 
							VPIMClient.getInstance().getMsgBanNotice(msgHis)))) { 
						continue;
					}
					MsgNoticeUtil.getInstance().showMsgHisNoticication(VPClient.getInstance().getApplicationContext(), msgHis);
				}
			}
		}
		LauncherBadgeNumberUntil.setBadgeNumberExceptXiaoMi(VPClient.getInstance()
				.getApplicationContext(), unReadCount);
	}

	/**
	 * The flag is cleared after the request is sent, so one follow-up covers every push that
	 * arrived during the previous sync.
	 */
	protected void checkNextRequset() {
		if (hasNextRequest) {
			isRequestingUnMessage = true;
			syncMessage();
			hasNextRequest = false;
		}
	}

	protected void broadcastGroupChange(List<MpGroups> groups) {
		if (groups != null && groups.size() > 0) {
			for (MpGroups group : groups) {
				// Only status "I" or "N", in any case, counts as leaving the group. Null groups
				// and other statuses are ignored.
				if (group != null && group.groupStatus != null && (group.groupStatus.equalsIgnoreCase("I") || group.groupStatus.equalsIgnoreCase("N"))) {
					VPIMClient.getInstance().getGroupManager().broadcastGroupExit(group);
				}
			}
		}
	}

}
