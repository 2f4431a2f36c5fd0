/*
 * Offers meeting actions from the chat input panel. A click stores the context through the base
 * class and shows an action sheet with cancel plus two choices. This object is the sheet's
 * listener: the first choice opens MeetingGroupActivity as a REALTIME meeting, the second as an
 * APPOINTMENT meeting. Both pass the current chat's id and module type.
 */
package com.dorlaria.itb.apptype;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.dorlaria.R;
import com.dorlaria.activity.BaseActivity;
import com.dorlaria.chat.keyboard.interfaces.IITBAppDetail;
import com.dorlaria.meeting.activity.MeetingGroupActivity;
import com.dorlaria.meeting.activity.MeetingRoomManaActivity;
import com.dorlaria.meeting.activity.MeetingTimeActivity;
import com.dorlaria.widget.ActionSheet;

public class ITBMeetingAppType extends ITBBaseAppType implements IITBAppDetail, ActionSheet.ActionSheetListener {
    public static final String ACTION_SHEET_TAG_USER_INFO = "meeting";


    @Override
    public void onClick(Context mContext, View view) {
        super.onClick(mContext, view);
        choiceMeetingType();
    }

    private void toMeetingRoom() {
        Intent intent = new Intent(mContext, MeetingRoomManaActivity.class);
        mContext.startActivity(intent);
    }

    private void choiceMeetingType() {
        // The context must be a BaseActivity, because its support fragment manager hosts the
        // sheet.
        ActionSheet.createBuilder(mContext, (
                (BaseActivity) mContext).getSupportFragmentManager())
                .setCancelButtonTitle(mContext.getString(R.string.cancle))
                .setOtherButtonTitles(mContext.getString(R.string.meeting_ss_menu), mContext.getString(R.string.meeting_deal_menu))
                .setTag(ACTION_SHEET_TAG_USER_INFO)
                .setCancelableOnTouchOutside(true)
                .setListener(this).show();
    }

    private void toMeetingTime() {
        Intent intent = new Intent(mContext, MeetingTimeActivity.class);
        mContext.startActivity(intent);
    }

    /**
     * Needs mITBActivityInfo to be set, since it reads the chat id and module type into the
     * bundle.
     */
    private void toMeetingGroupActivity(String meetingType) {
        Intent intent = new Intent(mContext, MeetingGroupActivity.class);
        Bundle bundle = new Bundle();
        bundle.putLong("id", mITBActivityInfo.getId());
        bundle.putString("moduleType", mITBActivityInfo.getModuleType());
        bundle.putString("meetingType", meetingType);
        intent.putExtras(bundle);
        mContext.startActivity(intent);
    }

    private void setPushMessage(long groupId, long userId, String content, String dispalyText) {
        // Posts a MEETINGCALL message with the module type fixed to SINGLE, whatever the current
        // chat is. The listener must already be set.
        mIITBAddMsgListener.sendMsgListener(groupId, userId, "SINGLE", "MEETINGCALL", 0, 3, content, dispalyText);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onOtherButtonClick(ActionSheet actionSheet, int index) {
        if (actionSheet != null) {
            // The tag is compared ignoring case, and only sheets tagged meeting are handled.
            // Indexes other than 0 and 1 do nothing.
            if (ACTION_SHEET_TAG_USER_INFO.equalsIgnoreCase(actionSheet.getTag())) {
                if (index == 0) {
                    toMeetingGroupActivity("REALTIME");
                } else if (index == 1) {
                    toMeetingGroupActivity("APPOINTMENT");
                }
            }
        }
    }

    /**
     * Nothing happens when the sheet is dismissed or cancelled.
     */
    @Override
    public void onDismiss(ActionSheet actionSheet, boolean isCancel) {

    }
}
