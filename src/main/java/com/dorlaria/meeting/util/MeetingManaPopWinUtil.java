/*
 * Shows a centered popup with one meeting room's bookings for a given date. showMeetingRoomDetail
 * inflates the layout through getView, which stores the title, close button and vertical booking
 * view in fields. It then builds the window and attaches the close handler and the phone-click
 * listener to those stored views. Each call replaces the stored views and window, and the close
 * handler dismisses whatever window the field holds when it is clicked.
 */
package com.dorlaria.meeting.util;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.android.xiaoyu.bean.MeetingManaBean;
import com.dorlaria.R;
import com.dorlaria.meeting.adapter.MeetingManaAdapter;
import com.dorlaria.meeting.view.MeetingRoomVerticalBookView;
import com.dorlaria.plugin.beans.gen.MpMeetingroomPresentHis;

import java.util.List;

public class MeetingManaPopWinUtil {


    /**
     * Popup size in pixels, passed directly to the PopupWindow constructor; the inflated root's
     * own layout size is not used.
     */
    private int height = 750;
    private int width = 540;
    private MeetingRoomVerticalBookView verticalBookView;
    private ImageView closeImg;
    private TextView meeting_detail_title;
    private PopupWindow window;

    public void showMeetingRoomDetail(View parentview, Context context, long date, List<MpMeetingroomPresentHis> roomPresentList, String roomName, MeetingRoomVerticalBookView.OnPhoneClickLister listener) {
        View view = getView(context, date, roomPresentList, roomName);
        window = new PopupWindow(view, width, height);
        window.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#F8F8F8"))); // 设置背景，不然点击外部无法消失
        // Focusable lets the back key dismiss the popup, and outside touches dismiss it together
        // with the background set above.
        window.setFocusable(true);
        window.setOutsideTouchable(true);
        window.update();
        window.showAtLocation(parentview, Gravity.CENTER, 0, 0);
        closeImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                window.dismiss();
            }
        });
        if (verticalBookView != null) {
            verticalBookView.setmOnPhoneClickLister(listener);
        }
    }

    private View getView(Context context, long date, List<MpMeetingroomPresentHis> roomPresentList, String roomName) {
        // The layout is inflated with no parent, so its root layout parameters are dropped and the
        // window size comes only from width and height.
        View view = LayoutInflater.from(context).inflate(R.layout.meeting_mana_room_detail_layout, null);
        meeting_detail_title = (TextView) view.findViewById(R.id.meeting_detail_title);
        closeImg = (ImageView) view.findViewById(R.id.close_img);
        verticalBookView = (MeetingRoomVerticalBookView) view.findViewById(R.id.vertical_progressbar);
        verticalBookView.setVertical(true);
        meeting_detail_title.setText(roomName + " " + "预定详情");
        // The adapter's static helper turns the room's booking records into bars for the given
        // date before the vertical view receives them.
        List<MeetingManaBean> meetinglist = MeetingManaAdapter.postInvalateDateBookView(roomPresentList, date);
        verticalBookView.setBookViewList(meetinglist);
        return view;
    }
}
