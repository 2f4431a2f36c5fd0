package com.dorlaria.chat.interfaces;

import com.dorlaria.beans.gen.AbstractMsgHis;

/** What a row of the chat screen asks the screen to do. */
public interface IMsgTypeCallBack {

    /** The error mark of an unsent message was tapped: send it again. */
    void onReSendClickListener(AbstractMsgHis msg);

    /** Another member's avatar was pressed long (group chat): mention the member. */
    void onAvatarLongClickListener(AbstractMsgHis msg);

    /** "Edit again" of a withdrawn message was tapped: put its text back into the input. */
    void onRevokeMessage4EditClickListener(AbstractMsgHis msg);
}
