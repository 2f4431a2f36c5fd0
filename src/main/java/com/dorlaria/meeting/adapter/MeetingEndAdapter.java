/*
 * A ListView BaseAdapter that shows each meeting's subject and its begin date, formatted by
 * MessageHandlerUtil.turnToTime. Row views are reused through convertView, with the holder kept in
 * the view's tag.
 */
package com.dorlaria.meeting.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dorlaria.R;
import com.dorlaria.meeting.util.MessageHandlerUtil;
import com.dorlaria.plugin.beans.gen.MpMeetings;

import java.util.List;

public class MeetingEndAdapter extends BaseAdapter{

    private Context mContext;
    private List<MpMeetings> meetingList;
    private LayoutInflater inflater;

    public MeetingEndAdapter(Context context, List<MpMeetings> meetingList){
        this.mContext = context;
        inflater = LayoutInflater.from(context);
        this.meetingList = meetingList;
    }

    @Override
    public int getCount() {
        return meetingList.size();
    }

    @Override
    public Object getItem(int position) {
        return meetingList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is simply the position, so ids change when the list is reordered.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        MeetingNotEndHolder holder = null;
        // A new row is inflated only when no recycled view is given; otherwise the holder stored
        // in its tag is reused, with no new findViewById calls.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.meeting_end_item, parent, false);
            holder = new MeetingNotEndHolder();
            holder.end_meeting_title_tv = convertView.findViewById(R.id.end_meeting_title_tv);
            holder.end_send_time_tv = convertView.findViewById(R.id.end_send_time_tv);
            convertView.setTag(holder);
        } else {
            holder = (MeetingNotEndHolder) convertView.getTag();
        }
        holder.end_send_time_tv.setText(MessageHandlerUtil.turnToTime(meetingList.get(position).beginDate));
        holder.end_meeting_title_tv.setText(meetingList.get(position).meetingSubject);

        return convertView;
    }

    /**
     * Swaps the list without notifying, so the ListView shows the new data only after
     * notifyDataSetChanged is called.
     */
    public void setMeetingList(List<MpMeetings> meetingList) {
        this.meetingList = meetingList;
    }

    public class MeetingNotEndHolder {
        public TextView end_meeting_title_tv;
        public TextView end_send_time_tv;
    }
}
