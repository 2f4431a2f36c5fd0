/*
 * Binds each meeting member into a row showing the avatar, the name and an action icon whose role
 * depends on the menu type. Members count as online only when OL is "Y"; offline members get a
 * suffixed name in light grey and a half-transparent avatar. The icon reports taps to an optional
 * listener as a remove in the remove menu and as a warning otherwise. Its visibility is set
 * several times while binding, and the last block, which weighs online state, menu type, the
 * current user from VPClient and whether the member is the creator, decides what shows.
 */
package com.dorlaria.meeting.adapter;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.xiaoyu.bean.MeetingMessageType;
import com.dorlaria.R;
import com.dorlaria.app.VPClient;
import com.dorlaria.plugin.beans.gen.MpMeetingMember;
import com.dorlaria.utils.ImageLoaderUtils;

import java.util.List;

/**
 * Description:会议成员
 */
public class MenuMemberAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * The adapter calls remove and warnAnyBody from the icon tap, passing the row position and its
     * member.
     */
    public interface MemberAdapterClickListner{
        void warnAnyBody(int position,MpMeetingMember item);//警告成员
        void remove(int position,MpMeetingMember item);//移除成员
        void invite(int position,MpMeetingMember item);//邀请成员
    }
    private MemberAdapterClickListner memberClickListner;

    public void setMemberClickListner(MemberAdapterClickListner memberClickListner) {
        this.memberClickListner = memberClickListner;
    }
    private LayoutInflater mInflater;
    private List<MpMeetingMember> meetingMembers;
    private Context context;
    private LinearLayout.LayoutParams params;
    /**
     * Compared case-insensitively with the MeetingMessageType member, warn and remove menu
     * constants to choose the icon's background, click action and visibility.
     */
    private String menuType;//菜单类型

    public MenuMemberAdapter(List<MpMeetingMember> meetingMembers, Context context, String menuType) {
        this.meetingMembers = meetingMembers;
        this.context = context;
        this.menuType = menuType;
        mInflater = LayoutInflater.from(context);
        this.params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER;
    }
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Only one row layout exists, so viewType is ignored.
        View view = mInflater.inflate(R.layout.menu_member_item_layout, parent, false);
        return new MemberViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        MemberViewHolder memberViewHolder = (MemberViewHolder) holder;
        setViewHolderBinder(memberViewHolder, position);
    }
    /**
     * Each step reads the member fresh from meetingMembers at the given position.
     */
    private void setViewHolderBinder(MemberViewHolder holder, final int position) {
        String memberAvatar = meetingMembers.get(position).memberAvatar;
        // An empty or null avatar URL shows the default avatar directly; otherwise the loader is
        // given the same drawable as its fallback.
        if (!TextUtils.isEmpty(memberAvatar)) {
            ImageLoaderUtils.loadImage(context, holder.img_avatar,
                    memberAvatar, R.drawable.default_avatar);
        } else {
            holder.img_avatar.setImageResource(R.drawable.default_avatar);
        }
        String memberName = meetingMembers.get(position).memberName;
        String onlineStatus = meetingMembers.get(position).OL;
        if (!TextUtils.isEmpty(memberName)) {
            // Any OL other than "Y" in any case, including null or empty, is treated as offline.
            if (!TextUtils.isEmpty(onlineStatus) && onlineStatus.equalsIgnoreCase("Y")) {
                holder.user_tv.setText(memberName);
                holder.user_tv.setTextColor(Color.WHITE);
                holder.img_avatar.setAlpha(1.0f);
            } else {
                holder.user_tv.setText(memberName+ context.getString(R.string.meeting_member_ofline_str));
                holder.user_tv.setTextColor(context.getResources().getColor(R.color.light_gray));
                holder.img_avatar.setAlpha(0.5f);
            }
        }
        // Any menu type other than the remove menu, including the member menu or null, routes the
        // tap to warnAnyBody.
        holder.remove_item_img.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (memberClickListner != null){
                    if (!TextUtils.isEmpty(menuType) && MeetingMessageType.MEETING_VIDEO_REMOVE_MEMBER_MENU.equalsIgnoreCase(menuType)) {
                        memberClickListner.remove(position,meetingMembers.get(position));
                    }else {
                        memberClickListner.warnAnyBody(position,meetingMembers.get(position));
                    }
                }
            }
        });
        // These branches set the icon's background drawable for the warn and remove menus, and
        // that background stays even though the visibility chosen here is overwritten by the steps
        // below.
        if (!TextUtils.isEmpty(menuType) && MeetingMessageType.MEETING_VIDEO_MEMBER_MENU.equalsIgnoreCase(menuType)) {
            holder.remove_item_img.setVisibility(View.GONE);
        }else if (!TextUtils.isEmpty(menuType) && MeetingMessageType.MEETING_VIDEO_WARN_MEMBER_MENU.equalsIgnoreCase(menuType)) {
            holder.remove_item_img.setBackgroundResource(R.drawable.meeting_warn_select_bg);
            // The member's createdBy is compared with the signed-in user id from VPClient.
            if (meetingMembers.get(position).createdBy != VPClient.getUserId()){
                holder.remove_item_img.setVisibility(View.GONE);
            }else {
                holder.remove_item_img.setVisibility(View.VISIBLE);
            }
        }else if (!TextUtils.isEmpty(menuType) && MeetingMessageType.MEETING_VIDEO_REMOVE_MEMBER_MENU.equalsIgnoreCase(menuType)) {
            holder.remove_item_img.setBackgroundResource(R.drawable.remove_member_item_bg);
            if (meetingMembers.get(position).createdBy != VPClient.getUserId()){
                holder.remove_item_img.setVisibility(View.GONE);
            }else {
                holder.remove_item_img.setVisibility(View.VISIBLE);
            }
        }
        //创建人与成员为同一人　不显示踢或警告按钮
        if (meetingMembers.get(position).createdBy == meetingMembers.get(position).memberSourceId){
            holder.remove_item_img.setVisibility(View.GONE);
        }else {
            holder.remove_item_img.setVisibility(View.VISIBLE);
        }
        // This step always decides the icon's final visibility. Online members show it only in the
        // remove menu and only when they are not the creator; offline members show it only to the
        // owner in the warn or remove menu, and never on the creator.
        if (!TextUtils.isEmpty(onlineStatus) && onlineStatus.equalsIgnoreCase("Y")) {
            // In the remove menu with createdBy 7 and memberSourceId 9 the icon shows; with
            // memberSourceId 7, or in the warn or member menu, it is hidden.
            if ((!TextUtils.isEmpty(menuType) && MeetingMessageType.MEETING_VIDEO_REMOVE_MEMBER_MENU.equalsIgnoreCase(menuType)) && meetingMembers.get(position).createdBy != meetingMembers.get(position).memberSourceId){
                holder.remove_item_img.setVisibility(View.VISIBLE);
            }else {
                holder.remove_item_img.setVisibility(View.GONE);
            }
        }else {
            // In the warn menu, signed in as user 7, with createdBy 7 and memberSourceId 9 the
            // icon shows; if memberSourceId were 7, or another user were signed in, it would be
            // hidden.
            boolean canManage = !TextUtils.isEmpty(menuType)
                    && (MeetingMessageType.MEETING_VIDEO_WARN_MEMBER_MENU.equalsIgnoreCase(menuType) || MeetingMessageType.MEETING_VIDEO_REMOVE_MEMBER_MENU.equalsIgnoreCase(menuType))
                    && meetingMembers.get(position).createdBy == VPClient.getUserId()
                    && meetingMembers.get(position).createdBy != meetingMembers.get(position).memberSourceId;
            holder.remove_item_img.setVisibility(canManage ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        // The member list must not be null; an empty list shows no rows.
        return meetingMembers.size();
    }
    /**
     * The action icon is private and is reached only through the adapter's binding code.
     */
    public class MemberViewHolder extends RecyclerView.ViewHolder {
        public ImageView img_avatar;
        private ImageView remove_item_img;
        public TextView user_tv;

        public MemberViewHolder(View itemView) {
            super(itemView);
            initView(itemView);
        }

        private void initView(View v) {
            img_avatar = (ImageView)v.findViewById(R.id.img_avatar);
            user_tv = (TextView)v.findViewById(R.id.user_tv);
            remove_item_img = (ImageView)v.findViewById(R.id.remove_item_img);
        }
    }
}
