/*
 * Binds one section of the forward-search results inside a nested list: contacts when
 * mainItemViewType is 0, groups when it is 1. Each position maps to one of three row kinds: a head
 * title, a content row built from a contact or group object, or a foot "see more" row. Which
 * positions get which kind depends on the search type reported by the hosting activity, which is
 * read again on every call to getItemViewType. Clicks on content and foot rows go to one shared
 * listener supplied by the owner, which tells them apart by the view tag.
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
import com.dorlaria.contact.activity.ForwardShowAllContactActivity;
import com.dorlaria.utils.ImageLoaderUtils;

import java.util.List;

/**
 * 说明： 转发选择全部联系人/群组 搜索展示Adapter
 */
public class ForwardAllContactCommonSearchAdapter extends RecyclerView.Adapter{

    /**
     * Shared by content rows and the foot row; rows bound while it is still null get no click
     * handler.
     */
    protected View.OnClickListener onClickListener; // 其它操作监听


    protected Context                 context;
    /**
     * The item count equals this list's size, so the head (position 0) and, in the all-results
     * mode, the foot (position 4) take up slots here; the entries at those positions are never
     * read as contacts or groups.
     */
    protected List<Object>            data;         // 数据
    /**
     * 0 selects the contact texts and 1 the group texts for the head and foot; the foot also
     * carries this value as its tag for the listener.
     */
    protected int mainItemViewType;

    public ForwardAllContactCommonSearchAdapter(Context context, List<Object> data, int mainItemViewType){
        this.context = context;
        this.data = data;
        this.mainItemViewType = mainItemViewType;
    }
    /** 其它操作监听 */
    public void setOnClickListener(View.OnClickListener onClickListener){
        this.onClickListener = onClickListener;
    }


    /**
     * 刷新数据
     */
    public void refreshData(List<Object> data) {
        // Stores the given list itself rather than a copy, then redraws every row, so head and
        // foot positions are worked out again against the new list.
        this.data = data;
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Each of the three row kinds gets its own layout; the holder looks up only that kind's
        // views, so its other fields stay null.
        View convertView = null;
        if(viewType == 291){
            convertView = LayoutInflater.from(context).inflate(R.layout.item_forward_search_item_head, null, false);
        }else if(viewType == 292){
            convertView = LayoutInflater.from(context).inflate(R.layout.item_forward_all_contact_conversation, null, false);
        }else if(viewType == 293){
            convertView = LayoutInflater.from(context).inflate(R.layout.item_forward_search_item_foot, null, false);
        }
        return new CommonSearchViewHolder(convertView, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        if(viewHolder == null || !(viewHolder instanceof CommonSearchViewHolder)){ // 异常
            return;
        }
        // 绑定数据
        CommonSearchViewHolder holder = (CommonSearchViewHolder) viewHolder;
        // The kind is recomputed from the position rather than read from the holder, so it follows
        // the current search type.
        int itemViewType = getItemViewType(position);
        if(itemViewType == 291){ // 头部
            if(mainItemViewType == 0){ // 联系人
                holder.tvHead.setText(R.string.contact_tip);
            }else if(mainItemViewType == 1){ // 群组
                holder.tvHead.setText(R.string.group_tip);
            }
        }else if(itemViewType == 292){ // 内容
            Object object = data.get(position);
            if(object != null){
                if (object instanceof MpContactsV) {
                    MpContactsV mpContactsV = (MpContactsV) object;
                    // A null or empty name is shown as an empty string, so a recycled row does not
                    // keep an earlier name.
                    holder.tvName.setText(!TextUtils.isEmpty(mpContactsV.contactName) ? mpContactsV.contactName : "");
                    if (!TextUtils.isEmpty(mpContactsV.contactAvatar)) {
                        ImageLoaderUtils.loadAvatar(context, holder.imgAvatar, mpContactsV.contactAvatar);
                    } else {
                        holder.imgAvatar.setImageResource(R.drawable.default_avatar);
                    }
                    // Visibility is set in both branches because a recycled row may still carry
                    // the state from a previous contact.
                    if(!TextUtils.isEmpty(mpContactsV.remarkName)){ // 显示备注名
                        holder.tvContent.setVisibility(View.VISIBLE);
                        holder.tvContent.setText(mpContactsV.remarkName);
                    }else{ // 不显示备注名
                        holder.tvContent.setVisibility(View.GONE);
                    }
                }else if(object instanceof MpGroups){
                    MpGroups mpGroups = (MpGroups) object;
                    holder.tvName.setText(!TextUtils.isEmpty(mpGroups.groupName) ? mpGroups.groupName : "");
                    // Group avatars fall back to default_group both when the URL is empty and as
                    // the loader's placeholder.
                    if (!TextUtils.isEmpty(mpGroups.groupAvatar)) {
                        ImageLoaderUtils.loadImage(context, holder.imgAvatar, mpGroups.groupAvatar, R.drawable.default_group);
                    } else {
                        holder.imgAvatar.setImageResource(R.drawable.default_group);
                    }
                }
                if(onClickListener != null){
                    // The bound object becomes the tag, so the shared listener reads which contact
                    // or group was tapped from the clicked view.
                    holder.llItem.setTag(object);
                    holder.llItem.setOnClickListener(onClickListener);
                }
            }
        }else if(itemViewType == 293){ // 脚
            holder.rlFoot.setVisibility(View.VISIBLE);
            if(mainItemViewType == 0){ // 联系人
                holder.tvFoot.setText(R.string.see_more_contact);
            }else if(mainItemViewType == 1){ // 群组
                holder.tvFoot.setText(R.string.see_more_group);
            }
            if(onClickListener != null){
                // The foot carries the Integer section type instead of a data object, so the
                // listener can tell "see more contacts" (0) from "see more groups" (1).
                holder.rlFoot.setTag(mainItemViewType);
                holder.rlFoot.setOnClickListener(onClickListener);
            }
        }
    }

    @Override
    public int getItemViewType(int position) {
        // A negative search type means all results. For example, a 5-entry list gives the head at
        // 0, content at 1 to 3 and the foot at 4, and a longer list shows entries 5 onward as
        // content. Any other search type gives a head at 0 and content for the rest, with no foot.
        if(getSearchType() < 0){ // 全部
            if(position == 0){
                return 291;
            }else if(position == 4){
                return 293;
            }else{
                return 292;
            }
        }else{ // 联系人或群组
            if(position == 0){
                return 291;
            }else{
                return 292;
            }
        }
    }

    @Override
    public int getItemCount() {
        return data == null? 0 : data.size();
    }

    /**
     * 条目展示ViewHolder
     */
    public class CommonSearchViewHolder extends RecyclerView.ViewHolder {

        public TextView tvHead; // 头部（xxx联系人 / xxx群组 ）

        public LinearLayout llItem; // 单个条目
        public TextView tvName;
        public ImageView imgAvatar;
        public TextView tvContent; // 内容（备注名）

        public RelativeLayout rlFoot; // 脚部（查看更多）
        public TextView tvFoot;

        /**
         * Only the views for this viewType are looked up, so binding the holder as a different
         * kind would meet null fields.
         */
        public CommonSearchViewHolder(View convertView, int viewType){
            super(convertView);
            if(viewType == 291){ // 头部
                tvHead = (TextView) convertView.findViewById(R.id.tv_head);
            }else if(viewType == 292){ // 内容
                llItem = (LinearLayout) convertView.findViewById(R.id.ll_item);
                tvName = (TextView) convertView.findViewById(R.id.tv_name);
                imgAvatar = (ImageView) convertView.findViewById(R.id.img_avatar);
                tvContent = (TextView) convertView.findViewById(R.id.text_content);
            }else if(viewType == 293){ // 底部
                rlFoot = (RelativeLayout) convertView.findViewById(R.id.rl_foot);
                tvFoot = (TextView) convertView.findViewById(R.id.tv_foot);
            }
        }
    }

    /**
     * Returns 0 when the context is not ForwardShowAllContactActivity, so the adapter then uses
     * the head-plus-content layout with no foot.
     */
    private int getSearchType() {
        if (context != null && context instanceof ForwardShowAllContactActivity) {
            return ((ForwardShowAllContactActivity) context).getSearchType();
        }
        return 0;
    }
}
