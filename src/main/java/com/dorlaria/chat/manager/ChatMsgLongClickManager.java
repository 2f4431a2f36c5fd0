package com.dorlaria.chat.manager;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.dorlaria.R;
import com.dorlaria.beans.gen.AbstractMsgHis;
import com.dorlaria.chat.activity.ChatActivity;
import com.dorlaria.chat.interfaces.IChatMsgLongClick;
import com.dorlaria.chat.interfaces.IMsgTypeCallBack;
import com.dorlaria.chat.util.voice.VoiceRegnizeUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The long-press menu of a chat row: copy (text rows), to text (a voice message: its audio goes to the speech
 * recognition of {@link VoiceRegnizeUtils}, which shows the text), forward (a sent or received message), delete
 * (from this device), and withdraw (the user's own sent message, within {@link #WITHDRAW_TIME} of its sending).
 * Forward, delete and withdraw are done by the chat screen the row is in.
 */
public class ChatMsgLongClickManager implements IChatMsgLongClick {
    /** How long after sending a message can be withdrawn (3 minutes). */
    public static final long WITHDRAW_TIME = 1000 * 60 * 3;
    /** The message type of a voice message (content {"clientId", "webPath"} of its audio). */
    public static final String MSG_TYPE_VOICE = "VOICE";

    @Override
    public void init(final Context context, final String module, final long userId, RecyclerView.ViewHolder holder,
                     View layoutControl, int position, final AbstractMsgHis msg, IMsgTypeCallBack callBack) {
        if (layoutControl == null) {
            return;
        }
        layoutControl.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                showMenu(context, module, userId, msg);
                return true;
            }
        });
    }

    private void showMenu(final Context context, String module, long userId, final AbstractMsgHis msg) {
        final List<Integer> actions = new ArrayList<>();
        if ("TEXT".equals(module) || "SMS".equals(module)) {
            actions.add(R.string.msg_item_copy);
        }
        if (MSG_TYPE_VOICE.equals(msg.msgType) && context instanceof Activity) {
            actions.add(R.string.msg_item_voice_to_text);
        }
        if (context instanceof ChatActivity) {
            if ("NORMAL".equals(msg.sendState) || msg.fromId != userId) {
                actions.add(R.string.msg_item_forward);
            }
            actions.add(R.string.msg_item_delete);
            if (msg.fromId == userId && "NORMAL".equals(msg.sendState) && msg.sendDate != null
                    && new Date().getTime() - msg.sendDate.getTime() < WITHDRAW_TIME) {
                actions.add(R.string.msg_item_withdraw);
            }
        }
        if (actions.isEmpty()) {
            return;
        }
        String[] titles = new String[actions.size()];
        for (int i = 0; i < titles.length; i++) {
            titles[i] = context.getString(actions.get(i));
        }
        new AlertDialog.Builder(context).setItems(titles, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                int action = actions.get(which);
                if (action == R.string.msg_item_copy) {
                    ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                    clipboard.setPrimaryClip(ClipData.newPlainText("msg", msg.messageContent));
                } else if (action == R.string.msg_item_voice_to_text) {
                    new VoiceRegnizeUtils((Activity) context, null).reginze(msg);
                } else if (action == R.string.msg_item_forward) {
                    ((ChatActivity) context).forwardMessage(msg);
                } else if (action == R.string.msg_item_delete) {
                    ((ChatActivity) context).deleteMessage(msg);
                } else if (action == R.string.msg_item_withdraw) {
                    ((ChatActivity) context).withdrawMessage(msg);
                }
            }
        }).show();
    }
}
