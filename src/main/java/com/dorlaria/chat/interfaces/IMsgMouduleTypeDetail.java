package com.dorlaria.chat.interfaces;

import android.support.v4.util.LongSparseArray;

import com.dorlaria.beans.gen.AbstractMsgHis;
import com.dorlaria.chat.bean.ChatConfigParams;

import java.util.List;

/**
 * One message module type (single chat, group chat, service messages, ...), as configured in "module_type" and
 * driven by {@link com.dorlaria.msg.ChatMouduleTypeManager}. An implementation is built by reflection with its
 * no-argument constructor and then given its configured parameters through {@link #init}.
 */
public interface IMsgMouduleTypeDetail {

    void init(List<ChatConfigParams> configParams);

    /** The module type this class handles, the value of {@code AbstractMsgHis.moduleType} (e.g. "SINGLE"). */
    String getMouduleTypeName();

    /** The message bean class of the module. */
    Class getMouduleTypeClass();

    /** The full name of {@link #getMouduleTypeClass()}. */
    String getMouduleTypeClassName();

    /** The table that holds the module's messages. */
    String getMouduleTypeTableName();

    /** A new message bean of the module. */
    AbstractMsgHis getMsgHisBeanClass();

    /** The newest message of each conversation in the list, keyed by contact id. */
    LongSparseArray<? extends AbstractMsgHis> getConversationLastestMsg(List<? extends AbstractMsgHis> msgList);

    /** Of the messages (keyed by contact id), those that should be shown as a notification. */
    LongSparseArray<? extends AbstractMsgHis> getNoticicationLastestMsg(LongSparseArray<? extends AbstractMsgHis> msgArray);

    /** The messages of the list that may give a notification, keyed by contact id. */
    LongSparseArray<? extends AbstractMsgHis> getNoticeMsgArrays(List<? extends AbstractMsgHis> msgList);

    /** The id of the conversation partner of the message (the other user, the group, the public number). */
    long getContactId(AbstractMsgHis msg);

    String getNotifyTitle(AbstractMsgHis msg);

    String getNotifyContent(AbstractMsgHis msg);

    /** The contact type of the message's conversation (with the contact id it keys the conversation). */
    String getContactType(AbstractMsgHis msg);

    /** The chat screen of the module. */
    Class getActivity();

    /** The number of unread messages in the conversation with this contact. */
    long getUnReadCount(long contactId);

    String getToType();

    /**
     * Handles a received message before the receivers see it; returns the message to pass on, or null to drop it.
     */
    AbstractMsgHis broadcastMessage(AbstractMsgHis msg);

    /** Resets the unread state of the messages after they were handed to the receivers. */
    void resetUnReadState(List<? extends AbstractMsgHis> msgList);
}
