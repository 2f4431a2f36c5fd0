package com.dorlaria.chat.moduletype;

import com.dorlaria.beans.gen.AbstractMsgHis;
import com.dorlaria.beans.gen.MpCircleMsgHis;

/**
 * The work circle's notices (CIRCLE): all go to the user, in one conversation whose contact is the user. Its
 * notification title is the parameter "notifyTitle".
 */
public class CircleMouduleTypeDetail extends BaseMouduleTypeDetail {

    @Override
    public String getMouduleTypeName() {
        return "CIRCLE";
    }

    @Override
    public Class getMouduleTypeClass() {
        return MpCircleMsgHis.class;
    }

    @Override
    public long getContactId(AbstractMsgHis msg) {
        return msg == null ? 0 : msg.toId;
    }

    @Override
    public String getNotifyTitle(AbstractMsgHis msg) {
        String title = params.get("notifyTitle");
        return title == null ? "" : title;
    }

    @Override
    public String getToType() {
        return "USER";
    }
}
