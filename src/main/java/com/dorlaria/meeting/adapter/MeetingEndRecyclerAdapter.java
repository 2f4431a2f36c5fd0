/*
 * A RecyclerView adapter for ended meetings that always adds one footer row at the end to show the
 * load-more state. The caller drives paging: changeMoreStatus switches the footer between its
 * three states, and addFooterItem appends the next page. Tapping a meeting row opens
 * MeetingDetailActivity with the meeting's id and owner name.
 */
package com.dorlaria.meeting.adapter;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorlaria.R;
import com.dorlaria.chat.util.TimeUtil;
import com.dorlaria.meeting.activity.MeetingDetailActivity;
import com.dorlaria.plugin.beans.gen.MpMeetings;

import java.util.List;

public class MeetingEndRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context mContext;
    private List<MpMeetings> meetingList;
    private LayoutInflater inflater;
    private final static int TYPE_ITEM = 0;
    private final static int TYPE_FOOTER = 1;
    private LinearLayout.LayoutParams params;

    public static final int PULLUP_LOAD_MORE = 0; //上拉刷新
    public static final int LOADING_MORE = 1; //正在刷新
    public static final int NO_LOAD_MORE = 2; //没有数据刷新

    /**
     * Read only when the footer is bound; changeMoreStatus changes it and rebinds.
     */
    private int mLoadMoreStatus = PULLUP_LOAD_MORE;

    public MeetingEndRecyclerAdapter(Context context, List<MpMeetings> meetingList){
        this.mContext = context;
        inflater = LayoutInflater.from(context);
        this.meetingList = meetingList;
        params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder = null;
        // Only the two known view types are handled; any other value returns a null holder.
        if (viewType == TYPE_ITEM) {
            View view = inflater.inflate(R.layout.meeting_end_item, parent, false);
            MeetingNotEndHolder mHolder = new MeetingNotEndHolder(view);
            holder = mHolder;
        }else if (viewType == TYPE_FOOTER){
            View view = inflater.inflate(R.layout.load_more, parent, false);
            FooterViewHolder footerHolder = new FooterViewHolder(view);
            holder = footerHolder;
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder,final int position) {
        // The holder's class, not the position, decides how the row is bound.
        if (holder instanceof MeetingNotEndHolder) {
            MeetingNotEndHolder mHolder = (MeetingNotEndHolder) holder;
            mHolder.end_send_time_tv.setText(TimeUtil.parseTimeNormal(meetingList.get(position).beginDate));
            mHolder.end_meeting_title_tv.setText(meetingList.get(position).meetingSubject);
            mHolder.item_rl_end.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(mContext,MeetingDetailActivity.class);
                    // The id is sent as a String made by concatenation, so meetingId 42 arrives as
                    // "42".
                    intent.putExtra("meetingId",""+meetingList.get(position).meetingId);
                    intent.putExtra("ownerName",meetingList.get(position).ownerName);
                    mContext.startActivity(intent);
                }
            });
        } else if (holder instanceof FooterViewHolder) {
            FooterViewHolder mHolder = (FooterViewHolder) holder;
            // The pull-up state hides the spinner layout but still sets its prompt text, loading
            // shows it, and no-more-data hides it without changing the text.
            switch (mLoadMoreStatus) {
                case PULLUP_LOAD_MORE:
                    mHolder.mLoadLayout.setVisibility(View.GONE);
                    mHolder.mTvLoadText.setText("上拉加载更多...");
                    break;
                case LOADING_MORE:
                    mHolder.mLoadLayout.setVisibility(View.VISIBLE);
                    mHolder.mTvLoadText.setText("正加载更多...");
                    break;
                case NO_LOAD_MORE:
                    ((FooterViewHolder) holder).mLoadLayout.setVisibility(View.GONE);
                    break;
            }
        }
    }

    @Override
    public int getItemCount() {
        // The extra row is the footer: 10 meetings give 11 rows, and an empty list still shows the
        // footer alone.
        return meetingList.size()+1;
    }

    @Override
    public int getItemViewType(int position) {
        // 最后一个item设置为footerView
        if (position + 1 == getItemCount()) {
            return TYPE_FOOTER;
        } else {
            return TYPE_ITEM;
        }

    }

    /**
     * Unlike setItem, this does not notify, so the view changes only on the next rebind.
     */
    public void setMeetingList(List<MpMeetings> meetingList) {
        this.meetingList = meetingList;
    }

    /**
     * 更改FooterView的状态
     */
    public void changeMoreStatus(int status){
        mLoadMoreStatus = status;
        notifyDataSetChanged();
    }


    public class MeetingNotEndHolder extends RecyclerView.ViewHolder{
        public RelativeLayout item_rl_end;
        public TextView end_meeting_title_tv;
        public TextView end_send_time_tv;
        public MeetingNotEndHolder(View view){
            super(view);
            initView(view);
        }

        private void initView(View view) {
            item_rl_end = view.findViewById(R.id.item_rl_end);
            end_meeting_title_tv = view.findViewById(R.id.end_meeting_title_tv);
            end_send_time_tv = view.findViewById(R.id.end_send_time_tv);
        }
    }

    /**
     * FooterView,根据不同的状态显示不同的界面
     */
    public class FooterViewHolder extends RecyclerView.ViewHolder {
        LinearLayout mLoadLayout;
        TextView mTvLoadText;
        ProgressBar mPbLoad;

        public FooterViewHolder(View view){
            super(view);
            initView(view);
        }

        private void initView(View view) {
            mTvLoadText = (TextView) view.findViewById(R.id.tvLoadText);
            mLoadLayout = view.findViewById(R.id.loadLayout);
            mPbLoad = view.findViewById(R.id.pbLoad);
        }
    }

    public void setItem(List<MpMeetings> meetingsList){
        this.meetingList = meetingsList;
        notifyDataSetChanged();
    }

    /**
     * Appends into the current list, which is the caller's own list when it was set by the
     * constructor, setItem or setMeetingList, and then rebinds every row, the footer included.
     */
    public void addFooterItem(List<MpMeetings> meetingsList){
        meetingList.addAll(meetingsList);
        notifyDataSetChanged();
    }

}
