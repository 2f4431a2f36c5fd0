/*
 * Shows the user's conversations and keeps the list current. On view creation it registers with
 * ConversationManager for refreshes and with ReadMsgManager for read receipts. Each refresh copies
 * the manager's list into a local one; a read receipt only redraws the rows. A tap opens the chat
 * activity configured for the conversation's module type. A long press changes pin or mute
 * settings through MsgConfigManager and asks for a refresh. onDestroyView unregisters both
 * listeners and drops the manager, after which late refreshes are ignored.
 */
package com.dorlaria.chat.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dorlaria.R;
import com.dorlaria.activity.BaseActivity;
import com.dorlaria.activity.SearchActivity;
import com.dorlaria.app.AppConfigConstance;
import com.dorlaria.app.VPClient;
import com.dorlaria.beans.gen.MpConversationHis;
import com.dorlaria.chat.manager.ConversationManager;
import com.dorlaria.chat.manager.MsgConfigManager;
import com.dorlaria.chat.manager.ReadMsgManager;
import com.dorlaria.chat.manager.VPIMClient;
import com.dorlaria.chat.util.DbOperationUtils;
import com.dorlaria.chat.util.TimeUtil;
import com.dorlaria.contact.fragment.BaseMainFragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The messages tab: the conversations of ConversationManager (pinned first, then the newest), each with its last
 * message or draft, time, unread count and mute mark, reloaded whenever the list changes (messages arrive, are
 * sent, read). A tap opens the chat screen of the conversation's module type; a long press pins or mutes it.
 */
public class ConversationListFragment extends BaseMainFragment
        implements ConversationManager.MsgRefreshListener, ReadMsgManager.ReadMsgListener {
    /**
     * Local copy that the adapter and the click handlers index into; it is rebuilt on each
     * showConversations.
     */
    private final List<MpConversationHis> conversations = new ArrayList<>();
    /**
     * Set in onCreateView and nulled in onDestroyView; a null value tells late callbacks that the
     * view is gone.
     */
    private ConversationManager conversationManager;
    private ConversationAdapter adapter;
    private ListView listView;
    private TextView emptyView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_conversation_list, container, false);
        listView = (ListView) view.findViewById(R.id.lv_conversation);
        emptyView = (TextView) view.findViewById(R.id.tv_conversation_empty);
        view.findViewById(R.id.tv_conversation_search).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), SearchActivity.class));
            }
        });
        adapter = new ConversationAdapter();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // The position indexes the local copy, which is the same list the adapter shows.
                openConversation(conversations.get(position));
            }
        });
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
                showConversationMenu(conversations.get(position));
                return true;
            }
        });
        // The listeners are registered before the first showConversations, so no refresh between
        // the two is missed.
        conversationManager = VPIMClient.getInstance().getConversationManager();
        conversationManager.registerMsgRefreshListener(this);
        ReadMsgManager.getInstance().registerReadMsgListener(this);
        showConversations();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each return to the tab asks the client for a fresh message list.
        VPIMClient.getInstance().refreshMessageList();
    }

    @Override
    public void onDestroyView() {
        ReadMsgManager.getInstance().unregisterReadMsgListener(this);
        // after a logout the client has dropped the manager (and its listeners) already
        if (conversationManager == VPIMClient.getInstance().getConversationManager()) {
            conversationManager.unregisterMsgRefreshListener(this);
        }
        conversationManager = null;
        super.onDestroyView();
    }

    @Override
    public void onRefreshFinish() {
        showConversations();
    }

    @Override
    public boolean onReadMsgListener(ReadMsgManager.MaxMsgIdsBean maxMsgIdsBean) {
        // Redraws the rows without reloading the list; the adapter is null before onCreateView has
        // run.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        return false;
    }

    @Override
    protected void registerRequestHandler() {
    }

    private void showConversations() {
        // A refresh can come before onCreateView sets the adapter or after onDestroyView nulls the
        // manager; both cases are ignored.
        if (adapter == null || conversationManager == null) {
            return;
        }
        conversations.clear();
        List<MpConversationHis> list = conversationManager.getAllConversationHisList();
        // A null list from the manager shows as an empty list with the empty view.
        if (list != null) {
            conversations.addAll(list);
        }
        adapter.notifyDataSetChanged();
        emptyView.setVisibility(conversations.isEmpty() ? View.VISIBLE : View.GONE);
    }

    private void openConversation(MpConversationHis his) {
        // If the module type has no configured activity, or the host is not a BaseActivity, the
        // tap does nothing.
        Class activity = VPIMClient.getInstance().getChatMouduleTypeManager().getActivity(his.moduleType);
        if (activity == null || !(getActivity() instanceof BaseActivity)) {
            return;
        }
        // Group chats also receive the conversation's noticeMsgId; other types get only id and
        // name.
        if ("GROUP".equalsIgnoreCase(his.moduleType)) {
            ((BaseActivity) getActivity()).toActivity(activity, 0, "id", his.contactId, "name", his.contactName,
                    "noticeMsgId", his.noticeMsgId);
        } else {
            ((BaseActivity) getActivity()).toActivity(activity, 0, "id", his.contactId, "name", his.contactName);
        }
    }

    /** Pin / unpin and mute / unmute the conversation. */
    private void showConversationMenu(final MpConversationHis his) {
        // Both flags count as set when they equal "Y", ignoring case; each menu entry offers the
        // opposite of the current state.
        final boolean top = "Y".equalsIgnoreCase(his.isTop);
        final boolean silence = "Y".equalsIgnoreCase(his.banNotice);
        String[] items = {
                getString(top ? R.string.msg_conversation_untop : R.string.msg_conversation_top),
                getString(silence ? R.string.msg_conversation_unsilence : R.string.msg_conversation_silence)};
        new AlertDialog.Builder(getActivity())
                .setTitle(his.contactName)
                .setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        MsgConfigManager config = VPIMClient.getInstance().getMsgConfigManager();
                        // which is the index in items: 0 is the pin entry and 1 the mute entry.
                        if (which == 0) {
                            config.updateContactTop(his.contactId, his.contactType, !top, his);
                            // stored now, so that the reload below already sorts by it
                            DbOperationUtils.saveListData2DataBase(Collections.singletonList(his));
                        } else {
                            config.updateContactSilence(his.contactId, his.contactType, !silence);
                        }
                        // Asks for a refresh so the list shows the new pin or mute state.
                        VPIMClient.getInstance().refreshMessageList();
                    }
                })
                .show();
    }

    private class ConversationAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return conversations.size();
        }

        @Override
        public Object getItem(int position) {
            return conversations.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView != null ? convertView
                    : LayoutInflater.from(parent.getContext()).inflate(R.layout.item_conversation, parent, false);
            MpConversationHis his = conversations.get(position);
            view.setBackgroundResource("Y".equalsIgnoreCase(his.isTop) ? R.color.msg_conversation_top_bg
                    : R.color.msg_conversation_bg);
            ((TextView) view.findViewById(R.id.tv_conversation_name)).setText(his.contactName);
            ((TextView) view.findViewById(R.id.tv_conversation_time)).setText(TimeUtil.getChatItemDate(his.lastUpdateDate));
            // A non-empty draft takes the place of the last message text and shows the draft
            // label.
            boolean hasDraft = !TextUtils.isEmpty(his.draft);
            view.findViewById(R.id.tv_conversation_draft).setVisibility(hasDraft ? View.VISIBLE : View.GONE);
            ((TextView) view.findViewById(R.id.tv_conversation_content)).setText(hasDraft ? his.draft : his.displayText);
            TextView read = (TextView) view.findViewById(R.id.tv_conversation_read);
            // The read mark shows only when his.attribute equals the user id as text, the chat is
            // SINGLE, there is no draft and the single-chat read setting is on.
            boolean ownLast = String.valueOf(VPClient.getUserId()).equals(his.attribute);
            if (AppConfigConstance.isSingleChatMsgRead && !hasDraft && ownLast && "SINGLE".equalsIgnoreCase(his.moduleType)) {
                // readMsgStamp 120 with lastMsgStamp 118 counts as read; a readMsgStamp of 117
                // counts as unread.
                boolean isRead = his.readMsgStamp >= his.lastMsgStamp;
                read.setText(isRead ? R.string.msg_conversation_read : R.string.msg_conversation_unread);
                read.setTextColor(getResources().getColor(isRead ? R.color.msg_conversation_read : R.color.msg_conversation_unread));
                read.setVisibility(View.VISIBLE);
            } else {
                read.setVisibility(View.GONE);
            }
            view.findViewById(R.id.tv_conversation_silence).setVisibility(
                    "Y".equalsIgnoreCase(his.banNotice) ? View.VISIBLE : View.GONE);
            TextView unread = (TextView) view.findViewById(R.id.tv_conversation_unread);
            // Counts above 99 are capped in the label, so 150 shows "99+"; a count of 0 hides the
            // badge.
            unread.setText(his.newmsgCount > 99 ? "99+" : String.valueOf(his.newmsgCount));
            unread.setVisibility(his.newmsgCount > 0 ? View.VISIBLE : View.GONE);
            return view;
        }
    }
}
