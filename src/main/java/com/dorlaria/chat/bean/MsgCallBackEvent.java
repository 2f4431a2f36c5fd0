package com.dorlaria.chat.bean;

import com.dorlaria.beans.gen.AbstractMsgHis;

/**
 * An EventBus event about a message: its result (e.g. "MS" a meeting reply, "MEETING" a meeting notice, "E" a
 * failed send), the flag (tag) of the send it answers, a status and the message.
 */
public class MsgCallBackEvent {
    private String callBackResult;
    private String flag;
    private String status;
    private AbstractMsgHis msgHis;

    public MsgCallBackEvent() {
    }

    public MsgCallBackEvent(String callBackResult, String flag, String status, AbstractMsgHis msgHis) {
        this.callBackResult = callBackResult;
        this.flag = flag;
        this.status = status;
        this.msgHis = msgHis;
    }

    public String getCallBackResult() {
        return callBackResult;
    }

    public void setCallBackResult(String callBackResult) {
        this.callBackResult = callBackResult;
    }

    public String getFlag() {
        return flag;
    }

    public String getStatus() {
        return status;
    }

    public AbstractMsgHis getMsgHis() {
        return msgHis;
    }

    public void setHis(AbstractMsgHis msgHis) {
        this.msgHis = msgHis;
    }
}
