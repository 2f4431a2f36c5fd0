/*
 * Feeds a RecyclerView from a list that mixes Integer markers with contact and group entries.
 * getItemViewType returns an Integer entry itself as the view type and gives every other entry the
 * normal type. onCreateViewHolder picks a layout by that type, and Holder finds only that layout's
 * views, so onBindViewHolder touches only the fields its type filled. Click listeners are attached
 * only if one was set before binding.
 */
package com.dorlaria.contact.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorlaria.R;
import com.dorlaria.beans.gen.MpContactsV;
import com.dorlaria.beans.gen.MpGroups;
import com.dorlaria.utils.ImageLoaderUtils;

import java.util.List;

/**
 * One section (mainType 0 contacts, 1 groups) of a search in the forwarding screen: its rows come as a list
 * whose Integer entries mark the header (291) and the "see more" footer (293); the other entries are contacts
 * (MpContactsV) or groups (MpGroups). A tap on a row hands the listener the row's view tagged with its entry, a tap
 * on the footer one tagged with mainType.
 */
public class CommonSearchAdapter extends RecyclerView.Adapter {
    /**
     * These values also serve as list entries: an Integer 291 or 293 in data becomes the header or
     * the footer row.
     */
    public static final int ITEM_VIEW_TYPE_HEAD = 291;
    public static final int ITEM_VIEW_TYPE_NOR = 292;
    public static final int ITEM_VIEW_TYPE_FOOT = 293;

    protected View.OnClickListener onClickListener;
    protected Context context;
    protected List<Object> data;
    protected int mainType;

    public CommonSearchAdapter(Context context, List<Object> data, int mainType) {
        this.context = context;
        this.data = data;
        this.mainType = mainType;
    }

    public void setOnClickListener(View.OnClickListener onClickListener) {
        this.onClickListener = onClickListener;
    }

    /**
     * Keeps the given list itself rather than a copy, then redraws every row.
     */
    public void refreshData(List<Object> data) {
        this.data = data;
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        Object object = data.get(position);
        // Any Integer is returned as it is; a number other than 291 or 293 gets the row layout
        // through the fallback in onCreateViewHolder.
        if (object instanceof Integer) {
            return (Integer) object;
        }
        return ITEM_VIEW_TYPE_NOR;
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty.
        return data == null ? 0 : data.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Only the header and footer types get their own layouts; every other type gets the
        // contact or group row layout.
        int layout = viewType == ITEM_VIEW_TYPE_HEAD ? R.layout.item_forward_search_item_head
                : viewType == ITEM_VIEW_TYPE_FOOT ? R.layout.item_forward_search_item_foot
                : R.layout.item_forward_all_contact_conversation;
        return new Holder(LayoutInflater.from(context).inflate(layout, parent, false), viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        Holder holder = (Holder) viewHolder;
        int viewType = getItemViewType(position);
        if (viewType == ITEM_VIEW_TYPE_HEAD) {
            // mainType 0 titles the section as contacts; any other value titles it as groups.
            holder.tvHead.setText(mainType == 0 ? R.string.contact_tip : R.string.group_tip);
        } else if (viewType == ITEM_VIEW_TYPE_FOOT) {
            holder.tvFoot.setText(mainType == 0 ? R.string.see_more_contact : R.string.see_more_group);
            if (onClickListener != null) {
                // The footer is tagged with mainType and each row with its entry, so one shared
                // listener can tell a "see more" tap of either section from a tap on a contact or
                // group.
                holder.rlFoot.setTag(mainType);
                holder.rlFoot.setOnClickListener(onClickListener);
            }
        } else {
            Object object = data.get(position);
            if (object instanceof MpContactsV) {
                MpContactsV contact = (MpContactsV) object;
                // A null or empty name shows as empty text.
                holder.tvName.setText(TextUtils.isEmpty(contact.contactName) ? "" : contact.contactName);
                if (TextUtils.isEmpty(contact.contactAvatar)) {
                    holder.imgAvatar.setImageResource(R.drawable.default_avatar);
                } else {
                    ImageLoaderUtils.loadAvatar(context, holder.imgAvatar, contact.contactAvatar);
                }
                // The remark line is shown only when there is a remark.
                holder.tvContent.setVisibility(TextUtils.isEmpty(contact.remarkName) ? View.GONE : View.VISIBLE);
                holder.tvContent.setText(contact.remarkName);
            } else if (object instanceof MpGroups) {
                MpGroups group = (MpGroups) object;
                holder.tvName.setText(TextUtils.isEmpty(group.groupName) ? "" : group.groupName);
                holder.tvContent.setVisibility(View.GONE);
                if (TextUtils.isEmpty(group.groupAvatar)) {
                    holder.imgAvatar.setImageResource(R.drawable.default_group);
                } else {
                    ImageLoaderUtils.loadImage(context, holder.imgAvatar, group.groupAvatar, R.drawable.default_group);
                }
            }
            if (onClickListener != null) {
                holder.llItem.setTag(object);
                holder.llItem.setOnClickListener(onClickListener);
            }
        }
    }

    /**
     * Holds the views of one row; only the fields of its view type are set, and the others stay
     * null.
     */
    static class Holder extends RecyclerView.ViewHolder {
        TextView tvHead;
        LinearLayout llItem;
        TextView tvName;
        ImageView imgAvatar;
        TextView tvContent;
        RelativeLayout rlFoot;
        TextView tvFoot;

        Holder(View view, int viewType) {
            super(view);
            if (viewType == ITEM_VIEW_TYPE_HEAD) {
                tvHead = (TextView) view.findViewById(R.id.tv_head);
            } else if (viewType == ITEM_VIEW_TYPE_FOOT) {
                rlFoot = (RelativeLayout) view.findViewById(R.id.rl_foot);
                tvFoot = (TextView) view.findViewById(R.id.tv_foot);
            } else {
                llItem = (LinearLayout) view.findViewById(R.id.ll_item);
                tvName = (TextView) view.findViewById(R.id.tv_name);
                imgAvatar = (ImageView) view.findViewById(R.id.img_avatar);
                tvContent = (TextView) view.findViewById(R.id.text_content);
            }
        }
    }
}
