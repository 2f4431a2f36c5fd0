/*
 * Starts a video call from the chat toolbar; the group path first picks members and sends
 * invitations. A click builds a channel name from the chat and user ids. With no app certificate,
 * a single chat opens the call screen at once. A group chat instead opens member selection, whose
 * result comes back through onActivityResult to sendChatInvit. With a certificate, a loading
 * dialog covers a channel-key request, and the call screen opens with the returned string.
 * channelName and chatName are fields shared across these steps, so a click must come before the
 * invitation.
 */
package com.dorlaria.itb.apptype;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewParent;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import com.dorlaria.R;
import com.dorlaria.agora.AGConstants;
import com.dorlaria.agora.AgoraUtils;
import com.dorlaria.agora.RequestUtil;
import com.dorlaria.app.VPClient;
import com.dorlaria.beans.gen.MpGroups;
import com.dorlaria.beans.gen.MpUsers;
import com.dorlaria.chat.keyboard.interfaces.IITBAppDetail;
import com.dorlaria.contact.beans.SelectedModel;
import com.dorlaria.db.DAOUtils;
import com.dorlaria.meeting.activity.AddMeetingGroupMemberListActivity;
import com.dorlaria.utils.NetworkUtils;

import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;

/**
 * 发起音视频聊天
 */
public class ITBVideoChatType extends ITBBaseAppType implements IITBAppDetail {

    /**
     * Passed to the call screen and the invitation. The value "AUDIO_ONLY" switches the invitation
     * text.
     */
    protected String chatType = "VIDEO";//视频通话
    protected MpGroups mpGroups;
    protected final int REQUEST_CODE_ADD_GROUP_MEMBER = 0x12;

    protected String channelName = "";//通道名称
    protected String chatName = "";//群名称或组名称

    @Override
    public void onClick(Context mContext, View view) {
        super.onClick(mContext, view);
        toVideoAudioChatActivity();
    }

    protected void toVideoAudioChatActivity() {
        if (NetworkUtils.checkNetAndTip(mContext, "") && mITBActivityInfo != null) {
            long mCurrentUserId = VPClient.getUserId();
            //单聊
            if ("SINGLE".equals(mITBActivityInfo.getModuleType())) {
                // Putting the larger id first gives both sides the same name: users 42 and 17 both
                // get "single_42_17", whoever places the call.
                if (mCurrentUserId > mITBActivityInfo.getId()) {
                    channelName = "single_" + mCurrentUserId + "_" + mITBActivityInfo.getId();
                } else {
                    channelName = "single_" + mITBActivityInfo.getId() + "_" + mCurrentUserId;
                }
            } else {
                // The chat id and user id are joined with no separator, and a timestamp makes each
                // call's channel new. Example: chat 5 and user 42 give "cusm_542_" plus the
                // milliseconds.
                channelName = "cusm_" + mITBActivityInfo.getId() + mCurrentUserId + "_" + System.currentTimeMillis();
            }
            //如果无证书,则不主动发起生成通道密钥请求
            if (TextUtils.isEmpty(AGConstants.AGORA_APP_CERTIFICATE)) {
                if ("SINGLE".equals(mITBActivityInfo.getModuleType())) {
                    AgoraUtils.toForwardVideoChatActivity(mContext, chatType, channelName, mITBActivityInfo.getId(), mITBActivityInfo.getModuleType(), true, chatName);
                } else {
                    toSelectGroupMember();
                }
            } else {
                showMask();
                // On success the returned string is passed where the channel name goes, for single
                // and group chats alike, and no member selection happens. A failure only closes
                // the dialog.
                RequestUtil.getChannelKey(mCurrentUserId, channelName, AGConstants.AGORA_APP_CERTIFICATE, AGConstants.AGORA_APP_ID, new RequestUtil.RequestCallBack() {
                    @Override
                    public void onSuccess(String result) {
                        hideMask();
                        if (!TextUtils.isEmpty(result)) {
                            AgoraUtils.toForwardVideoChatActivity(mContext, chatType, result, mITBActivityInfo.getId(), mITBActivityInfo.getModuleType(), true, chatName);
                        }
                    }

                    @Override
                    public void onFail(String msg, Exception e) {
                        hideMask();
                    }
                });
            }
        }
    }

    protected Dialog dlgLoadingMask;
    protected View maskView;

    /**
     * Returns early when the dialog is already showing. The dialog and its view are built once and
     * reused, so later calls only update the texts. A null title hides the title view.
     */
    public void showMask(String titleStr, String messageStr) {
        if (dlgLoadingMask != null
                && dlgLoadingMask.isShowing()) {
            return;
        }
        if (dlgLoadingMask == null) {
            dlgLoadingMask = new Dialog(mContext);
            dlgLoadingMask.requestWindowFeature(Window.FEATURE_NO_TITLE);
            maskView = View.inflate(mContext, R.layout.dialog_progress_wheel, null);
            dlgLoadingMask.setContentView(maskView);
            dlgLoadingMask.setCancelable(true);
        }
        TextView txtTitle = ((TextView) maskView.findViewById(R.id.txt_title));
        txtTitle.setText(titleStr);
        txtTitle.setVisibility(titleStr == null ? View.GONE : View.VISIBLE);
        ((TextView) maskView.findViewById(R.id.txt_content)).setText(messageStr);
        if (dlgLoadingMask.isShowing()) {
            dlgLoadingMask.cancel();
        }
        dlgLoadingMask.show();
        clearParentsBackgrounds(maskView);
    }

    /**
     * Walks up from the view, making each View ancestor transparent. It stops at the first parent
     * that is not a View, which is the top of the hierarchy.
     */
    public void clearParentsBackgrounds(View view) {
        while (view != null) {
            ViewParent parent = view.getParent();
            if (parent instanceof View) {
                view = (View) parent;
                view.setBackgroundResource(android.R.color.transparent);
            } else {
                view = null;
            }
        }
    }

    public void hideMask() {
        if (dlgLoadingMask != null) {
            dlgLoadingMask.dismiss();
        }
    }

    public void showMask() {
        showMask(mContext.getString(R.string.app_name), mContext.getString(R.string.loading));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only results with the member-picker request code that carry a "contact" list start
        // invitations.
        if (requestCode == REQUEST_CODE_ADD_GROUP_MEMBER && resultCode == Activity.RESULT_OK && data != null) {
            if(data.hasExtra("contact")) {
                sendChatInvit((List<SelectedModel>) data.getSerializableExtra("contact"));
            }
        }
    }

    /**
     * Filters the picks to USER entries, builds the invitee id list and the chat name, and sends
     * the invitation. The call screen opens only when that request succeeds.
     */
    protected void sendChatInvit(List<SelectedModel> selectedModels){
        if (selectedModels != null) {
            // The iterator allows removing non-USER selections in place. Null entries are removed
            // here too.
            for (Iterator<SelectedModel> iter = selectedModels.iterator(); iter.hasNext(); ) {
                SelectedModel selectedModel = iter.next();
                if (selectedModel == null) {
                    iter.remove();
                    continue;
                }
                if (!"USER".equalsIgnoreCase(selectedModel.getType())) {
                    iter.remove();
                }
            }
            // If no USER entries remain after filtering, nothing is sent.
            int size = selectedModels.size();
            if (size > 0) {
                JSONArray jsonArray = new JSONArray();
                StringBuffer nameBuffer = new StringBuffer();
                MpUsers currentUser = VPClient.getInstance().getCurrentUser();
                // The current user's name leads the list when it is known, but the user's own id
                // is not added to the JSON array.
                if(currentUser != null && !TextUtils.isEmpty(currentUser.userName)){
                    nameBuffer.append(currentUser.userName);
                    nameBuffer.append(",");
                }
                for (int i = 0; i < size; i++) {
                    SelectedModel selectedModel = selectedModels.get(i);
                    jsonArray.put(selectedModel.getContactId());
                    nameBuffer.append(selectedModel.getName());
                    if(i != size-1) {
                        nameBuffer.append(",");
                    }
                }

                String groupName = nameBuffer.toString();
                //最多显示10个字符
                if(groupName.length()>10) {
                    // Example: "me" picking "alpha" and "beta" gives "me,alpha,b", because
                    // "me,alpha,beta" has 13 characters.
                    groupName = groupName.substring(0, 10);
                }
                chatName = groupName;
                // The group is looked up by the chat id only for its avatar. When no group is
                // found, the avatar stays empty.
                MpGroups mpGroups = DAOUtils.getEntity(MpGroups.class, mITBActivityInfo.getId());
                String groupAvatar = "";
                if(mpGroups != null) {
                    groupAvatar = mpGroups.groupAvatar;
                }
                String myNickName = "";
                if(VPClient.getInstance().getCurrentUser()!=null)
                    myNickName = VPClient.getInstance().getCurrentUser().userName;
                String title = mContext.getString(R.string.invit_chat);
                String body = mContext.getString(R.string.invite_you_join_video_chat,myNickName);
                if("AUDIO_ONLY".equals(chatType)){
                    body = mContext.getString(R.string.invite_you_join_audio_chat,myNickName);
                }

                // Without a channel name from an earlier click, no invitation goes out.
                if(TextUtils.isEmpty(channelName))return;
                RequestUtil.sendChatInvit(channelName, groupAvatar, jsonArray.toString(), title, chatType, body, groupName, mITBActivityInfo.getId(), new RequestUtil.RequestCallBack() {
                    @Override
                    public void onSuccess(String result) {
                        // Uses the channelName field that the invitation carried, not the
                        // request's reply.
                        AgoraUtils.toForwardVideoChatActivity(mContext, chatType, channelName, mITBActivityInfo.getId(), mITBActivityInfo.getModuleType(), true, chatName);
                    }

                    @Override
                    public void onFail(String msg, Exception e) {
                        Toast.makeText(mContext, R.string.invit_fail,Toast.LENGTH_SHORT).show();
                    }
                });
            }
        }
    }

    /**
     * 选择群成员
     */
    protected void toSelectGroupMember() {
        // Only an Activity context can start the picker for a result; with any other context
        // nothing happens.
        if (mContext != null && mContext instanceof Activity) {
            Intent intent = new Intent(mContext, AddMeetingGroupMemberListActivity.class);
            intent.putExtra("groupId", mITBActivityInfo.getId());
            intent.putExtra("isSelect", true);
            intent.putExtra("isShowCurrentUser", false);
            intent.putExtra("type", 1);
            intent.putExtra("title", mContext.getString(R.string.select_chat_member));
            ((Activity) mContext).startActivityForResult(intent, REQUEST_CODE_ADD_GROUP_MEMBER);
        }
    }
}
