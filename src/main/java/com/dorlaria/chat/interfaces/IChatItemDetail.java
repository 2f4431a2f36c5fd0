package com.dorlaria.chat.interfaces;

import android.content.Context;
import android.support.v7.widget.RecyclerView;

import com.dorlaria.beans.gen.AbstractMsgHis;
import com.dorlaria.chat.bean.ChatConfigParams;

import java.util.List;
import java.util.Map;

/**
 * One kind of row of the chat screen's message list, as configured in "chat_item_type" and driven by
 * {@link com.dorlaria.chat.manager.ChatItemTypeManager}. An implementation is built by reflection with its
 * no-argument constructor and then given its configured parameters through {@link #init}. A message is shown by
 * the first item that supports it ({@link #isSupport(AbstractMsgHis)}), else by the default item; its view type
 * ({@link #getViewType}) is a layout id, which the list inflates, and the item that supports that view type binds
 * the row.
 */
public interface IChatItemDetail {

    void init(List<ChatConfigParams> configParams);

    /** The chat screen was made; config may carry "readMsgStamp" (Long) and "appId". */
    void onCreate(Context context, Map<String, Object> config);

    /** The chat screen's data changed; config as in {@link #onCreate}. */
    void onNotifyData(Context context, Map<String, Object> config);

    void onResume();

    void onStop();

    void onDestroy();

    /** Whether this is the item of the messages that no other item supports. */
    boolean isDefaultLayout();

    boolean isSupport(AbstractMsgHis msg);

    boolean isSupport(int viewType);

    /** The layout id of the message's row. */
    int getViewType(AbstractMsgHis msg);

    void onBindViewHolder(Context context, RecyclerView.ViewHolder holder, int position, AbstractMsgHis msg,
                          IMsgTypeCallBack callBack);
}
