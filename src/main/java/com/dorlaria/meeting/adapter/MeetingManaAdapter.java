/*
 * Lists meeting rooms, and each row shows the room's name, capacity and address plus a booking
 * view built from that room's reservations. Two lists are held: childRoomsList supplies the rows,
 * and roomHis holds reservation records for any room. On bind, postInvalateDateBookView filters
 * roomHis by the row's roomId into MeetingManaBean items for the MeetingRoomBookView. Tapping the
 * booking view hands the room id, the whole unfiltered roomHis and the room name to the
 * OnBookViewClickListener, if one is set. Both setters replace their list and rebind every row.
 */
package com.dorlaria.meeting.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.xiaoyu.bean.MeetingManaBean;
import com.android.xiaoyu.util.TimerTaskUtil;
import com.dorlaria.R;
import com.dorlaria.meeting.view.MeetingRoomBookView;
import com.dorlaria.plugin.beans.gen.MpMeetingroom;
import com.dorlaria.plugin.beans.gen.MpMeetingroomPresentHis;

import java.util.ArrayList;
import java.util.List;

import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

public class MeetingManaAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Context mContext;
    /**
     * Reservation history for all rooms; each row picks out its own entries by roomId.
     */
    private List<MpMeetingroomPresentHis> roomHis;
    /**
     * One row per element; getItemCount follows this list only.
     */
    private List<MpMeetingroom> childRoomsList;
    private LayoutInflater inflater;
    private LinearLayout.LayoutParams params;

    public MeetingManaAdapter(Context mContext, List<MpMeetingroomPresentHis> roomHis, List<MpMeetingroom> childRoomsList) {
        this.mContext = mContext;
        this.roomHis = roomHis;
        this.childRoomsList = childRoomsList;
        inflater = LayoutInflater.from(mContext);
        params = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
        params.gravity = Gravity.CENTER;
    }

    /**
     * The list held until now is cleared before the new one is taken, unless the same list object
     * is passed back.
     */
    public void setRoomHis(List<MpMeetingroomPresentHis> roomHis) {
        // The same-object check matters, because clearing that object would empty the very data
        // being set. Any other holder of the old list sees it emptied, because the adapter kept
        // the reference, not a copy.
        if (this.roomHis != roomHis) this.roomHis.clear();
        this.roomHis = roomHis;
        notifyDataSetChanged();
    }

    /**
     * The same rule applies here: the old list is cleared first, unless the same object is passed
     * back.
     */
    public void setChildRoomsList(List<MpMeetingroom> childRoomsList) {
        if (this.childRoomsList != childRoomsList) this.childRoomsList.clear();
        this.childRoomsList = childRoomsList;
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View inflate = inflater.inflate(R.layout.meeting_mana_item_layout, viewGroup, false);
        return new MeetingManaViewHolder(inflate);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, final int position) {
        ((MeetingManaViewHolder) viewHolder).meeting_name_tv.setText(childRoomsList.get(position).roomName);
        ((MeetingManaViewHolder) viewHolder).meeting_number_tv.setText(childRoomsList.get(position).maxParticipant + "人");
        ((MeetingManaViewHolder) viewHolder).address_tv.setText(childRoomsList.get(position).roomAddressLabel);
        // Capacity shows maxParticipant followed by 人, so 12 gives "12人". The book view is rebuilt
        // on every bind, so a recycled row never shows another room's reservations.
        setDealBookView(((MeetingManaViewHolder) viewHolder).meetingRoomBookView, position);
        (((MeetingManaViewHolder) viewHolder).meetingRoomBookView).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is read at tap time, so one registered after binding still receives
                // clicks.
                if (mOnBookViewClickListener != null) {
                    mOnBookViewClickListener.onBookViewClick(v, childRoomsList.get(position).roomId, roomHis, childRoomsList.get(position).roomName);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return childRoomsList.size();
    }

    public class MeetingManaViewHolder extends RecyclerView.ViewHolder{
        private TextView meeting_name_tv;
        private TextView meeting_number_tv;
        private TextView address_tv;
        private MeetingRoomBookView meetingRoomBookView;

        public MeetingManaViewHolder(@NonNull View itemView) {
            super(itemView);
            initView(itemView);
        }

        private void initView(@NonNull View itemView) {
            meeting_name_tv = (TextView) itemView.findViewById(R.id.meeting_name_tv);
            meeting_number_tv = (TextView) itemView.findViewById(R.id.meeting_number_tv);
            address_tv = (TextView) itemView.findViewById(R.id.address_tv);
            meetingRoomBookView = (MeetingRoomBookView) itemView.findViewById(R.id.progressbar);
        }
    }

    private void setDealBookView(MeetingRoomBookView progressbar, int position) {
        progressbar.setBookViewList(postInvalateDateBookView(roomHis, childRoomsList.get(position).roomId));
    }

    /**
     * Null until setmOnBookViewClickListener is called; taps are ignored until then.
     */
    private OnBookViewClickListener mOnBookViewClickListener;

    public OnBookViewClickListener getmOnBookViewClickListener() {
        return mOnBookViewClickListener;
    }

    public void setmOnBookViewClickListener(OnBookViewClickListener mOnBookViewClickListener) {
        this.mOnBookViewClickListener = mOnBookViewClickListener;
    }

    public interface OnBookViewClickListener {
        void onBookViewClick(View view, long roomId, List<MpMeetingroomPresentHis> list, String meetingRoomName);
    }

    /**
     * Keeps input order and builds one bean per record whose roomId equals the second argument,
     * despite that argument's name. begin and end come from TimerTaskUtil.getTimebookInterger, and
     * time is hour:minute-hour:minute built from the begin and end dates. For records on rooms 7,
     * 9 and 7 with an argument of 7, the result holds two beans, from the first and third records.
     * An empty list gives an empty result.
     */
    public static List<MeetingManaBean> postInvalateDateBookView(List<MpMeetingroomPresentHis> list, long position) {
        List<MeetingManaBean> book = new ArrayList<>();
        if (list.size() > 0) {
            for (int i = 0; i < list.size(); i++) {
                MpMeetingroomPresentHis model = list.get(i);
                if (position == model.roomId) {
                    int beginInterger = TimerTaskUtil.getTimebookInterger(model.beginDate);
                    int endInterger = TimerTaskUtil.getTimebookInterger(model.endDate);
                    MeetingManaBean timeBookBean = new MeetingManaBean();
                    timeBookBean.begin = beginInterger;
                    timeBookBean.end = endInterger;
                    timeBookBean.time = TimerTaskUtil.getHourByLong(model.beginDate)
                            + ":" + TimerTaskUtil.getMinuteByLong(model.beginDate)
                            + "-" + TimerTaskUtil.getHourByLong(model.endDate)
                            + ":" + TimerTaskUtil.getMinuteByLong(model.endDate);
                    // The booker's name and phone are copied as they are, so each bar can show who
                    // reserved the room.
                    timeBookBean.userName = model.userName;
                    timeBookBean.userTel = model.userTel;
                    book.add(timeBookBean);
                }
            }
        }
        return book;
    }
}
