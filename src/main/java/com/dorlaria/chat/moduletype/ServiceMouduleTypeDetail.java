package com.dorlaria.chat.moduletype;

import com.dorlaria.beans.gen.AbstractMsgHis;
import com.dorlaria.beans.gen.MpAppHisV;
import com.dorlaria.beans.gen.MpSvrMsgHis;
import com.dorlaria.chat.util.DbOperationUtils;

/** Service messages (PUBLICNO): the messages of a public number (an app), which is the conversation's contact. */
public class ServiceMouduleTypeDetail extends BaseMouduleTypeDetail {

    @Override
    public String getMouduleTypeName() {
        return "PUBLICNO";
    }

    @Override
    public Class getMouduleTypeClass() {
        return MpSvrMsgHis.class;
    }

    @Override
    public long getContactId(AbstractMsgHis msg) {
        return msg == null ? 0 : getPeerId(msg);
    }

    /** The public number's name, "" while it is not stored. */
    @Override
    public String getNotifyTitle(AbstractMsgHis msg) {
        MpAppHisV app = msg == null ? null : DbOperationUtils.getMpAppHisV(getContactId(msg));
        return app == null || app.appName == null ? "" : app.appName;
    }

    @Override
    public String getToType() {
        return "APP";
    }
}
