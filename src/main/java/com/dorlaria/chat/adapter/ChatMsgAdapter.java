/*
 * Binds chat messages to RecyclerView rows by handing each message to the chat item that
 * ChatItemTypeManager picks for it. The item's view type is also a layout id, so creating a row is
 * a plain inflate. Binding goes to the same item, which receives the shared callback.
 */
package com.dorlaria.chat.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dorlaria.beans.gen.AbstractMsgHis;
import com.dorlaria.chat.interfaces.IChatItemDetail;
import com.dorlaria.chat.interfaces.IMsgTypeCallBack;
import com.dorlaria.chat.manager.ChatItemTypeManager;

import java.util.List;

/**
 * The message list of the chat screen: each message's row is the layout its chat item names as view type, bound by
 * that item.
 */
public class ChatMsgAdapter extends RecyclerView.Adapter<ChatMsgAdapter.MsgHolder> {
    private final Context context;
    private final List<AbstractMsgHis> msgs;
    private final ChatItemTypeManager itemTypes;
    private final IMsgTypeCallBack callBack;

    public ChatMsgAdapter(Context context, List<AbstractMsgHis> msgs, ChatItemTypeManager itemTypes,
                          IMsgTypeCallBack callBack) {
        this.context = context;
        this.msgs = msgs;
        this.itemTypes = itemTypes;
        this.callBack = callBack;
    }

    @Override
    public int getItemViewType(int position) {
        AbstractMsgHis msg = msgs.get(position);
        // The value returned here reaches onCreateViewHolder as viewType and is inflated directly,
        // so it must be a valid layout resource.
        return itemTypes.getItem(msg).getViewType(msg);
    }

    @Override
    public MsgHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new MsgHolder(LayoutInflater.from(context).inflate(viewType, parent, false));
    }

    @Override
    public void onBindViewHolder(MsgHolder holder, int position) {
        AbstractMsgHis msg = msgs.get(position);
        IChatItemDetail item = itemTypes.getItem(msg);
        // A recycled row that an earlier bind hid is made visible again before the item binds it.
        holder.itemView.setVisibility(View.VISIBLE);
        item.onBindViewHolder(context, holder, position, msg, callBack);
    }

    @Override
    public int getItemCount() {
        return msgs.size();
    }

    public static class MsgHolder extends RecyclerView.ViewHolder {
        public MsgHolder(View itemView) {
            super(itemView);
        }
    }
}
