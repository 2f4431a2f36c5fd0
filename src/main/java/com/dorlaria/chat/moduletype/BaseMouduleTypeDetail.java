package com.dorlaria.chat.moduletype;

import android.support.v4.util.LongSparseArray;

import com.dorlaria.app.VPClient;
import com.dorlaria.beans.gen.AbstractMsgHis;
import com.dorlaria.chat.bean.ChatConfigParams;
import com.dorlaria.chat.interfaces.IMsgMouduleTypeDetail;
import com.dorlaria.chat.manager.VPIMClient;
import com.dorlaria.chat.util.MsgHisDBUtils;
import com.dorlaria.mine.ActionConstans;
import com.dorlaria.utils.StringUtils;
import com.j256.ormlite.table.DatabaseTable;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * What the message module types share. A module's conversations are keyed by contact type (the module type) and
 * contact id; its chat screen is the activity that handles the action named by the parameter "activityAction"
 * (a suffix of the package name, as in ActionConstans), none without it.
 */
public abstract class BaseMouduleTypeDetail implements IMsgMouduleTypeDetail {
    protected final Map<String, String> params = new HashMap<>();

    @Override
    public void init(List<ChatConfigParams> configParams) {
        params.clear();
        if (configParams != null) {
            for (ChatConfigParams param : configParams) {
                params.put(param.getName(), param.getValue());
            }
        }
    }

    @Override
    public String getMouduleTypeClassName() {
        return getMouduleTypeClass().getName();
    }

    @Override
    public String getMouduleTypeTableName() {
        DatabaseTable table = (DatabaseTable) getMouduleTypeClass().getAnnotation(DatabaseTable.class);
        return table == null ? null : table.tableName();
    }

    @Override
    public AbstractMsgHis getMsgHisBeanClass() {
        try {
            return (AbstractMsgHis) getMouduleTypeClass().newInstance();
        } catch (Exception e) {
            throw new IllegalStateException("message bean of module " + getMouduleTypeName(), e);
        }
    }

    @Override
    public String getContactType(AbstractMsgHis msg) {
        return getMouduleTypeName();
    }

    /** The newest message (highest msgStamp, else the later one in the list) of each contact. */
    @Override
    public LongSparseArray<? extends AbstractMsgHis> getConversationLastestMsg(List<? extends AbstractMsgHis> msgList) {
        return newestByContact(msgList, false);
    }

    /** The newest message of each contact among those that others sent and the user has not read. */
    @Override
    public LongSparseArray<? extends AbstractMsgHis> getNoticeMsgArrays(List<? extends AbstractMsgHis> msgList) {
        return newestByContact(msgList, true);
    }

    /** The newest message of each contact; with {@code noticesOnly}, among the notice messages only. */
    private LongSparseArray<AbstractMsgHis> newestByContact(List<? extends AbstractMsgHis> msgList, boolean noticesOnly) {
        LongSparseArray<AbstractMsgHis> array = new LongSparseArray<>();
        if (msgList == null) {
            return array;
        }
        for (AbstractMsgHis msg : msgList) {
            if (msg == null || noticesOnly && !isNotice(msg)) {
                continue;
            }
            long contactId = getContactId(msg);
            AbstractMsgHis kept = array.get(contactId);
            if (kept == null || kept.msgStamp <= msg.msgStamp) {
                array.put(contactId, msg);
            }
        }
        return array;
    }

    /** Of the messages, those that others sent, the user has not read, in a conversation that is not muted. */
    @Override
    public LongSparseArray<? extends AbstractMsgHis> getNoticicationLastestMsg(LongSparseArray<? extends AbstractMsgHis> msgArray) {
        LongSparseArray<AbstractMsgHis> array = new LongSparseArray<>();
        if (msgArray == null) {
            return array;
        }
        for (int i = 0; i < msgArray.size(); i++) {
            AbstractMsgHis msg = msgArray.valueAt(i);
            if (msg != null && isNotice(msg) && !"Y".equalsIgnoreCase(msg.isSilence)) {
                array.put(msgArray.keyAt(i), msg);
            }
        }
        return array;
    }

    /** Marks whether the message's conversation is muted (isSilence "Y" / "N") and passes it on. */
    @Override
    public AbstractMsgHis broadcastMessage(AbstractMsgHis msg) {
        if (msg == null) {
            return null;
        }
        msg.isSilence = VPIMClient.getInstance().getMsgBanNotice(getContactId(msg), getContactType(msg)) ? "Y" : "N";
        return msg;
    }

    /**
     * The messages of others that no receiver has marked read (a chat screen showing them sets isRead "Y") stay
     * unread: isRead "N".
     */
    @Override
    public void resetUnReadState(List<? extends AbstractMsgHis> msgList) {
        if (msgList == null) {
            return;
        }
        long userId = VPClient.getUserId();
        for (AbstractMsgHis msg : msgList) {
            if (msg != null && msg.fromId != userId && StringUtils.isNullOrEmpty(msg.isRead)) {
                msg.isRead = "N";
            }
        }
    }

    @Override
    public long getUnReadCount(long contactId) {
        return MsgHisDBUtils.getUnReadCount(getMouduleTypeName(), contactId);
    }

    @Override
    public String getNotifyContent(AbstractMsgHis msg) {
        return msg == null || msg.displayText == null ? "" : msg.displayText;
    }

    @Override
    public Class getActivity() {
        String action = params.get("activityAction");
        if (StringUtils.isNullOrEmpty(action) || VPClient.getInstance() == null) {
            return null;
        }
        return ActionConstans.getClassByAction(VPClient.getInstance().getApplicationContext(),
                VPClient.getInstance().getApplicationContext().getPackageName() + action);
    }

    /** A message that others sent and the user has not read. */
    protected boolean isNotice(AbstractMsgHis msg) {
        return msg.fromId != VPClient.getUserId() && !"Y".equalsIgnoreCase(msg.isRead);
    }

    /** The other side of a message between the user and someone: the sender, or the receiver of the user's own. */
    protected long getPeerId(AbstractMsgHis msg) {
        return msg.fromId == VPClient.getUserId() ? msg.toId : msg.fromId;
    }
}
