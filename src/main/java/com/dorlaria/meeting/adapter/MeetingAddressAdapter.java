/*
 * A RecyclerView adapter that shows meeting room names and passes the tapped room to the
 * registered ChoiceAddressInterface. Menu mode makes the text and the divider white.
 */
package com.dorlaria.meeting.adapter;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorlaria.R;
import com.dorlaria.plugin.beans.gen.MpMeetingroom;

import java.util.List;

public class MeetingAddressAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context mContext;
    private List<MpMeetingroom> rooms;
    private LayoutInflater inflater;
    private ChoiceAddressInterface mChoiceAddressInterface;
    /**
     * Read only while binding; setMenu does not rebind, so rows already on screen keep their
     * colors until they are bound again.
     */
    private boolean isMenu = false;

    public void setmChoiceAddressInterface(ChoiceAddressInterface mChoiceAddressInterface) {
        this.mChoiceAddressInterface = mChoiceAddressInterface;
    }

    public MeetingAddressAdapter(Context context, List<MpMeetingroom> rooms) {
        this.mContext = context;
        // Keeps the caller's list itself, so setRoomList appends into that same list, and the list
        // must not be null because getItemCount reads its size.
        this.rooms = rooms;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Passing the parent with attach set to false gives the row layout params from the
        // RecyclerView, which attaches the row itself.
        View view = inflater.inflate(R.layout.meeting_address_room_item, parent, false);
        MeetingAddressHolder holder = new MeetingAddressHolder(view);
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        MeetingAddressHolder mHolder = (MeetingAddressHolder) holder;
        mHolder.end_meeting_address_tv.setText(rooms.get(position).roomName);
        mHolder.item_rl_end.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mChoiceAddressInterface != null){
                    // Sends the room at the position captured at bind time; taps do nothing while
                    // no interface is set.
                    mChoiceAddressInterface.choiceInterface(rooms.get(position));
                }
            }
        });
        // Colors are set only in menu mode; otherwise the layout's own colors stay in place.
        if(isMenu){
            mHolder.end_meeting_address_tv.setTextColor(Color.WHITE);
            mHolder.line_view_address.setBackgroundColor(Color.WHITE);
        }

    }

    public class MeetingAddressHolder extends RecyclerView.ViewHolder {
        TextView end_meeting_address_tv;
        RelativeLayout item_rl_end;
        View line_view_address;

        public MeetingAddressHolder(View view) {
            super(view);
            initView(view);
        }

        private void initView(View view) {
            end_meeting_address_tv = view.findViewById(R.id.end_meeting_address_tv);
            item_rl_end = view.findViewById(R.id.item_rl_end);
            line_view_address = view.findViewById(R.id.line_view_address);
        }
    }

    @Override
    public int getItemCount() {
        return rooms.size();
    }

    /**
     * Appends rather than replaces: 3 rooms plus a list of 2 gives 5 rows, and then all rows are
     * rebound.
     */
    public void setRoomList(List<MpMeetingroom> list){
        rooms.addAll(list);
        notifyDataSetChanged();
    }

    public interface ChoiceAddressInterface{
        void choiceInterface(MpMeetingroom room);
    }

    public void setMenu(boolean menu) {
        isMenu = menu;
    }
}
