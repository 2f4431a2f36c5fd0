/*
 * Binds group members to grid tiles. Sentinel members with memberId -1 and -2 draw fixed add and
 * remove tiles; other members load their avatar and name. A master badge shows on the tile whose
 * sourceId matches the given master id. Clicks and long clicks are passed to the listener with the
 * tile's position and member.
 */
package com.dorlaria.chat.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorlaria.R;
import com.dorlaria.beans.gen.MpGroupMembers;
import com.dorlaria.chat.interfaces.IRecycleItemClickListener;
import com.dorlaria.utils.ImageLoaderUtils;

import java.util.List;

/**
 * The member tiles of a group or meeting: avatar and name; a member with memberId -1 is the "add" tile, -2 the
 * "remove" tile; the group's master is marked. Taps go to the listener with the tile's member.
 */
public class GroupInfoMemberAdapter extends RecyclerView.Adapter<GroupInfoMemberAdapter.MemberHolder> {
    private final Context context;
    private final List<MpGroupMembers> members;
    private final IRecycleItemClickListener listener;
    /**
     * Member id of the group master; 0 means there is none and hides every badge.
     */
    private final long master;

    public GroupInfoMemberAdapter(Context context, List<MpGroupMembers> members, IRecycleItemClickListener listener,
                                  long master) {
        this.context = context;
        this.members = members;
        this.listener = listener;
        this.master = master;
    }

    @Override
    public MemberHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new MemberHolder(LayoutInflater.from(context).inflate(R.layout.item_group_info_member, parent, false));
    }

    @Override
    public void onBindViewHolder(MemberHolder holder, final int position) {
        final MpGroupMembers member = members.get(position);
        // The sentinel tiles use fixed icons and labels and never load an avatar.
        if (member.memberId == -1) {
            holder.avatar.setImageResource(R.drawable.group_member_add);
            holder.name.setText(R.string.meeting_add_tile_str);
        } else if (member.memberId == -2) {
            holder.avatar.setImageResource(R.drawable.group_member_remove);
            holder.name.setText(R.string.meeting_remove_tile_str);
        } else {
            ImageLoaderUtils.loadAvatar(context, holder.avatar, member.memberAvatar, R.drawable.default_avatar);
            holder.name.setText(member.memberName);
        }
        // The master id is compared as text against sourceId: master 1007 shows the badge on the
        // member whose sourceId is "1007". A sentinel tile shows it only if its own sourceId
        // matches too.
        holder.master.setVisibility(master != 0 && String.valueOf(master).equals(member.sourceId)
                ? View.VISIBLE : View.GONE);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    // position is the value at bind time; it is not updated if the list shifts
                    // without a rebind.
                    listener.onItemClick(v, position, member);
                }
            }
        });
        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (listener != null) {
                    listener.onItemLongClick(v, position, member);
                }
                // Returns true even when there is no listener, so the long press is consumed and
                // no click follows it.
                return true;
            }
        });
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so onBindViewHolder is never called.
        return members == null ? 0 : members.size();
    }

    static class MemberHolder extends RecyclerView.ViewHolder {
        final ImageView avatar;
        final TextView name;
        final View master;

        MemberHolder(View itemView) {
            super(itemView);
            avatar = (ImageView) itemView.findViewById(R.id.img_group_info_member_avatar);
            name = (TextView) itemView.findViewById(R.id.tv_group_info_member_name);
            master = itemView.findViewById(R.id.tv_group_info_member_master);
        }
    }
}
