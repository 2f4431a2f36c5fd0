/*
 * Manages chat groups by sending numbered server requests through VPClient and handling their
 * replies. The replies arrive as EventBus events, and GroupManager reports them to three lists of
 * registered listeners and one single membership-check listener. Group creation first validates
 * the selected contacts, prepends the current user, then sends users, departments and a generated
 * name; the reply goes to the create listeners. Group sync sends the stored last-sync time, then
 * writes the returned groups into conversations and the local database and notifies the change
 * listeners. Preference queries save the returned rows and notify the preference listeners.
 */
package com.dorlaria.chat.manager;

import android.support.v4.util.LongSparseArray;
import android.text.TextUtils;

import com.android.volley.NoConnectionError;
import com.j256.ormlite.android.AndroidDatabaseConnection;
import com.j256.ormlite.dao.Dao;
import com.dorlaria.R;
import com.dorlaria.app.VPClient;
import com.dorlaria.beans.gen.MpConversationHis;
import com.dorlaria.beans.gen.MpDepartments;
import com.dorlaria.beans.gen.MpGroupMembers;
import com.dorlaria.beans.gen.MpGroupMsgHis;
import com.dorlaria.beans.gen.MpGroupPreference;
import com.dorlaria.beans.gen.MpGroups;
import com.dorlaria.beans.gen.MpUsers;
import com.dorlaria.chat.util.DbOperationUtils;
import com.dorlaria.contact.beans.SelectedModel;
import com.dorlaria.db.ClientIdGen;
import com.dorlaria.db.DBSyncHandler;
import com.dorlaria.request.RequestCompleteEvent;
import com.dorlaria.request.RequestErrorEvent;
import com.dorlaria.utils.LogUtils;
import com.dorlaria.utils.SharedPreferencesUtils;
import com.dorlaria.utils.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 创建群管理操作
 */

public class GroupManager {
    /**
     * Create listeners, called from the last registered to the first; dispatch stops at the first
     * one that returns true.
     */
    private List<GroupCreateListener>groupCreatelistener;
    /**
     * Change listeners, called from the last registered to the first; every listener is called
     * whatever it returns.
     */
    private List<GroupChangeListener>groupChangelistener;
    /**
     * Holds only the listener passed to the most recent membership check, so a later check
     * replaces an earlier one before its reply arrives.
     */
    private CheckUserIsMemberListener checkUserIsMemberListener;
    /**
     * Preference listeners, called from the last registered to the first; dispatch stops at the
     * first one that returns true.
     */
    private List<GroupPrefChangelistener>groupPrefChangelistener;

    //同步群组时,会话没有的群组消息
    private LongSparseArray<MpGroupMsgHis> arrayMsgHis=new LongSparseArray<>();

    public GroupManager() {
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        groupCreatelistener =new ArrayList<>();
        groupChangelistener =new ArrayList<>();
        groupPrefChangelistener=new ArrayList<>();
    }

    /**
     * 人员选择接口拿到的人员
     * @param selectedModels
     * @param groupType
     */
    public void createGroupWithUsers(List<SelectedModel> selectedModels, String groupType, long
            orgId) {
        // Validation runs on the caller's list before the current user is added, so a PERSONAL
        // group needs two selected entries besides the user.
        boolean checkPass = VPIMClient.getInstance().getGroupManager().checkSelectContact4CreateGroup(selectedModels,groupType);
        if (checkPass) {
            List<MpUsers> users = new ArrayList<MpUsers>();
            List<MpDepartments> depts = new ArrayList<MpDepartments>();
            StringBuffer groupName = new StringBuffer();
            SelectedModel model=new SelectedModel();
            model.setContactId(VPClient.getUserId());
            model.setType("USER");
            model.setName(VPClient.getInstance().getCurrentUser().userName);
            // The current user is inserted at index 0 of the caller's own list, so it becomes a
            // member and its name leads the group name; the caller sees the extra entry
            // afterwards.
            selectedModels.add(0,model);
            for (int i=0;i< selectedModels.size(); i++) {
                SelectedModel data =selectedModels.get(i);
                // In PERSONAL groups only USER or EMP entries become members; any other entry,
                // including one with a null type, is skipped and adds nothing to the name.
                if (groupType.equals("PERSONAL")) {
                    if (data.getType() != null && (data.getType().equalsIgnoreCase("USER") ||
                            data.getType().equalsIgnoreCase("EMP"))) {
                        MpUsers user = new MpUsers();
                        user.userId = data.getContactId();
                        users.add(user);
                    } else {
                        continue;
                    }
                }
                // In ORG groups, DEPT entries become departments, and other non-null types are
                // skipped. An entry with a null type is not added as a member, but its name still
                // goes into the group name.
                if (groupType.equals("ORG")) {
                    if (data.getType() != null && (data.getType().equalsIgnoreCase("USER") ||
                            data.getType().equalsIgnoreCase("EMP"))) {
                        MpUsers user = new MpUsers();
                        user.userId = data.getContactId();
                        users.add(user);
                    } else if (data.getType() != null && data.getType().equalsIgnoreCase("DEPT")) {
                        MpDepartments dept = new MpDepartments();
                        dept.deptId = data.getModelId();
                        dept.deptName = data.getName();
                        depts.add(dept);
                    } else if (data.getType() != null) {
                        continue;
                    }
                }
                // The name grows only while it is shorter than 20 chars. Example: with 8-char
                // names the first two give 18 chars, the third makes 27, which is cut to 19 chars
                // plus "..." (22), and later names are skipped.
                if(groupName.length()<20){
                    if(!TextUtils.isEmpty(data.getName())){
                        // The separator is left off only for the entry at the last index; if that
                        // entry was skipped by a continue, the previous name keeps its trailing
                        // separator.
                        if(i==selectedModels.size()-1) {
                            groupName.append(data.getName());
                        }else
                        groupName.append(data.getName() + "、");
                    }
                    if (groupName.length() > 20) {
                        groupName = new StringBuffer(groupName.subSequence(0, 19));
                        groupName.append("...");
                    }
                }
            }
            // PERSONAL groups always use the current user's own org id, so the orgId argument only
            // matters for ORG groups.
            long realOrgId = groupType.equals("PERSONAL") ?
                    VPClient.getInstance().getCurrentUser().orgId : orgId;
            // Request 145 returns asynchronously; onEventCreateGroupWithUser handles the reply and
            // reports it to the create listeners.
            VPClient.sendRequest(145,
                    "users", users,
                    "depts", depts,
                    "groupType", groupType,
                    "groupName",groupName.toString(),
                    "userId", VPClient.getUserId(),
                    "orgId", realOrgId);
        } else {
            LogUtils.e("GroupManager.createGroupWithUsers.params list is enpty or groupType(" +
                    groupType + " is empty");
            // Validation failures are reported through the same fail callback used for server
            // errors, so listeners cannot tell the two apart.
            broadcastGroupCreateFailResult(VPClient.getInstance().getApplicationContext()
                    .getString(R.string.chat_info_select_contact_error));
        }
    }


    /**
     * 同步群信息列表
     */
    public void updateGroupList() {
        // The sync time is stored per user id, so switching users does not reuse another user's
        // time; 0 is sent when nothing is stored yet.
        long lastSyncTime = SharedPreferencesUtils.getLong("SYNCGROUP.lastSyncTime_" + VPClient.getUserId(), 0);
        // onEventSyncGroup handles the reply to request 225 and stores the returned lastSyncTime
        // under the same key for the next call.
        VPClient.sendRequest(225,
                "userId", VPClient.getUserId(),
                "lastSyncTime", lastSyncTime);
    }

    /**
     *接受加群邀请
     * @param userId
     * @param groupId
     */
    public void allowJoinGroup(long userId, long groupId) {
        // The reply to request 227 is handled by onEventAllowJoinGroup, which reports it through
        // the create listeners.
        VPClient.sendRequest(227, "userId", userId, "groupId",
                groupId);
    }

    /**
     * Matching uses reference identity (==), not equals, so two equal but distinct listener
     * objects can both be registered.
     */
    private boolean isGroupCreateListenerRegisted(Object observer) {
        for (GroupCreateListener listener:groupCreatelistener) {
            if(listener==observer) {
                return true;
            }
        }
        return false;
    }

    //注册mpgroup监听者
    public void registerGroupCreateLsitener(GroupCreateListener observer) {
        // Registering the same object twice has no effect, so a listener is never called twice for
        // one broadcast.
        if (!isGroupCreateListenerRegisted(observer)) {
            groupCreatelistener.add(observer);
        }
    }

    /**
     * Only the first identical entry is removed; an observer that is not registered is ignored.
     */
    public void unregisterGroupCreateListener(GroupCreateListener observer) {
        for (int i = 0; i < groupCreatelistener.size(); i++) {
            if (groupCreatelistener.get(i) ==(observer)) {
                groupCreatelistener.remove(i);
                break;
            }
        }

    }

    /**
     * Matching uses reference identity, the same as the create-listener check.
     */
    private boolean isGroupChangeListenerRegisted(Object observer) {
        for (GroupChangeListener listener:groupChangelistener) {
            if(listener==observer) {
                return true;
            }
        }
        return false;
    }

    //注册mpgroup监听者
    public void registerGroupChangeListener(GroupChangeListener observer) {
        if (!isGroupChangeListenerRegisted(observer)) {
            groupChangelistener.add(observer);
        }
    }

    /**
     * The loop stops after the first match, which is enough because registration prevents
     * duplicates.
     */
    public void unregisterGroupChangeListener(GroupChangeListener observer) {
        for (int i = 0; i < groupChangelistener.size(); i++) {
            if (groupChangelistener.get(i) ==(observer)) {
                groupChangelistener.remove(i);
                break;
            }
        }

    }

    /**
     * Matching uses reference identity, the same as the other registration checks.
     */
    private boolean isGroupPrefChangeListenerRegisted(Object observer) {
        for (GroupPrefChangelistener listener: groupPrefChangelistener) {
            if(listener==observer) {
                return true;
            }
        }
        return false;
    }

    //注册mpgroup监听者
    public void registerGroupPrefChangeLsitener(GroupPrefChangelistener observer) {
        if (!isGroupPrefChangeListenerRegisted(observer)) {
            groupPrefChangelistener.add(observer);
        }
    }

    /**
     * Removes the first identical entry only; unknown observers are ignored.
     */
    public void unregisterGroupPrefChangeListener(GroupPrefChangelistener observer) {
        for (int i = 0; i < groupPrefChangelistener.size(); i++) {
            if (groupPrefChangelistener.get(i) ==(observer)) {
                groupPrefChangelistener.remove(i);
                break;
            }
        }

    }

    /**
     * No threadMode is given, so EventBus uses its default and calls this on the thread that
     * posted the event. The Object parameter means every event arrives here and is filtered by
     * type and request code 227.
     */
    @Subscribe
    public void onEventAllowJoinGroup(Object event) {
        if (event instanceof RequestCompleteEvent) {
            RequestCompleteEvent requestEvent = (RequestCompleteEvent) event;
            if (requestEvent.what == 227) {
                HashMap<String, Object> result = (HashMap<String, Object>) requestEvent.response;
                //回执结果处理
                if (result != null && result.size() > 0) {
                    //广播成功收到结果
                    MpGroups group = (MpGroups) result.get("group");
                    // A successful join is reported through the create-success callback with the
                    // returned group and members, the same way as a newly created group.
                    List<MpGroupMembers> members = (List<MpGroupMembers>) result.get("members");
                    broadcastGroupCreateSuccessResult(group, members);
                } else {
                    //广播收到失败结果
                    broadcastGroupCreateFailResult(VPClient.getInstance().getApplicationContext()
                            .getString(R.string.request_error_allow_join_group));
                }
            }
        } else if (event instanceof RequestErrorEvent) {
            // A NoConnectionError replaces any server message with the no-network text. A blank
            // message is then replaced with the join-error text. The change is made on the event
            // object itself.
            RequestErrorEvent errorEvent = (RequestErrorEvent) event;
            if (errorEvent.what == 227) {
                if (errorEvent!= null && errorEvent.exception != null &&
                        (errorEvent.exception instanceof NoConnectionError)) {
                    errorEvent.errMsg = VPClient.getInstance().getApplicationContext().getString
                            (R.string.request_nonetwork);
                }
                if (errorEvent.errMsg == null || errorEvent.errMsg.trim().equals("")) {
                    errorEvent.errMsg = VPClient.getInstance().getApplicationContext()
                            .getString(R.string.request_error_allow_join_group);
                }
                //广播失败原因
                broadcastGroupCreateFailResult(errorEvent.errMsg);
            }
        }
    }


    /**
     * Runs on the main thread and reacts only to request code 145 from createGroupWithUsers; other
     * events pass through unchanged.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventCreateGroupWithUser(Object event) {
        if (event instanceof RequestCompleteEvent) {
            RequestCompleteEvent requestEvent = (RequestCompleteEvent) event;
            if (requestEvent.what == 145) {
                HashMap<String, Object> result = (HashMap<String, Object>) requestEvent.response;
                //回执结果处理
                if (result != null && result.size() > 0) {
                    //广播成功收到结果
                    MpGroups group = (MpGroups) result.get("group");
                    // An empty or null response map counts as failure even though the request
                    // completed.
                    List<MpGroupMembers> members = (List<MpGroupMembers>) result.get("members");
                    broadcastGroupCreateSuccessResult(group, members);
                } else {
                    //广播收到失败结果
                    broadcastGroupCreateFailResult(VPClient.getInstance().getApplicationContext()
                            .getString(R.string.request_error_create_group_with_user));
                }
            }
        } else if (event instanceof RequestErrorEvent) {
            RequestErrorEvent errorEvent = (RequestErrorEvent) event;
            if (errorEvent.what == 145) {
                // Same message rules as the join handler, but a blank message falls back to the
                // generic request-error text.
                if (errorEvent != null && errorEvent.exception != null && (errorEvent
                        .exception instanceof NoConnectionError)) {
                    errorEvent.errMsg = VPClient.getInstance().getApplicationContext().getString
                            (R.string.request_nonetwork);
                }
                if (errorEvent.errMsg == null || errorEvent.errMsg.trim().equals("")) {
                    errorEvent.errMsg = VPClient.getInstance().getApplicationContext().getString
                            (R.string.request_error);
                }
                //广播失败原因
                broadcastGroupCreateFailResult(errorEvent.errMsg);
            }
        }
    }

    //TODO 同步群组信息/同步群组服务消息
    /*
     * @description  using for listener requestEvent to handle the result
     * @param event
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventSyncGroup(Object event) {
        // Sync reply order: update conversations for the returned groups, save the new sync time,
        // resolve pending group messages, then apply dissolved and removed groups before notifying
        // listeners.
        if (event instanceof RequestCompleteEvent) {
            RequestCompleteEvent requestEvent = (RequestCompleteEvent) event;
            if (requestEvent.what == 225) {
                HashMap<String, Object> result = (HashMap<String, Object>) requestEvent.response;
                //回执结果处理
                if (result != null && result.size() > 0) {
                    List<MpGroups> groupList = (List<MpGroups>) result.get("groups");
                    List<MpGroups> invalideGroups = (List<MpGroups>) result.get("invalideGroups");
                    List<MpGroups> removeGroups = (List<MpGroups>) result.get("removeGroups");
                    VPIMClient.getInstance().getConversationManager()
                            .updateConversationHisAfterSyncGroup(groupList);
                    // The stored value becomes the lastSyncTime sent by the next updateGroupList
                    // call.
                    long lastSyncTime = ((Long) result.get("lastSyncTime")).longValue();
                    SharedPreferencesUtils.setLong("SYNCGROUP.lastSyncTime_" + VPClient.getUserId(), lastSyncTime);
                    //处理群组是否存在
                    checkGroups(arrayMsgHis);
                    // The pending-message array is passed to checkGroups and then emptied, so each
                    // sync reply handles the messages gathered up to that point only once.
                    arrayMsgHis.clear();
                    //处理被踢的群,用户被移除的群
                    disposeInvalideGroups(invalideGroups);
                    // Both dispose methods also broadcast a change when their list is non-empty,
                    // so listeners may get several onGroupChange calls for one sync.
                    disposeRemoveGroups(removeGroups);
                    //通知界面
                    if (groupList != null && groupList.size() > 0 || invalideGroups != null &&
                            invalideGroups.size() > 0 ||
                            removeGroups != null&&removeGroups.size()>0) {
                        broadcastGroupChange();
                    }
                }
            }
        } else if (event instanceof RequestErrorEvent) {
            // Sync errors are only logged after choosing a message; no listener is told.
            RequestErrorEvent errorEvent = (RequestErrorEvent) event;
            if (errorEvent.what == 225) {
                if (errorEvent != null && errorEvent.exception != null && (errorEvent
                        .exception instanceof NoConnectionError)) {
                    errorEvent.errMsg = VPClient.getInstance().getApplicationContext().getString
                            (R.string.request_nonetwork);
                }
                if (errorEvent.errMsg == null || errorEvent.errMsg.trim().equals("")) {
                    errorEvent.errMsg = VPClient.getInstance().getApplicationContext().getString(R
                            .string.request_error_syncgroup);
                }
                LogUtils.e(errorEvent.errMsg);
            }
        }
    }

    //判断群组是否存在,不存在的群组存入会话表
    public void checkGroups(LongSparseArray arrayMsgHis){

        // A null or empty array returns early, which also skips the extra updateGroupList request
        // below.
        if (arrayMsgHis == null || arrayMsgHis.size() == 0)
            return;

        LongSparseArray<MpGroupMsgHis> groupMsgHis=new LongSparseArray<>();//保存群组会话
        for (int i = 0; arrayMsgHis!=null&&i < arrayMsgHis.size(); i++) {
            // Entries are read by key index, so the array's order of keys decides the order in
            // which messages are checked.
            MpGroupMsgHis  his= (MpGroupMsgHis) arrayMsgHis.get(arrayMsgHis.keyAt(i));

            // Messages whose group is already in the local database are written to the
            // conversation table at once; the others are kept in the arrayMsgHis field until a
            // group sync returns.
            MpGroups group= DbOperationUtils.getGroupsByGroupId(his.groupId);
            if (group!=null) {//数据库里有群组;跟会话消息一起处理
                groupMsgHis.put(his.groupId, his);
            }else//没有群组消息;请求群组,然后在跟会话消息一起存进数据库
                this.arrayMsgHis.put(his.groupId,his);
        }
        //存储群组会话
        VPIMClient.getInstance().getConversationManager().updateConversionData(groupMsgHis);
        //请求后台群组信息,存储到数据库并同步到会话
        updateGroupList();
    }

    /**
     * 当群信息更新的时候，需要更新会话列表的会话title
     * @param group
     */
    public void updateGroupsName4ConversationList(MpGroups group) {
        // 更新所有会话该群信息中条目的groupName
        if (group == null) {
            // A null group returns at once, so nothing is written and the message list is not
            // refreshed.
            return;
        }
        // Looks up the conversation by type "GROUP" and group id; a group without a conversation
        // is left unchanged.
        MpConversationHis conversation = DbOperationUtils.getMpConversationHisByCId
                ("GROUP", group.groupId);
        if (conversation != null) {
            conversation.contactName = group.groupName;
            // The renamed conversation is queued with DBSyncHandler under code 8, and the visible
            // list is then refreshed.
            DBSyncHandler.push(8, conversation);
            VPIMClient.getInstance().refreshMessageList();
        }
    }


    /**
     * Listeners run from the newest registration to the oldest, and the first one returning true
     * hides the result from older listeners.
     */
    public void broadcastGroupCreateSuccessResult(MpGroups group,List<MpGroupMembers> member) {
        //TODO 按照listener的注册顺序从后向前，切实现某一listener消费后不影响其他listener时，记得return true
        if (groupCreatelistener != null && groupCreatelistener.size() > 0) {
            for (int i = groupCreatelistener.size() - 1; i >= 0; i--) {
                if (groupCreatelistener.get(i).onGroupCreateSuccess(group,member))
                    break;
            }
        }

    }

    /**
     * Same reverse order and stop-on-true rule as the success broadcast.
     */
    public void broadcastGroupCreateFailResult(String errmsg) {
        if (groupCreatelistener != null && groupCreatelistener.size() > 0) {
            for (int i = groupCreatelistener.size() - 1; i >= 0; i--) {
                if (groupCreatelistener.get(i).onGroupCreateFail(errmsg))
                    break;
            }
        }
    }

    /**
     * Every change listener is called newest first; the boolean returned by onGroupChange is
     * ignored.
     */
    public void broadcastGroupChange() {
        if (groupChangelistener != null && groupChangelistener.size() > 0) {
            for (int i = groupChangelistener.size() - 1; i >= 0; i--) {
               groupChangelistener.get(i).onGroupChange();
            }
        }
    }

    /**
     * A null group notifies nobody; otherwise every change listener gets onGroupExit and the
     * return values are ignored.
     */
    public void broadcastGroupExit(MpGroups group) {
        if(group==null){
            return;
        }
        if (groupChangelistener != null && groupChangelistener.size() > 0) {
            for (int i = groupChangelistener.size() - 1; i >= 0; i--) {
                groupChangelistener.get(i).onGroupExit(group);
            }
        }
    }

    //监听创建聊天群组
    public interface GroupCreateListener{
        /**
         * Returning true marks the result as handled and stops delivery to listeners registered
         * before this one.
         */
        boolean onGroupCreateSuccess(MpGroups group, List<MpGroupMembers> member);
        boolean onGroupCreateFail(String errmsg);
    }

    //监听群变更
   public interface GroupChangeListener{
        /**
         * The broadcast methods ignore the boolean results of onGroupChange and onGroupExit.
         */
        boolean onGroupChange();
        boolean onGroupExit(MpGroups group);
        /**
         * Called with the value passed to broadcastGroupMemberCountCallBack.
         */
        void onGroupMemberCountCallBack(int groupMemberCount);
    }

    //群偏好设置监听
    public interface GroupPrefChangelistener{
        /**
         * Returning true stops broadcastGroupPrefChange from calling listeners registered before
         * this one.
         */
        boolean onGroupPrefChange();
    }

    //检查是否群成员监听
    public interface CheckUserIsMemberListener{
        /**
         * isMember is true only for status "A"; "I" and "N" give false, and the raw status is
         * passed along either way.
         */
        void onCheckUserIsMember(boolean isMember,String memberStatus);
        void onCheckUserIsMemberError(String errMsg);
    }

    /**
     * 检查用户是否是群成员
     * @param userId
     * @param groupId
     */
    public void checkUserIsMemberWithListener(long userId, long groupId,CheckUserIsMemberListener listener) {
        // The listener is stored after the request is sent and kept afterwards, so it also
        // receives any later 243 reply.
        VPClient.sendRequest(243,"userId",userId,"groupId",groupId);
        checkUserIsMemberListener = listener;
    }

    //是否是群成员回执
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventUserIsMember(Object event) {
        // Reacts to request code 243 on the main thread and reports through the single stored
        // listener, checking it for null first.
        if (event instanceof RequestCompleteEvent) {
            RequestCompleteEvent requestEvent = (RequestCompleteEvent) event;
            if (requestEvent.what == 243) {
                HashMap<String, Object> result = (HashMap<String, Object>) requestEvent.response;
                //回执结果处理
                if (result != null && result.size() > 0) {
                    String memberStatus = (String)result.get("memberStatus");
                    // Only "A", "I" and "N" lead to a callback; any other non-empty or empty
                    // status gets no reply at all.
                    if (!TextUtils.isEmpty(memberStatus) && memberStatus.equals("A")) {
                        if (checkUserIsMemberListener!=null) checkUserIsMemberListener.onCheckUserIsMember(true, memberStatus);
                    } else if (!TextUtils.isEmpty(memberStatus) && memberStatus.equals("I")) {
                        if (checkUserIsMemberListener!=null) checkUserIsMemberListener.onCheckUserIsMember(false, memberStatus);
                        // When the user is not an active member, the change listeners are told as
                        // well, so group lists can refresh.
                        VPIMClient.getInstance().getGroupManager().broadcastGroupChange();
                    } else if (!TextUtils.isEmpty(memberStatus) && memberStatus.equals("N")) {
                        if (checkUserIsMemberListener!=null) checkUserIsMemberListener.onCheckUserIsMember(false, memberStatus);
                        VPIMClient.getInstance().getGroupManager().broadcastGroupChange();
                    }
                } else {
                    // A null or empty response map is reported as an error with a fixed message,
                    // not as a non-member.
                    if (checkUserIsMemberListener!=null) checkUserIsMemberListener.onCheckUserIsMemberError("can't get the member status");
                }
            }
        } else if (event instanceof RequestErrorEvent) {
            RequestErrorEvent errorEvent = (RequestErrorEvent) event;
            if (errorEvent.what == 243) {
                if (errorEvent!= null && errorEvent.exception != null &&
                        (errorEvent.exception instanceof NoConnectionError)) {
                    errorEvent.errMsg = VPClient.getInstance().getApplicationContext().getString
                            (R.string.request_nonetwork);
                }
                // The stored listener receives the final message: the no-network text, the server
                // text, or the generic request-error text when blank.
                if (errorEvent.errMsg == null || errorEvent.errMsg.trim().length() == 0) {
                    errorEvent.errMsg = VPClient.getInstance().getApplicationContext().
                            getString(R.string.request_error);
                }
                if (checkUserIsMemberListener!=null) checkUserIsMemberListener.onCheckUserIsMemberError(errorEvent.errMsg);
            }
        }
    }

    //根据key获取个人群组偏好
    public void queryUserGroupPreferences(long userId,long groupId, String key) {
        // A null or empty key falls back to the overload that queries all of the user's
        // preferences for the group.
        if (!StringUtils.isNullOrEmpty(key)) {
            VPClient.sendRequest(418, "userId", userId,
                    "groupId", groupId, "key", key);
        }else{
            queryUserGroupPreferences(userId, groupId);
        }
    }
    //查询用户所有的群组偏好
    public void queryUserGroupPreferences(long userId,long groupId) {
            // Both overloads use request 418; onQueryUserGroupPreferencesEven handles the reply.
            VPClient.sendRequest(418, "userId", userId,
                    "groupId", groupId);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onQueryUserGroupPreferencesEven(Object event) {
        // Runs on the main thread; only a non-empty "preferences" list is saved, followed by a
        // list refresh and a preference broadcast.
        if (event instanceof RequestCompleteEvent) {
            RequestCompleteEvent requestEvent = (RequestCompleteEvent) event;
            if (requestEvent.what == 418) {
                HashMap<String,Object> result=(HashMap<String, Object>) requestEvent.response;
                //回执结果处理
                if (result != null && result.size() > 0) {
                    List<MpGroupPreference> data = (List<MpGroupPreference>) result.get("preferences");
                    if(data!=null&&data.size()>0){
                        for (int i = 0; i < data.size(); i++) {
                            MpGroupPreference item=data.get(i);
                            // Rows that come back without a clientId get one generated from the
                            // current user id before they are saved.
                            if(item!=null&&StringUtils.isNullOrEmpty(item.clientId))
                            {
                                item.clientId= ClientIdGen.genIdByUserAndPrefix(VPClient.getUserId());
                            }
                        }
                        DbOperationUtils.saveListData2DataBase(data);
                        VPIMClient.getInstance().refreshMessageList();
                        broadcastGroupPrefChange();//发送群组偏好更新通知
                    }
                } else {
                    // An empty response map is only logged; no listener is told.
                    LogUtils.e("queryUserGroupPreferences error");

                }
            }
        } else if (event instanceof RequestErrorEvent) {
            // The error message is chosen with the same rules as the other handlers but is not
            // logged or passed to any listener.
            RequestErrorEvent errorEvent = (RequestErrorEvent) event;
            if (errorEvent.what == 418) {
                if (errorEvent!= null && errorEvent.exception != null &&
                        (errorEvent.exception instanceof NoConnectionError)) {
                    errorEvent.errMsg = VPClient.getInstance().getApplicationContext().getString
                            (R.string.request_nonetwork);
                }
                if (errorEvent.errMsg == null || errorEvent.errMsg.trim().length() == 0) {
                    errorEvent.errMsg = VPClient.getInstance().getApplicationContext().getString(R
                            .string.request_error);
                }
            }
        }
    }

    /**
     * 群组解散的群或用户被移除群的群处理
     * @param invalideGroups
     */
    protected void disposeInvalideGroups(List<MpGroups> invalideGroups) {
        // A null or empty list returns before any database work or broadcast.
        if (invalideGroups == null || invalideGroups.size() == 0)
            return;
        AndroidDatabaseConnection conn = null;
        try {
            // All updates run in one transaction, autocommit off, so a failure part way through
            // rolls back the rows already written in this batch.
            conn = new AndroidDatabaseConnection(
                    VPClient.getInstance().getDaoManager().getWritableDatabase(), true);
            conn.setAutoCommit(false);
            Dao dao = VPClient.getInstance().getDaoManager().getDao(MpGroups.class);
            MpGroups groups = null;
            for (MpGroups invalideData : invalideGroups) {
                // A group already stored locally has its status, name and avatar copied over; an
                // unknown group is inserted as received.
                groups = DbOperationUtils.getGroupsByGroupId(invalideData.groupId);
                if (groups != null) {
                    //更新群状态和群头像、群名
                    groups.groupStatus = invalideData.groupStatus;
                    groups.groupName = invalideData.groupName;
                    groups.groupAvatar = invalideData.groupAvatar;
                    groups.groupStatus = invalideData.groupStatus;
                    dao.update(groups);
                } else {
                    dao.createIfNotExists(invalideData);
                }
            }
            conn.commit(null);
            conn.setAutoCommit(true);
        } catch (Exception ex) {
            ex.printStackTrace();
            // On any exception the transaction is rolled back and the error is only printed; the
            // change broadcast below still runs.
            rollbackQuietly(conn);
        }
        broadcastGroupChange();
    }

    /**
     * 用户被移除群
     * @param removeGroups
     */
    protected void disposeRemoveGroups(List<MpGroups> removeGroups) {
        // A null or empty list returns before any database work or broadcast.
        if (removeGroups == null || removeGroups.size() == 0)
            return;
        AndroidDatabaseConnection conn = null;
        try {
            // Deletions share one transaction, so either all removed groups are deleted or, after
            // a failure and rollback, none are.
            conn = new AndroidDatabaseConnection(
                    VPClient.getInstance().getDaoManager().getWritableDatabase(), true);
            conn.setAutoCommit(false);
            Dao dao = VPClient.getInstance().getDaoManager().getDao(MpGroups.class);
            for (MpGroups removeData : removeGroups) {
                // Each removed group is deleted through the DAO using the object sent by the
                // server.
                dao.delete(removeData);
            }
            conn.commit(null);
            conn.setAutoCommit(true);
        } catch (Exception ex) {
            ex.printStackTrace();
            rollbackQuietly(conn);
        }
        broadcastGroupChange();
    }

    /**
     * Used only after a failure; a null connection means the failure came before it was opened,
     * and rollback errors are printed, not thrown.
     */
    private void rollbackQuietly(AndroidDatabaseConnection conn) {
        if (conn == null) {
            return;
        }
        try {
            conn.rollback(null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 检查是否选择群成员
     * @param selectedModels
     * @param groupType
     * @return true 符合创建群条件
     */
    public boolean checkSelectContact4CreateGroup(List<SelectedModel> selectedModels,String
            groupType) {
        // A null or empty selection, or an empty groupType, is always rejected.
        if (selectedModels == null || selectedModels.isEmpty()) {
            return false;
        }
        if (StringUtils.isNullOrEmpty(groupType)) {
            return false;
        }
        // groupType is compared ignoring case here, while createGroupWithUsers compares it
        // exactly.
        if ("ORG".equalsIgnoreCase(groupType)) {
            //公司群则必须选择部门或者至少2人
            boolean hasDept = false;
            int personCount = 0;
            for (int i = 0; i < selectedModels.size(); i++) {
                SelectedModel data = selectedModels.get(i);
                // For ORG groups the loop stops at the first DEPT entry or the second USER/EMP
                // entry, since either is enough to pass.
                if (groupType.equals("PERSONAL")) {
                    if (data.getType() != null && (data.getType().equalsIgnoreCase("USER") ||
                            data.getType().equalsIgnoreCase("EMP"))) {
                        ++personCount;
                        if (personCount > 1)
                            break;
                    }
                }
                if (groupType.equals("ORG")) {
                    if (data.getType() != null && (data.getType().equalsIgnoreCase("USER") ||
                            data.getType().equalsIgnoreCase("EMP"))) {
                        ++personCount;
                        if (personCount > 1)
                            break;
                    } else if (data.getType() != null && data.getType().equalsIgnoreCase("DEPT")) {
                        hasDept = true;
                        break;
                    }
                }
            }
            // Example: one USER entry and no DEPT gives personCount 1 and fails; one DEPT entry
            // alone passes.
            if (hasDept || personCount > 1)
                return true;
            else
                return false;
        } else if ("PERSONAL".equalsIgnoreCase(groupType)) {
            //默认：个人群要求至少2个群成员
            if (selectedModels!=null&&selectedModels.size() >= 2)
                return true;
            else
                return false;
        }
        // Any other non-empty groupType passes without further checks.
        return true;
    }

    /**
     * Newest listener first, and the first one returning true stops the broadcast.
     */
    public void broadcastGroupPrefChange() {
        if (groupPrefChangelistener != null && groupPrefChangelistener.size() > 0) {
            for (int i = groupPrefChangelistener.size() - 1; i >= 0; i--) {
                if (groupPrefChangelistener.get(i).onGroupPrefChange())
                    break;
            }
        }
    }

    /**
     * 获取群成员人数
     */
    public void getGroupMemberCount() {

    }

    //获取群成员人数回执
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGetGroupMemberCountEven(Object event) {
        // Also filters on request code 418, so a preference query reply reaches this handler too;
        // a non-empty map is reported as a member count of 0.
        if (event instanceof RequestCompleteEvent) {
            RequestCompleteEvent requestEvent = (RequestCompleteEvent) event;
            if (requestEvent.what == 418) {
                HashMap<String,Object> result=(HashMap<String, Object>) requestEvent.response;
                //回执结果处理
                if (result != null && result.size() > 0) {
                    broadcastGroupMemberCountCallBack(0);
                    //TODO 保存群成员人数
                } else {
                    LogUtils.e("getGroupMemberCount error");
                }
            }
        } else if (event instanceof RequestErrorEvent) {
            // The message is chosen with the same rules as the other handlers but is not passed to
            // any listener.
            RequestErrorEvent errorEvent = (RequestErrorEvent) event;
            if (errorEvent.what == 418) {
                if (errorEvent!= null && errorEvent.exception != null &&
                        (errorEvent.exception instanceof NoConnectionError)) {
                    errorEvent.errMsg = VPClient.getInstance().getApplicationContext().getString
                            (R.string.request_nonetwork);
                }
                if (errorEvent.errMsg == null || errorEvent.errMsg.trim().length() == 0) {
                    errorEvent.errMsg = VPClient.getInstance().getApplicationContext().getString(R.string.request_error);
                }
            }
        }
    }

    /**
     * Every change listener receives the count, newest registration first.
     */
    public void broadcastGroupMemberCountCallBack(int groupCount) {
        if (groupChangelistener != null && groupChangelistener.size() > 0) {
            for (int i = groupChangelistener.size() - 1; i >= 0; i--) {
                groupChangelistener.get(i).onGroupMemberCountCallBack(groupCount);

            }
        }
    }





}
