package com.dorlaria.chat.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.dorlaria.R;
import com.dorlaria.activity.BaseActivity;
import com.dorlaria.app.VPClient;
import com.dorlaria.beans.gen.AbstractMsgHis;
import com.dorlaria.beans.gen.MpConversationHis;
import com.dorlaria.beans.gen.MpPhysicalFiles;
import com.dorlaria.chat.adapter.ChatMsgAdapter;
import com.dorlaria.chat.interfaces.IITBActionClickListener;
import com.dorlaria.chat.interfaces.IITBAddMsgListener;
import com.dorlaria.chat.interfaces.IMsgTypeCallBack;
import com.dorlaria.chat.keyboard.ITBAppPanel;
import com.dorlaria.chat.keyboard.bean.ITBActivityInfo;
import com.dorlaria.chat.manager.ChatItemTypeManager;
import com.dorlaria.chat.manager.ConversationManager;
import com.dorlaria.chat.manager.ReadMsgManager;
import com.dorlaria.chat.manager.VPIMClient;
import com.dorlaria.chat.util.DbOperationUtils;
import com.dorlaria.chat.util.MsgHisDBUtils;
import com.dorlaria.contact.beans.SelectedModel;
import com.dorlaria.db.DAOUtils;
import com.dorlaria.file.UploadQueueMgr;
import com.dorlaria.msg.IPushReceiver;
import com.dorlaria.request.RequestUtils;
import com.dorlaria.request.UrlConstants;
import com.dorlaria.utils.StringUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The chat screen of a single chat (extras "id": the other user, "name"); {@link GroupChatActivity} and
 * {@link ServiceNoChatActivity} are those of a group and a public number. It shows the conversation's last
 * messages (each row by its chat item, see {@link ChatItemTypeManager}), adds those that arrive, marks them read
 * (a single chat tells the server, so that the peer sees it), and sends the typed text. Extra "appointedClientId"
 * scrolls to that message. The input bar's "more" button opens the toolbar panel ({@link ITBAppPanel}): its apps send
 * through this screen (a message with a file shows at once and goes out when its file is uploaded), may put their
 * own bar in place of the input bar, and get this screen's activity results.
 * A message's long-press menu forwards it (to the person or group picked in ForwardActivity).
 */
public class ChatActivity extends BaseActivity implements IMsgTypeCallBack, IPushReceiver,
        ConversationManager.MsgRefreshListener, ReadMsgManager.ReadMsgListener, IITBAddMsgListener,
        IITBActionClickListener {
    public static final String WITHDRAW_PATH = "com.dorlaria.msg.svr.withdrawMessage.biz.ext";
    public static final String READ_PATH = "com.dorlaria.msg.svr.updateReadSingleMsgFlag.biz.ext";
    /** The request code of the forwarding screen (ForwardActivity). */
    public static final int REQUEST_FORWARD = 3101;
    /** Messages loaded when the screen opens. */
    private static final int PAGE = 50;
    /** A message more than this after the one before it shows its date. */
    private static final long DATE_GAP = 5 * 60 * 1000;

    protected long id;
    protected String name;
    private final List<AbstractMsgHis> msgs = new ArrayList<>();
    private final Map<String, Object> itemConfig = new HashMap<>();
    private ChatItemTypeManager itemTypes;
    private ChatMsgAdapter adapter;
    private RecyclerView rvMsgs;
    private EditText etInput;
    private View panel;
    private ITBAppPanel itbPanel;
    private long reportedReadStamp;
    /** The message being forwarded, while the forwarding screen is open. */
    private AbstractMsgHis forwarding;

    /** The module type of the conversations this screen shows. */
    public String getModuleType() {
        return "SINGLE";
    }

    public long getChatId() {
        return id;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);
        id = getIntent().getLongExtra("id", 0);
        name = getIntent().getStringExtra("name");
        createCenterTitle(name == null ? "" : name);
        rvMsgs = (RecyclerView) findViewById(R.id.rv_chat_msg);
        etInput = (EditText) findViewById(R.id.et_chat_input);
        panel = findViewById(R.id.layout_chat_panel);
        findViewById(R.id.btn_chat_send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendText();
            }
        });
        findViewById(R.id.btn_chat_more).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                panel.setVisibility(panel.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
            }
        });
        itbPanel = new ITBAppPanel(this, new ITBActivityInfo(id, getModuleType()), this, this);
        ((ViewGroup) panel).addView(itbPanel.createView(this));

        MpConversationHis conversation = DbOperationUtils.getMpConversationHisByCId(getModuleType(), id);
        itemConfig.put("readMsgStamp", conversation == null ? 0L : conversation.readMsgStamp);
        itemConfig.put("appId", id);
        itemTypes = new ChatItemTypeManager(this);
        itemTypes.onCreate(this, itemConfig);
        adapter = new ChatMsgAdapter(this, msgs, itemTypes, this);
        rvMsgs.setLayoutManager(new LinearLayoutManager(this));
        rvMsgs.setAdapter(adapter);
        loadMessages();

        VPIMClient.getInstance().getPushMessageDispatcher().registerPushReceiver(this);
        VPIMClient.getInstance().getConversationManager().registerMsgRefreshListener(this);
        ReadMsgManager.getInstance().registerReadMsgListener(this);
        markRead(msgs);
        scrollTo(getIntent().getStringExtra("appointedClientId"));
    }

    @Override
    protected void registerRequestHandler() {
    }

    /** The last messages of the conversation, oldest first. */
    private void loadMessages() {
        List<AbstractMsgHis> last = MsgHisDBUtils.getMsgHisListByRowIdWithMsgType(getModuleType(), id, Long.MAX_VALUE,
                PAGE, MsgHisDBUtils.CompareType.LT, true, null, null);
        Collections.reverse(last);
        msgs.clear();
        for (AbstractMsgHis msg : last) {
            addOrReplace(msg);
        }
        adapter.notifyDataSetChanged();
    }

    /** Adds the message at the end, or puts it in place of the shown message with its clientId. */
    private void addOrReplace(AbstractMsgHis msg) {
        for (int i = 0; i < msgs.size(); i++) {
            if (msg.clientId != null && msg.clientId.equals(msgs.get(i).clientId)) {
                msg.isShowDate = msgs.get(i).isShowDate;
                msgs.set(i, msg);
                return;
            }
        }
        AbstractMsgHis before = msgs.isEmpty() ? null : msgs.get(msgs.size() - 1);
        msg.isShowDate = before == null || msg.sendDate == null || before.sendDate == null
                || msg.sendDate.getTime() - before.sendDate.getTime() > DATE_GAP ? "Y" : "N";
        msgs.add(msg);
    }

    /** Whether the message belongs to this screen's conversation. */
    protected boolean isOfThisChat(AbstractMsgHis msg) {
        if (!getModuleType().equalsIgnoreCase(msg.moduleType)) {
            return false;
        }
        long userId = VPClient.getUserId();
        if ("GROUP".equalsIgnoreCase(getModuleType())) {
            return msg.groupId == id || msg.toId == id;
        }
        return (msg.fromId == id && msg.toId == userId) || (msg.fromId == userId && msg.toId == id)
                || (!"SINGLE".equalsIgnoreCase(getModuleType()) && (msg.fromId == id || msg.toId == id));
    }

    /**
     * The others' messages shown here are read: they are stored so, the conversation's unread count goes, and in a
     * single chat the server hears up to which message (the peer's app then shows them read).
     */
    private void markRead(List<? extends AbstractMsgHis> shown) {
        long userId = VPClient.getUserId();
        List<AbstractMsgHis> changed = new ArrayList<>();
        long newestStamp = 0;
        for (AbstractMsgHis msg : shown) {
            if (msg.fromId != userId) {
                newestStamp = Math.max(newestStamp, msg.msgStamp);
                if (!"Y".equals(msg.isRead)) {
                    msg.isRead = "Y";
                    changed.add(msg);
                }
            }
        }
        if (!changed.isEmpty()) {
            DbOperationUtils.saveListData2DataBase(changed);
            VPIMClient.getInstance().refreshMessageList();
        }
        if ("SINGLE".equalsIgnoreCase(getModuleType()) && newestStamp > reportedReadStamp) {
            reportedReadStamp = newestStamp;
            JSONObject body = new JSONObject();
            try {
                body.put("userId", userId);
                body.put("conversationId", id);
                body.put("maxMsgId", newestStamp);
            } catch (JSONException e) {
                return;
            }
            RequestUtils.rest(UrlConstants.MP_HOST + READ_PATH, body, null, null);
        }
    }

    private void scrollTo(String clientId) {
        int position = msgs.size() - 1;
        for (int i = 0; clientId != null && i < msgs.size(); i++) {
            if (clientId.equals(msgs.get(i).clientId)) {
                position = i;
            }
        }
        if (position >= 0) {
            rvMsgs.scrollToPosition(position);
        }
    }

    /** Sends the typed text (trimmed; nothing when empty) and clears the input. */
    protected void sendText() {
        String text = etInput.getText().toString().trim();
        if (StringUtils.isNullOrEmpty(text)) {
            return;
        }
        etInput.setText("");
        sendMsgListener(id, VPClient.getUserId(), getModuleType(), "TEXT", 0, 3, text, text);
    }

    /** A new message of the user, stored, and shown as being sent when it is of this chat. */
    private AbstractMsgHis addLocalMsg(String clientId, long toId, long fromId, String moduleType, String msgType,
                                       long specialFlag, long sendMode, String content, String displayText,
                                       String sourceId) {
        AbstractMsgHis msg = VPIMClient.getInstance().getDefaultMsgBean(clientId, toId, fromId, moduleType, msgType,
                specialFlag, sendMode, content, displayText,
                "GROUP".equalsIgnoreCase(moduleType) ? DbOperationUtils.getGroupsByGroupId(toId) : null);
        msg.sourceId = sourceId;
        DAOUtils.saveEntity(msg, 8);
        if (isOfThisChat(msg)) {
            addOrReplace(msg);
            adapter.notifyDataSetChanged();
            scrollTo(null);
        }
        return msg;
    }

    @Override
    public void sendMsgListener(long toId, long fromId, String moduleType, String msgType, long specialFlag,
                                long sendMode, String messageContent, String displayText) {
        sendMsgListener(toId, fromId, moduleType, msgType, specialFlag, sendMode, messageContent, displayText, null);
    }

    @Override
    public void sendMsgListener(long toId, long fromId, String moduleType, String msgType, long specialFlag,
                                long sendMode, String messageContent, String displayText, String sourceId) {
        AbstractMsgHis msg = addLocalMsg(null, toId, fromId, moduleType, msgType, specialFlag, sendMode, messageContent,
                displayText, sourceId);
        VPIMClient.getInstance().getMsgRequestManager().sendMessage(msg, fromId, msg.clientId);
    }

    @Override
    public AbstractMsgHis sendLocalMsgListener(String clientId, long toId, long fromId, String moduleType,
                                               String msgType, long specialFlag, long sendMode, String messageContent,
                                               String displayText) {
        AbstractMsgHis msg = addLocalMsg(clientId, toId, fromId, moduleType, msgType, specialFlag, sendMode,
                messageContent, displayText, null);
        VPIMClient.getInstance().addPendingMsg(msg.clientId);
        VPClient.getInstance().getUploadFileReceiveManager().addFileMsgInfo(clientId, msg, moduleType);
        return msg;
    }

    @Override
    public void uploadFile(MpPhysicalFiles file) {
        UploadQueueMgr.getIntance().addPendingFile(file);
    }

    @Override
    public void changeItbLayout(View view, boolean hidePanel) {
        ViewGroup replace = (ViewGroup) findViewById(R.id.layout_chat_itb_replace);
        replace.removeAllViews();
        if (view.getParent() != null) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        replace.addView(view);
        replace.setVisibility(View.VISIBLE);
        findViewById(R.id.layout_chat_input_bar).setVisibility(View.GONE);
        if (hidePanel) {
            panel.setVisibility(View.GONE);
        }
    }

    @Override
    public void resetLayout() {
        ViewGroup replace = (ViewGroup) findViewById(R.id.layout_chat_itb_replace);
        replace.removeAllViews();
        replace.setVisibility(View.GONE);
        findViewById(R.id.layout_chat_input_bar).setVisibility(View.VISIBLE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        itbPanel.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_FORWARD && resultCode == RESULT_OK && data != null && forwarding != null) {
            List<SelectedModel> receivers = (List<SelectedModel>) data.getSerializableExtra("contact");
            for (SelectedModel receiver : receivers == null ? new ArrayList<SelectedModel>() : receivers) {
                sendCopy(forwarding, receiver);
            }
            forwarding = null;
            toast(getString(R.string.forward_success));
        }
    }

    /** Removes the message from this device. */
    public void deleteMessage(AbstractMsgHis msg) {
        DAOUtils.deleteEntity(msg);
        msgs.remove(msg);
        adapter.notifyDataSetChanged();
    }

    /**
     * Asks the server to withdraw the user's sent message: it then shows as withdrawn here (a text can be edited
     * again) and for its receivers. A refusal is shown as the server gives it.
     */
    public void withdrawMessage(final AbstractMsgHis msg) {
        JSONObject body = new JSONObject();
        try {
            body.put("userId", VPClient.getUserId());
            body.put("msgId", msg.msgId);
        } catch (JSONException e) {
            return;
        }
        RequestUtils.rest(UrlConstants.MP_HOST + WITHDRAW_PATH, body, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                if (!"S".equalsIgnoreCase(response.optString("errCode"))) {
                    toast(response.optString("errMsg"));
                    return;
                }
                msg.attribute1 = "TEXT".equals(msg.msgType) ? msg.messageContent : null;
                msg.msgType = "WITHDRAWAL";
                msg.messageContent = getString(R.string.msg_withdraw_self);
                msg.displayText = msg.messageContent;
                msg.msgStamp = response.optLong("msgStamp", msg.msgStamp);
                DAOUtils.saveEntity(msg, 8);
                adapter.notifyDataSetChanged();
                VPIMClient.getInstance().getConversationManager().updateConversionDate(msg);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                toast(getString(R.string.msg_withdraw_failed));
            }
        });
    }

    /** Opens the forwarding screen for the message; the receiver picked there gets a copy from the user. */
    public void forwardMessage(AbstractMsgHis msg) {
        forwarding = msg;
        VPClient.getInstance().getSelectContactManager().forwardMsg(this, REQUEST_FORWARD);
    }

    /** Sends the message's content, as the user's, to a person (SINGLE, USER) or a group (GROUP). */
    private void sendCopy(AbstractMsgHis source, SelectedModel receiver) {
        sendMsgListener(receiver.getContactId(), VPClient.getUserId(),
                "GROUP".equalsIgnoreCase(receiver.getType()) ? "GROUP" : "SINGLE", source.msgType, source.specialFlag,
                3, source.messageContent, source.displayText);
    }

    /** The rows of these types send again themselves after telling the screen (a picture or place row queues its file). */
    private static final List<String> ROWS_THAT_RESEND = Arrays.asList("SMS", "GIFT", "CARD", "LUCKYMONEY",
            "APC_PHONE_CALL", "APC_PHONE_RESPOND", "IMAGE", "LOCATION");

    @Override
    public void onReSendClickListener(AbstractMsgHis msg) {
        // the other rows leave the send to the screen; one whose file is not up waits for it
        if (!ROWS_THAT_RESEND.contains(msg.msgType) && !waitsForItsFile(msg)) {
            VPIMClient.getInstance().getMsgRequestManager().sendMessage(msg, VPClient.getUserId(), msg.clientId);
        }
        msg.sendState = "PENDING";
        adapter.notifyDataSetChanged();
    }

    /** Whether the message names a file of this device (its content's clientId) that is not yet on the server. */
    private static boolean waitsForItsFile(AbstractMsgHis msg) {
        if (msg.messageContent == null) {
            return false;
        }
        try {
            String fileClientId = new JSONObject(msg.messageContent).optString("clientId", null);
            MpPhysicalFiles file = fileClientId == null ? null : DbOperationUtils.getMpPhysicalFilesByClientId(fileClientId);
            return file != null && StringUtils.isNullOrEmpty(file.webPath);
        } catch (JSONException e) {
            return false;
        }
    }

    @Override
    public void onAvatarLongClickListener(AbstractMsgHis msg) {
        etInput.append("@" + VPClient.getInstance().getUserInfoManager().getName(msg.fromId) + " ");
    }

    @Override
    public void onRevokeMessage4EditClickListener(AbstractMsgHis msg) {
        etInput.setText(msg.attribute1);
        etInput.setSelection(etInput.getText().length());
    }

    @Override
    public boolean handlePushMsg(String moduleType, List msgList) {
        if (msgList == null || !getModuleType().equalsIgnoreCase(moduleType)) {
            return false;
        }
        List<AbstractMsgHis> mine = new ArrayList<>();
        for (Object item : msgList) {
            if (item instanceof AbstractMsgHis && isOfThisChat((AbstractMsgHis) item)) {
                mine.add((AbstractMsgHis) item);
            }
        }
        if (mine.isEmpty()) {
            return false;
        }
        for (AbstractMsgHis msg : mine) {
            addOrReplace(msg);
        }
        adapter.notifyDataSetChanged();
        scrollTo(null);
        markRead(mine);
        return true;
    }

    /** The stored messages changed (a send ended): the rows show their state. */
    @Override
    public void onRefreshFinish() {
        adapter.notifyDataSetChanged();
    }

    /** The peer read the user's messages up to a stamp: they show read. */
    @Override
    public boolean onReadMsgListener(ReadMsgManager.MaxMsgIdsBean bean) {
        if ("SINGLE".equalsIgnoreCase(getModuleType()) && bean.getConversation() == id) {
            itemConfig.put("readMsgStamp", bean.getMaxMsgId());
            itemTypes.onNotifyData(this, itemConfig);
            adapter.notifyDataSetChanged();
        }
        return false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        itemTypes.onResume();
    }

    @Override
    protected void onStop() {
        itemTypes.onStop();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        VPIMClient.getInstance().getPushMessageDispatcher().unregisterPushReceiver(this);
        VPIMClient.getInstance().getConversationManager().unregisterMsgRefreshListener(this);
        ReadMsgManager.getInstance().unregisterReadMsgListener(this);
        itemTypes.onDestroy();
        super.onDestroy();
    }
}
