package com.dorlaria.chat.moduletype;

import com.dorlaria.app.VPClient;
import com.dorlaria.beans.gen.AbstractMsgHis;
import com.dorlaria.beans.gen.MpMsgHis;

/** Single chat (SINGLE): messages between the user and another user, who is the conversation's contact. */
public class SingleMouduleTypeDetail extends BaseMouduleTypeDetail {

    @Override
    public String getMouduleTypeName() {
        return "SINGLE";
    }

    @Override
    public Class getMouduleTypeClass() {
        return MpMsgHis.class;
    }

    @Override
    public long getContactId(AbstractMsgHis msg) {
        return msg == null ? 0 : getPeerId(msg);
    }

    /** The sender's name. */
    @Override
    public String getNotifyTitle(AbstractMsgHis msg) {
        return msg == null ? "" : VPClient.getInstance().getUserInfoManager().getName(msg.fromId);
    }

    @Override
    public String getToType() {
        return "USER";
    }
}
