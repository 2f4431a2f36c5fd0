package com.dorlaria.chat.interfaces;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.dorlaria.beans.gen.AbstractMsgHis;

/**
 * The long-press menu of a chat row, named by the row's parameter "ChatMsgLongClickManager" and built by reflection
 * with its no-argument constructor.
 */
public interface IChatMsgLongClick {

    /**
     * Makes a long press on {@code layoutControl} open the menu of the message.
     *
     * @param module the kind of row ("TEXT", "SMS", "DEFAULT", ...)
     * @param userId the current user
     */
    void init(Context context, String module, long userId, RecyclerView.ViewHolder holder, View layoutControl,
              int position, AbstractMsgHis msg, IMsgTypeCallBack callBack);
}
