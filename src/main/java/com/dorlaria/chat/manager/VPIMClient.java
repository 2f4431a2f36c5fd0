package com.dorlaria.chat.manager;

import com.dorlaria.beans.gen.AbstractMsgHis;
import com.dorlaria.beans.gen.MpConversationHis;
import com.dorlaria.beans.gen.MpGroupMsgHis;
import com.dorlaria.beans.gen.MpGroups;
import com.dorlaria.beans.gen.MpMsgHis;
import com.dorlaria.beans.gen.MpPhysicalFiles;
import com.dorlaria.beans.gen.MpSvrMsgHis;
import com.dorlaria.chat.util.DbOperationUtils;
import com.dorlaria.chat.util.MsgRequestManager;
import com.dorlaria.db.ClientIdGen;
import com.dorlaria.msg.ChatMouduleTypeManager;
import com.dorlaria.msg.PushMessageDispatcher;
import com.dorlaria.utils.StringUtils;

import org.greenrobot.eventbus.EventBus;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

/**
 * The instant-messaging client: holds the managers of the logged-in user's messages (module types,
 * conversations, groups, pin and mute settings, sending) and the push dispatcher. The managers are made when
 * first asked for; {@link #clear()} drops the user's managers at logout, so that the next user gets new ones.
 */
public class VPIMClient {
    private static VPIMClient instance;

    private ChatMouduleTypeManager chatMouduleTypeManager;
    private ConversationManager conversationManager;
    private GroupManager groupManager;
    private MsgConfigManager msgConfigManager;
    private MsgRequestManager msgRequestManager;
    /** clientIds of the messages on their way to the server. */
    private final Set<String> pendingMsgs = new HashSet<>();

    protected VPIMClient() {
    }

    public static synchronized VPIMClient getInstance() {
        if (instance == null) {
            instance = new VPIMClient();
        }
        return instance;
    }

    public synchronized ChatMouduleTypeManager getChatMouduleTypeManager() {
        if (chatMouduleTypeManager == null) {
            chatMouduleTypeManager = new ChatMouduleTypeManager();
        }
        return chatMouduleTypeManager;
    }

    public synchronized ConversationManager getConversationManager() {
        if (conversationManager == null) {
            conversationManager = new ConversationManager();
        }
        return conversationManager;
    }

    public synchronized GroupManager getGroupManager() {
        if (groupManager == null) {
            groupManager = new GroupManager();
        }
        return groupManager;
    }

    public synchronized MsgRequestManager getMsgRequestManager() {
        if (msgRequestManager == null) {
            msgRequestManager = new MsgRequestManager();
        }
        return msgRequestManager;
    }

    public PushMessageDispatcher getPushMessageDispatcher() {
        return PushMessageDispatcher.getInstance();
    }

    /** The user's pin and mute settings of the conversations. */
    public synchronized MsgConfigManager getMsgConfigManager() {
        if (msgConfigManager == null) {
            msgConfigManager = new MsgConfigManager();
        }
        return msgConfigManager;
    }

    /** The message is being sent: a PENDING message that is not among these was lost on its way. */
    public void addPendingMsg(String clientId) {
        if (clientId == null) {
            return;
        }
        synchronized (pendingMsgs) {
            pendingMsgs.add(clientId);
        }
    }

    public boolean isPendingMsg(String clientId) {
        synchronized (pendingMsgs) {
            return clientId != null && pendingMsgs.contains(clientId);
        }
    }

    /** The send of the message has ended (sent or failed). */
    public void removePendingMsg(String clientId) {
        synchronized (pendingMsgs) {
            pendingMsgs.remove(clientId);
        }
    }

    /** The user is no friend any more: his single conversation goes from the list. */
    public void deleteContact(long userId) {
        MpConversationHis conversation = DbOperationUtils.getMpConversationHisByCId("SINGLE", userId);
        if (conversation != null) {
            getConversationManager().deleteConversation(conversation);
        }
        refreshMessageList();
    }

    /** Reloads the conversation list; its listeners are told when it is loaded. */
    public void refreshMessageList() {
        getConversationManager().refreshConversationList();
    }

    /** Whether the conversation with this contact is pinned to the top of the list. */
    public boolean getIsMsgTop(long contactId, String contactType) {
        return getMsgConfigManager().getIsTop(contactId, contactType);
    }

    /** Whether the conversation with this contact is muted (no notification for its messages). */
    public boolean getMsgBanNotice(long contactId, String contactType) {
        return getMsgConfigManager().getIsSilence(contactId, contactType);
    }

    /** Whether the conversation that the message belongs to is muted. */
    public boolean getMsgBanNotice(AbstractMsgHis msg) {
        if (msg == null) {
            return false;
        }
        ChatMouduleTypeManager types = getChatMouduleTypeManager();
        return getMsgBanNotice(types.getContactId(msg), types.getContactType(msg));
    }

    /**
     * A new message of the current user, to be sent and shown: PENDING, read, sent now. The bean class is the
     * module type's (from the module configuration), else the built-in one: MpGroupMsgHis for GROUP, MpSvrMsgHis
     * for PUBLICNO, MpMsgHis for the others.
     *
     * @param clientId the message's clientId; empty makes a new one
     * @param toId the receiver: the user, or for GROUP the group
     * @param fromId the sender
     * @param specialFlag the message's special flag (0 for none)
     * @param sendMode the mode the callers pass with the flag (3 for chat messages, 7 for SMS); the message beans
     *                 have no field for it, so it is not kept
     * @param group the group of a GROUP message, when the caller has it; its id is the message's group id
     */
    public AbstractMsgHis getDefaultMsgBean(String clientId, long toId, long fromId, String moduleType, String msgType,
                                            long specialFlag, long sendMode, String messageContent, String displayText,
                                            MpGroups group) {
        AbstractMsgHis msg = newMsgBean(moduleType);
        msg.clientId = StringUtils.isNullOrEmpty(clientId) ? ClientIdGen.genIdByUserAndPrefix(fromId) : clientId;
        msg.toId = toId;
        msg.fromId = fromId;
        msg.fromType = "USER";
        msg.moduleType = moduleType;
        msg.msgType = msgType;
        msg.specialFlag = specialFlag;
        msg.messageContent = messageContent;
        msg.displayText = displayText;
        if (group != null) {
            msg.groupId = group.groupId;
        } else if ("GROUP".equalsIgnoreCase(moduleType)) {
            msg.groupId = toId;
        }
        msg.sendDate = new Date();
        msg.sendState = "PENDING";
        msg.isRead = "Y";
        return msg;
    }

    /**
     * The upload record of a local file: its name and size, what it belongs to ({@code sourceCode}, e.g. CHAT) and
     * its kind ({@code fileType}: IMAGE, VIDEO, FILE, ...). Null without a readable file.
     */
    public MpPhysicalFiles getDefaultUploadFile(String localPath, String sourceCode, String fileType, String clientId,
                                                long userId) {
        if (StringUtils.isNullOrEmpty(localPath) || !new java.io.File(localPath).isFile()) {
            return null;
        }
        java.io.File local = new java.io.File(localPath);
        MpPhysicalFiles file = new MpPhysicalFiles();
        file.clientId = StringUtils.isNullOrEmpty(clientId) ? ClientIdGen.genIdByUserAndPrefix(userId) : clientId;
        file.localPath = local.getAbsolutePath();
        file.fileName = local.getName();
        file.fileSize = local.length();
        file.sourceCode = sourceCode;
        file.fileType = fileType;
        file.userId = userId;
        return file;
    }

    private AbstractMsgHis newMsgBean(String moduleType) {
        AbstractMsgHis configured = getChatMouduleTypeManager().getMsgHisBeanClass(moduleType);
        if (configured != null) {
            try {
                return configured.getClass().newInstance();
            } catch (Exception e) {
                throw new IllegalStateException("message bean of module " + moduleType, e);
            }
        }
        if ("GROUP".equalsIgnoreCase(moduleType)) {
            return new MpGroupMsgHis();
        }
        if ("PUBLICNO".equalsIgnoreCase(moduleType)) {
            return new MpSvrMsgHis();
        }
        return new MpMsgHis();
    }

    /**
     * Drops the managers of the logged-out user: the conversation list stops loading, the group manager stops
     * listening for replies, and the pin/mute cache goes.
     */
    public synchronized void clear() {
        if (conversationManager != null) {
            conversationManager.clear();
            conversationManager = null;
        }
        if (groupManager != null) {
            EventBus.getDefault().unregister(groupManager);
            groupManager = null;
        }
        msgConfigManager = null;
    }
}
