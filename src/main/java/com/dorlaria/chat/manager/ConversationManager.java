/*
 * Keeps an in-memory list of chat conversation records in step with the database rows behind them.
 * Writes such as drafts, new messages and deletions go to the database through DbOperationUtils or
 * DBSyncHandler, and most of them then call refreshConversationList. That call reloads up to 100
 * rows on an AsyncTask, replaces hisList in onPostExecute and notifies every registered listener.
 * Two flags coalesce refreshes: while one load runs, further requests only set hasNextRefreshing,
 * and a single follow-up load starts when the current one finishes. Name and avatar are filled per
 * module type (GROUP, SINGLE, PUBLICNO) from group, user and public-account data.
 */
package com.dorlaria.chat.manager;

import android.os.AsyncTask;
import android.support.v4.util.LongSparseArray;
import android.text.TextUtils;

import com.dorlaria.app.VPClient;
import com.dorlaria.beans.gen.AbstractMsgHis;
import com.dorlaria.beans.gen.MpAppHisV;
import com.dorlaria.beans.gen.MpConversationHis;
import com.dorlaria.beans.gen.MpGroupMsgHis;
import com.dorlaria.beans.gen.MpGroups;
import com.dorlaria.chat.util.DbOperationUtils;
import com.dorlaria.db.DBSyncHandler;
import com.dorlaria.utils.StringUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ConversationManager {
	/**
	 * isRefreshing is true from the start of a load until its onPostExecute. hasNextRefreshing
	 * records that at least one more refresh was requested meanwhile, so any number of requests
	 * during a load yield one extra load.
	 */
	private boolean isRefreshing = false;
	private boolean hasNextRefreshing = false;
	private AsyGetConversationList asyGetConversationList;
	private long conversationSize = 100;
	/**
	 * Holds the result of the last completed load. onPostExecute refills it in place, so a
	 * reference returned by getAllConversationHisList sees the new contents.
	 */
	private List<MpConversationHis> hisList = new ArrayList<>();
	private List<MsgRefreshListener> msgRefreshListener = new ArrayList<MsgRefreshListener>();
	public interface MsgRefreshListener {
		void onRefreshFinish();
	}

	/**
	 * 注册数据刷新监听
	 */
	public void registerMsgRefreshListener(MsgRefreshListener listener) {
		// Registration compares by identity, so adding the same instance twice keeps it once.
		if (!msgRefreshListenerRegisted(listener)) {
			msgRefreshListener.add(listener);
		}
	}
	/**
	 * 判断此消息刷新监听是否已注册
	 */
	private boolean msgRefreshListenerRegisted(Object object) {
		for (MsgRefreshListener listener : msgRefreshListener) {
			if (listener == object) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 注销数据刷新监听
	 */
	public void unregisterMsgRefreshListener(MsgRefreshListener listener) {
		// Only the first identical entry is removed; registration prevents duplicates, so there is
		// at most one.
		for (int i = 0; i < msgRefreshListener.size(); i++) {
			MsgRefreshListener temp = msgRefreshListener.get(i);
			if (temp == listener) {
				msgRefreshListener.remove(i);
				break;
			}
		}
	}

	/**
	 * Example: calls A, B and C arrive while idle. A starts a load, and B and C only set
	 * hasNextRefreshing. When A's load finishes, checkNextRefresh starts exactly one more load.
	 */
	public void refreshConversationList() {
		if (!isRefreshing) {
			isRefreshing = true;
			asyGetConversationList = new AsyGetConversationList();
			asyGetConversationList.execute();
			hasNextRefreshing = false;
		} else {
			hasNextRefreshing = true;
		}
	}

	/**
	 * Called from onPostExecute after isRefreshing was cleared. It sets the flag again so that
	 * requests arriving during the follow-up load are queued once more.
	 */
	private void checkNextRefresh() {
		if (hasNextRefreshing) {
			isRefreshing = true;
			asyGetConversationList = new AsyGetConversationList();
			asyGetConversationList.execute();
			hasNextRefreshing = false;
		}
	}

	public String getDraft(String contactType, long contactId) {
		String text = "";
		// Returns "" when the contact type is null, the id is 0 or no stored conversation exists;
		// otherwise returns the stored draft field as is.
		if (contactType == null || contactId == 0) {
			return text;
		}
		MpConversationHis his = DbOperationUtils.getMpConversationHisByCId(contactType, contactId);
		if (his != null) {
			text = his.draft;
		}
		return text;
	}

	/**
	 * 更新草稿
	 */
	public void updateDraft(String contactType, long contactId, String contactName, String contactAvatar, String moudleType, long specialFlag, String draft, long msgStamp) {
		// A null module type, a zero id, a null draft or an empty contact type ends the call with
		// no change; an empty draft string still passes.
		if (moudleType == null || contactId == 0 || draft == null || TextUtils.isEmpty(contactType)) {
			return;
		}
		MpConversationHis his = DbOperationUtils.getMpConversationHisByCId(contactType, contactId);
		// With no stored conversation, an empty draft means there is nothing to keep, so no row is
		// created.
		if (his == null && TextUtils.isEmpty(draft)) {
			return;
		}
		if (his == null) {
			// A new record gets an empty display text, and its lastUpdateDate equals its creation
			// time.
			his = getNewMpConversationHis(contactType, contactId, contactName, contactAvatar, moudleType, specialFlag, "", draft, msgStamp);
		} else {
			// noticeMsgId is reset to 0 whenever the draft is edited on an existing conversation.
			his.noticeMsgId = 0;
			his.contactName = contactName;
			if (!TextUtils.isEmpty(draft)) {//设置草稿
				// Switching to a different non-empty draft sets lastUpdateDate to now, which moves
				// the conversation up in the list ordered by LAST_UPDATE_DATE. Saving the same
				// text leaves the order alone.
				if (!draft.equals(his.draft)) {
					his.lastUpdateDate = new Date();
				}
			} else {//取消草稿
				// Clearing the draft restores lastUpdateDate to the last message's sendDate, so
				// the conversation returns to its message-time position.
				his.lastUpdateDate = his.sendDate;
			}
			his.draft = draft;
			if (msgStamp != 0) {
				his.lastMsgStamp = msgStamp;
			}
		}
		if (his == null) {
			return;
		}
		// The record is pushed before the refresh is requested, so the reload can pick it up.
		DBSyncHandler.push(8, his);
		refreshConversationList();
	}

	/**
	 * 新建一个会话
	 */
	public MpConversationHis getNewMpConversationHis(String contactType, long contactId, String contactName, String contactAvatar, String mouduleType, long specialFlag, String displayName, String draft, long msgStamp) {
		// Returns null when the module type is null or contactId is 0. Nothing is saved here; the
		// caller persists the record.
		MpConversationHis mpConversationHis = null;
		if (mouduleType != null && contactId != 0) {
			mpConversationHis = new MpConversationHis();

			// cId joins type and id with an underscore, so type "G" and id 42 give "G_42".
			// getMpConversationHis builds the same format, and deleteConversation matches cached
			// entries on it.
			mpConversationHis.cId = contactType + "_" + contactId;
			mpConversationHis.msgId = 0;
			mpConversationHis.clientId = "";
			mpConversationHis.contactId = contactId;
			mpConversationHis.contactType = contactType;
			mpConversationHis.moduleType = mouduleType;
			mpConversationHis.msgType = "TEXT";
			mpConversationHis.sendDate = new Date();
			mpConversationHis.sendState = "NORMAL";
			mpConversationHis.specialFlag = specialFlag;
			mpConversationHis.displayText = displayName;
			mpConversationHis.contactAvatar = contactAvatar;
			mpConversationHis.contactName = contactName;
			mpConversationHis.draft = draft;
			mpConversationHis.lastUpdateDate = mpConversationHis.sendDate;
			// isTop and banNotice are stored as "Y"/"N" strings, and the load query sorts on
			// IS_TOP being 'Y'.
			mpConversationHis.isTop = VPIMClient.getInstance().getIsMsgTop(mpConversationHis.contactId,mpConversationHis.contactType)?"Y":"N";
			mpConversationHis.banNotice = VPIMClient.getInstance().getMsgBanNotice(mpConversationHis.contactId,mpConversationHis.contactType)?"Y":"N";
			// Module types are compared case-insensitively. Group data replaces the passed name
			// and avatar only when the group row exists.
			if (mpConversationHis.moduleType.equalsIgnoreCase("GROUP")) {//群设置群名称和头像
				MpGroups group = DbOperationUtils.getGroupsByGroupId(mpConversationHis.contactId);
				if (group != null) {
					mpConversationHis.contactAvatar = group.groupAvatar;
					mpConversationHis.contactName = group.groupName;
				}
				MpGroupMsgHis MpGroupMsgHis = DbOperationUtils.getAtGroupMsgByGroupId(mpConversationHis.contactId);
				if (MpGroupMsgHis != null){
					mpConversationHis.noticeMsgId = MpGroupMsgHis.msgId;
				} else {
					mpConversationHis.noticeMsgId = 0;
				}
			} else if (mpConversationHis.moduleType.equalsIgnoreCase("SINGLE")) { //单聊设置头像和名称
				// For single chats, the user-info values always replace the passed name and
				// avatar.
				mpConversationHis.contactAvatar = VPClient.getInstance().getUserInfoManager().getAvatar(mpConversationHis.contactId);
				mpConversationHis.contactName = VPClient.getInstance().getUserInfoManager().getName(mpConversationHis.contactId);
			} else if (mpConversationHis.moduleType.equalsIgnoreCase("PUBLICNO")) { //公众号设置头像和名字
				MpAppHisV appHis = DbOperationUtils.getMpAppHisV(mpConversationHis.contactId);
				if (appHis != null) {
					mpConversationHis.contactAvatar = appHis.appLogo;
					mpConversationHis.contactName = appHis.appName;
				}
			}
			// A zero stamp leaves lastMsgStamp at its default.
			if (msgStamp != 0) {
				mpConversationHis.lastMsgStamp = msgStamp;
			}
		}

		return mpConversationHis;
	}

	/**
	 * 通过同步群信息修改会话的群名称和群头像
	 */
	public void updateConversationHisAfterSyncGroup(List<MpGroups> groups) {
		if (groups == null || groups.size() == 0) {
			return;
		}
		if (hisList == null || hisList.size()==0){
			return;
		}
		for (int i=0; i<hisList.size(); i++){
			MpConversationHis his = hisList.get(i);
			// Only GROUP entries are matched; other conversations keep their names.
			if (his.moduleType.equalsIgnoreCase("GROUP")) {//群设置群名称和头像
				for (int j =0; j< groups.size(); j++){
					if (his.contactId == groups.get(j).groupId){
						his.contactAvatar = groups.get(j).groupAvatar;
						his.contactName = groups.get(j).groupName;
						// The matched group is removed from the caller's list so later entries
						// search fewer items. As a result, the list the caller passed in is
						// modified.
						groups.remove(j);
						break;
					}
				}
			}
		}
		// Listeners are notified without a database reload, because the cached records were edited
		// in place.
		if (msgRefreshListener != null && msgRefreshListener.size() > 0){
			for (int i = 0; i < msgRefreshListener.size(); i++) {
				MsgRefreshListener listener = msgRefreshListener.get(i);
				listener.onRefreshFinish();
			}
		}
	}

	public void clear() {
		// A cancelled AsyncTask does not reach onPostExecute. Resetting both flags ensures that no
		// follow-up load starts later.
		if (asyGetConversationList != null) {
			asyGetConversationList.cancel(true);
		}
		hasNextRefreshing = false;
		msgRefreshListener = null;
		hisList = null;
		isRefreshing = false;
	}

	/**
	 * doInBackground runs on a worker thread. onPostExecute runs on the main thread, where the
	 * cache and listeners are touched.
	 */
	class AsyGetConversationList extends AsyncTask<Integer, Object, List<MpConversationHis>> {

		@Override
		protected List<MpConversationHis> doInBackground(Integer... params) {
			List<MpConversationHis> list = new ArrayList<>();
			try {
				// A null DAO manager yields a null result, and onPostExecute then empties the
				// cache.
				if (VPClient.getInstance().getDaoManager() == null) {
					return null;
				}
				// Top conversations come first, then the newest LAST_UPDATE_DATE, capped at
				// conversationSize (100) rows. If the query throws, the empty list created above
				// is returned.
				list = VPClient.getDao(MpConversationHis.class)
						.queryBuilder()
						.orderByRaw("IS_TOP is 'Y' desc")
						.orderBy("LAST_UPDATE_DATE", false)
						.limit(conversationSize)
						.query();
			} catch (Exception e) {
				e.printStackTrace();
			}
			VPIMClient clienet = VPIMClient.getInstance();
			if (list != null && list.size() > 0) {
				for (int i = 0; i < list.size(); i++) {
					MpConversationHis mpConversationHis = list.get(i);
					// Unread count, mute and top flags are recomputed for each row on every load
					// instead of being taken from the stored columns.
					mpConversationHis.newmsgCount = VPIMClient.getInstance().getChatMouduleTypeManager().getUnReadCount(mpConversationHis.contactId, mpConversationHis.moduleType);
					mpConversationHis.banNotice = clienet.getMsgBanNotice(mpConversationHis.contactId,mpConversationHis.contactType)?"Y":"N";
					mpConversationHis.isTop = clienet.getIsMsgTop(mpConversationHis.contactId,mpConversationHis.contactType)?"Y":"N";
					// SINGLE rows keep their stored name and avatar during a load.
					if (mpConversationHis.moduleType.equalsIgnoreCase("GROUP")) {//设置群名称 和群头像
						MpGroups group = DbOperationUtils.getGroupsByGroupId(mpConversationHis.contactId);
						if (group != null) {
							mpConversationHis.contactAvatar = group.groupAvatar;
							mpConversationHis.contactName = group.groupName;
						}
					}
					if (mpConversationHis.moduleType.equalsIgnoreCase("PUBLICNO")) {//设置公众号名称和头像
						MpAppHisV appHis = DbOperationUtils.getMpAppHisV(mpConversationHis.contactId);
						if (appHis != null) {
							mpConversationHis.contactAvatar = appHis.appLogo;
							mpConversationHis.contactName = appHis.appName;
						}
					}
				}
			}
			return list;
		}

		@Override
		protected void onPostExecute(List<MpConversationHis> result) {
			if (hisList != null) {
				// The cache is cleared and refilled rather than reassigned, so existing references
				// stay valid.
				hisList.clear();
				if (result != null) {
					hisList.addAll(result);
				}
			}
			if (msgRefreshListener != null && msgRefreshListener.size() > 0) {
				for (int i = 0; i < msgRefreshListener.size(); i++) {
					MsgRefreshListener listener = msgRefreshListener.get(i);
					listener.onRefreshFinish();
				}
			}
			// The flag is cleared before checkNextRefresh, so a queued request can start a new
			// load.
			isRefreshing = false;
			checkNextRefresh();
		}
	}

	/**
	 * Deletes from the database first. Then it removes only the first cached entry with the same
	 * cId. Listeners are not notified.
	 */
	public void deleteConversation(MpConversationHis mpConversationHis) {
		if (mpConversationHis == null) {
			return;
		}
		DbOperationUtils.deleteConversation(mpConversationHis);
		if (hisList == null || hisList.size() == 0) {
			return;
		}
		for (int i=0; i<hisList.size(); i++) {
			MpConversationHis his = hisList.get(i);
			// TextUtils.equals also treats two null cIds as equal.
			if (TextUtils.equals(mpConversationHis.cId, his.cId)){
				hisList.remove(i);
				break;
			}
		}
	}

	/**
	 * 更新一个会话的时间
	 */
	public void updateConversionDate(AbstractMsgHis msg) {
		if (msg == null) {
			return;
		}
		// Pushes one record through DBSyncHandler; the array overload saves whole batches instead.
		MpConversationHis his = getMpConversationHis(msg);
		if (his != null) {
			DBSyncHandler.push(8, his);
			refreshConversationList();
		}
	}

	/**
	 * 更新多个会话的时间
	 */
	public void updateConversionDate(LongSparseArray[] items) {
		if (items == null || items.length == 0) {
			return;
		}
		// Each non-empty array is saved as its own batch and requests its own refresh. Those
		// requests coalesce into at most one extra load.
		for (int i = 0; i < items.length; i++) {
			LongSparseArray item = items[i];
			if (item == null || item.size() == 0) {
				continue;
			}
			updateConversionData(item);
		}
	}

	/**
	 * 更新多个会话的时间
	 */
	public void updateConversionData(LongSparseArray items) {
		if (items == null || items.size() == 0) {
			return;
		}
		int size = items.size();
		// This local list shadows the cached hisList field; the cache changes only through the
		// refresh.
		List<MpConversationHis> hisList = new ArrayList<>();
		for (int i = 0; i < size; i++) {
			// Values must be AbstractMsgHis; keys serve only to reach them.
			AbstractMsgHis msg = (AbstractMsgHis) items.get(items.keyAt(i));
			MpConversationHis his = getMpConversationHis(msg);
			if (his != null) {
				hisList.add(his);
			}
		}
		// Null records are skipped, and getMpConversationHis returns null only for a null message.
		DbOperationUtils.saveListData2DataBase(hisList);
		refreshConversationList();
	}

	public MpConversationHis getMpConversationHis(AbstractMsgHis msg) {
		// Loads the stored record for the message's contact, or starts a blank one, and overwrites
		// the message-derived fields without saving. Draft is never touched, so an existing draft
		// survives.
		if (msg == null) {
			return null;
		}
		MpConversationHis mpConversationHis = DbOperationUtils.getMpConversationHisByCId(VPIMClient.getInstance().getChatMouduleTypeManager().getContactType(msg), VPIMClient.getInstance().getChatMouduleTypeManager().getContactId(msg));
		if (mpConversationHis == null) {
			mpConversationHis = new MpConversationHis();
		}
		mpConversationHis.sendDate = msg.sendDate==null?new Date():msg.sendDate;
		// lastUpdateDate follows the message time, replacing any newer timestamp that updateDraft
		// set.
		mpConversationHis.lastUpdateDate = mpConversationHis.sendDate;
		mpConversationHis.cId = VPIMClient.getInstance().getChatMouduleTypeManager().getContactType(msg) + "_" + VPIMClient.getInstance().getChatMouduleTypeManager().getContactId(msg);
		mpConversationHis.msgId = msg.msgId;
		mpConversationHis.clientId = msg.clientId;
		mpConversationHis.contactId = VPIMClient.getInstance().getChatMouduleTypeManager().getContactId(msg);
		mpConversationHis.contactType = VPIMClient.getInstance().getChatMouduleTypeManager().getContactType(msg);
		mpConversationHis.displayText = msg.displayText;
		mpConversationHis.moduleType = msg.moduleType;
		mpConversationHis.msgType = msg.msgType;
		mpConversationHis.sendState = msg.sendState;
		mpConversationHis.specialFlag = msg.specialFlag;
		// attribute holds the sender id as text, so fromId 7 gives "7".
		mpConversationHis.attribute = String.valueOf(msg.fromId);
		mpConversationHis.isTop = VPIMClient.getInstance().getIsMsgTop(mpConversationHis.contactId,mpConversationHis.contactType)?"Y":"N";
		mpConversationHis.banNotice = VPIMClient.getInstance().getMsgBanNotice(mpConversationHis.contactId,mpConversationHis.contactType)?"Y":"N";
		// With an empty module type, name and avatar keep their stored values, or stay unset on a
		// new record.
		if (!StringUtils.isNullOrEmpty(msg.moduleType)) {
			if (msg.moduleType.equalsIgnoreCase("GROUP")) {//群设置群名称和头像
				// Group lookups here use msg.groupId, not contactId.
				MpGroups group = DbOperationUtils.getGroupsByGroupId(msg.groupId);
				if (group != null) {
					mpConversationHis.contactAvatar = group.groupAvatar;
					mpConversationHis.contactName = group.groupName;
				}
				MpGroupMsgHis MpGroupMsgHis = DbOperationUtils.getAtGroupMsgByGroupId(msg.groupId);
				if (MpGroupMsgHis != null){
					mpConversationHis.noticeMsgId = MpGroupMsgHis.msgId;
				} else {
					mpConversationHis.noticeMsgId = 0;
				}
			} else if (msg.moduleType.equalsIgnoreCase("SINGLE")) { //单聊设置头像和名称
				mpConversationHis.contactAvatar = VPClient.getInstance().getUserInfoManager().getAvatar(mpConversationHis.contactId);
				mpConversationHis.contactName = VPClient.getInstance().getUserInfoManager().getName(mpConversationHis.contactId);
			} else if (msg.moduleType.equalsIgnoreCase("PUBLICNO")) { //公众号设置头像和名字
				MpAppHisV appHis = DbOperationUtils.getMpAppHisV(mpConversationHis.contactId);
				if (appHis != null) {
					mpConversationHis.contactAvatar = appHis.appLogo;
					mpConversationHis.contactName = appHis.appName;
				}
			}
		}
		mpConversationHis.sourceCode = msg.sourceCode;
		mpConversationHis.sourceId = msg.sourceId;
		// A zero stamp keeps the previous lastMsgStamp.
		if (msg.msgStamp != 0) {
			mpConversationHis.lastMsgStamp = msg.msgStamp;
		}
		return mpConversationHis;
	}

	public List<MpConversationHis> getAllConversationHisList(){
		// Returns the live cached list, which is null after clear().
		return hisList;
	}
}
