/*
 * Shows a paged list of meetings that have not ended, followed by one extra footer row whose look
 * follows the load-more state. getItemCount and getItemViewType reserve the last position for the
 * footer, and onBindViewHolder fills either a meeting row or the footer. A row click opens
 * MeetingDetailActivity; the join button forwards the meeting's fields to an optional callback,
 * but only when a non-empty status was given. The host updates the footer through changeMoreStatus
 * and the data through setItem or addFooterItem, each of which redraws the whole list.
 */
package com.dorlaria.meeting.adapter;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorlaria.R;
import com.dorlaria.chat.util.TimeUtil;
import com.dorlaria.meeting.activity.MeetingDetailActivity;
import com.dorlaria.plugin.beans.gen.MpMeetings;

import java.util.Date;
import java.util.List;

/**
 * Description:未结束会议
 */
public class MeetingNotEndAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context mContext;
    private LayoutInflater inflater;
    private List<MpMeetings> meetingList;
    private LinearLayout.LayoutParams params;
    /**
     * Only its emptiness is checked: a non-empty value turns on the join button's click handling
     * in onBindViewHolder.
     */
    private String status;//标识从哪个页面进入的

    private static final int TYPE_ITEM = 0;//会议项
    private static final int TYPE_FOOTER = 1;//加载更多项
    public static final int PULLUP_LOAD_MORE = 0;
    public static final int LOADING_MORE = 1;
    public static final int NO_LOAD_MORE = 2;

    /**
     * Holds one of PULLUP_LOAD_MORE, LOADING_MORE or NO_LOAD_MORE; it starts at 0, so a new
     * adapter shows the pull-up footer.
     */
    private int mLoadMoreStatus = 0;

    private OnClickEnterMeetingInterface enterMeetingInterface;//进入会议接口

    /**
     * Swaps the list reference without calling notifyDataSetChanged, so the caller must trigger a
     * redraw; setItem does both.
     */
    public void setMeetingList(List<MpMeetings> meetingList) {
        this.meetingList = meetingList;
    }

    public MeetingNotEndAdapter(Context context, List<MpMeetings> meetingList, String status) {
        this.mContext = context;
        this.inflater = LayoutInflater.from(context);
        this.meetingList = meetingList;
        this.status = status;
        // Built once with centre gravity for every row; no binding step in this adapter applies
        // it.
        this.params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The view type comes from getItemViewType, which only returns TYPE_ITEM or TYPE_FOOTER,
        // so the null return below is reached only for another type value.
        if (viewType == TYPE_ITEM) {
            View view = inflater.inflate(R.layout.meeting_not_end_item, parent, false);
            return new MeetingNotEndHolder(view);
        } else if (viewType == TYPE_FOOTER) {
            View view = inflater.inflate(R.layout.load_more, parent, false);
            return new FooterViewHolder(view);
        }
        return null;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        // Meeting rows read meetingList at the bound position; the footer position is never used
        // as a list index, since it equals meetingList.size().
        if (holder instanceof MeetingNotEndHolder) {
            MeetingNotEndHolder meetingHolder = (MeetingNotEndHolder) holder;
            meetingHolder.meeting_dur_time_tv.setText("持续:" + TimeUtil.turnToHour(meetingList.get(position).duration));
            meetingHolder.meeting_number_tv.setText(meetingList.get(position).meetingCount + "人");
            Date creationDate = meetingList.get(position).creationDate;
            // A null creation date leaves the publish-time text as it is instead of formatting it.
            if (creationDate != null) {
                meetingHolder.send_time_tv.setText(TimeUtil.parseTimeNormal(creationDate.getTime()) + "发布");
            }

            meetingHolder.meeting_title_tv.setText(meetingList.get(position).meetingSubject);
            meetingHolder.send_meeting_tv.setText("召集人:" + meetingList.get(position).ownerName);
            meetingHolder.meeting_begin_time_tv.setText(TimeUtil.parseTimeNormal(meetingList.get(position).beginDate) + "开始");
            // The listener reads meetingList.get(position) at click time, using the position
            // captured when the row was bound.
            if (!TextUtils.isEmpty(status)) {
                meetingHolder.into_meeting_btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // With no callback registered, tapping join does nothing.
                        if (enterMeetingInterface != null) {
                            enterMeetingInterface.enterMeeting(meetingList.get(position).meetingId,meetingList.get(position).sourceMeetingId,meetingList.get(position).sourceMeetingPwd, meetingList.get(position).createdBy,meetingList.get(position).meetingSubject);
                        }
                    }
                });
            }
            meetingHolder.item_click_meeting_rl.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The meeting id is put as a String extra by appending an empty string, next
                    // to the owner name.
                    Intent intent = new Intent(mContext, MeetingDetailActivity.class);
                    intent.putExtra("meetingId", meetingList.get(position).meetingId + "");
                    intent.putExtra("ownerName", meetingList.get(position).ownerName);
                    mContext.startActivity(intent);
                }
            });
        } else if (holder instanceof FooterViewHolder) {
            FooterViewHolder footerHolder = (FooterViewHolder) holder;
            // State 0 shows the footer with "Pull up to load more...", 1 shows it with "Loading
            // more...", 2 hides its layout; any other value leaves the footer as it was.
            switch (mLoadMoreStatus) {
                case PULLUP_LOAD_MORE:
                    footerHolder.mLoadLayout.setVisibility(View.VISIBLE);
                    footerHolder.mTvLoadText.setText("上拉加载更多...");
                    break;
                case LOADING_MORE:
                    footerHolder.mLoadLayout.setVisibility(View.VISIBLE);
                    footerHolder.mTvLoadText.setText("正加载更多...");
                    break;
                case NO_LOAD_MORE:
                    footerHolder.mLoadLayout.setVisibility(View.GONE);
                    break;
            }
        }
    }

    @Override
    public int getItemCount() {
        // The +1 is the footer row, so the list must not be null; an empty list still yields 1,
        // the footer alone.
        return meetingList.size() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        /**
         * 正常　＋ 　footview = 列表长度+1
         *
         */
        int profilecount = position + 1;
        // With 3 meetings the count is 4, so position 3 gives profilecount 4 and becomes the
        // footer, while positions 0 to 2 are meetings.
        if (profilecount == getItemCount()) {
            return TYPE_FOOTER;
        }
        return TYPE_ITEM;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Expects one of the three public state constants and redraws every row, not only the footer.
     */
    public void changeMoreStatus(int status) {
        mLoadMoreStatus = status;
        notifyDataSetChanged();
    }

    /**
     * Replaces the list reference and redraws; later addFooterItem calls append to this new list.
     */
    public void setItem(List<MpMeetings> list) {
        meetingList = list;
        notifyDataSetChanged();
    }

    public void addFooterItem(List<MpMeetings> list) {
        // Appends into the current list object itself, so whoever else holds that list sees the
        // added meetings too.
        this.meetingList.addAll(list);
        notifyDataSetChanged();
    }

    /**
     * Looks up every row view once at construction so binding needs no further view lookups.
     */
    public class MeetingNotEndHolder extends RecyclerView.ViewHolder {
        public TextView meeting_title_tv,send_time_tv,send_meeting_tv,meeting_number_tv,meeting_dur_time_tv,meeting_begin_time_tv;
        public Button into_meeting_btn;//加入会议
        public RelativeLayout item_click_meeting_rl;//item

        public MeetingNotEndHolder(View itemView) {
            super(itemView);
            initView(itemView);
        }

        private void initView(View view) {
            meeting_title_tv = (TextView) view.findViewById(R.id.meeting_title_tv);
            send_time_tv = (TextView) view.findViewById(R.id.send_time_tv);
            send_meeting_tv = (TextView) view.findViewById(R.id.send_meeting_tv);
            meeting_number_tv = (TextView) view.findViewById(R.id.meeting_number_tv);
            meeting_dur_time_tv = (TextView) view.findViewById(R.id.meeting_dur_time_tv);
            into_meeting_btn = (Button) view.findViewById(R.id.into_meeting_btn);
            item_click_meeting_rl = (RelativeLayout) view.findViewById(R.id.item_click_meeting_rl);
            meeting_begin_time_tv = (TextView)view.findViewById(R.id.meeting_begin_time_tv);
        }
    }

    /**
     * Holds the footer's text, layout container and progress bar; only the text and container are
     * changed during binding.
     */
    public class FooterViewHolder extends RecyclerView.ViewHolder {
        TextView mTvLoadText;
        LinearLayout mLoadLayout;
        ProgressBar mPbLoad;

        public FooterViewHolder(View itemView) {
            super(itemView);
            initView(itemView);
        }

        private void initView(View v) {
            mTvLoadText = (TextView) v.findViewById(R.id.tvLoadText);
            mLoadLayout = (LinearLayout) v.findViewById(R.id.loadLayout);
            mPbLoad = (ProgressBar) v.findViewById(R.id.pbLoad);
        }
    }

    public interface OnClickEnterMeetingInterface {
        /**
         * Receives the meeting's own id, its source meeting id and password, its creator id and
         * its subject when join is tapped.
         */
        void enterMeeting(long meetingId, String sourceMeetingId, String sourceMeetingPwd,long createdBy,String meetingSubject);
    }

    /**
     * May be set at any time, since the join listener checks the field when clicked rather than
     * when bound.
     */
    public void setEnterMeetingInterface(OnClickEnterMeetingInterface enterMeetingInterface) {
        this.enterMeetingInterface = enterMeetingInterface;
    }
}
