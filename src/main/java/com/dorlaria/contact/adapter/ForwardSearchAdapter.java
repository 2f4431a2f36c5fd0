/*
 * Backs the forward screen's search results as an outer list with one row per data map key, where
 * key 0 carries contact hits and key 1 carries group hits. Each row hosts a nested RecyclerView
 * whose items come from a CommonSearchAdapter built for that section. The outer adapter owns both
 * inner adapters: it builds each one on its section's first non-empty bind and afterwards only
 * feeds it new lists. A refresh of this adapter therefore flows down to both sections.
 */
package com.dorlaria.contact.adapter;

import android.content.Context;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dorlaria.R;
import com.dorlaria.contact.widget.AutoLinearLayoutManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 说明： 转发界面 搜索加载Adapter
 */
public class ForwardSearchAdapter extends RecyclerView.Adapter{

    /**
     * Passed to an inner adapter only when that adapter is created, so it must be set before a
     * section's first bind to reach that section's rows.
     */
    protected View.OnClickListener onClickListener; // 其它操作监听

    protected Context                 context;
    /**
     * Keys serve as both section ids and view types; row order follows the map's key iteration.
     */
    protected Map<Integer, List<Object>> data   = new HashMap<>(); // 数据

    /**
     * 所有联系人
     */
    protected CommonSearchAdapter contactsAdapter;
    /**
     * 所有群组
     */
    protected CommonSearchAdapter groupAdapter;

    public ForwardSearchAdapter(Context context, Map<Integer, List<Object>> data){
        this.context = context;
        this.data = data;
    }

    /** 其它操作监听 */
    public void setOnClickListener(View.OnClickListener onClickListener){
        this.onClickListener = onClickListener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View convertView = null;
        // Both sections share one layout that contains a single nested list.
        if(viewType == 0 || viewType == 1){
            convertView = LayoutInflater.from(context).inflate(R.layout.item_forward_search, null, false);
        }
        return new ForwardSearchViewHolder(convertView, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        if(viewHolder == null || !(viewHolder instanceof ForwardSearchViewHolder)){ // 异常
            return;
        }
        // 绑定数据
        ForwardSearchViewHolder holder = (ForwardSearchViewHolder) viewHolder;
        int viewType = getItemViewType(position);
        if(viewType == 0){ // 联系人
            List<Object> contactSearchRecentlyViews = data.get(viewType);
            // A missing or empty list skips the bind, so the nested list keeps showing whatever it
            // had before.
            if(contactSearchRecentlyViews != null && contactSearchRecentlyViews.size() > 0){
                // The inner adapter is created on the first non-empty bind and wired to this
                // holder. After that its data is replaced and it is wired to any new holder.
                if(contactsAdapter == null){
                    contactsAdapter = new CommonSearchAdapter(context, contactSearchRecentlyViews, viewType);
                    if(onClickListener != null){
                        contactsAdapter.setOnClickListener(onClickListener);
                    }
                }else{
                    contactsAdapter.refreshData(contactSearchRecentlyViews);
                }
                // The adapter, layout manager and animator are applied again only when the holder
                // shows a different adapter, which keeps repeated binds cheap.
                if(holder.contactsRecyclerView.getAdapter() != contactsAdapter){
                    holder.contactsRecyclerView.setAdapter(contactsAdapter);
                    holder.contactsRecyclerView.setHasFixedSize(true);
                    holder.contactsRecyclerView.setLayoutManager(new AutoLinearLayoutManager(context));
                    holder.contactsRecyclerView.setItemAnimator(new DefaultItemAnimator());
                }
            }
        }else if(viewType == 1){ // 群组
            List<Object> groupSearchRecentlyViews = data.get(viewType);
            if(groupSearchRecentlyViews != null && groupSearchRecentlyViews.size() > 0){
                if(groupAdapter == null){
                    groupAdapter = new CommonSearchAdapter(context, groupSearchRecentlyViews, viewType);
                    if(onClickListener != null){
                        groupAdapter.setOnClickListener(onClickListener);
                    }
                }else{
                    groupAdapter.refreshData(groupSearchRecentlyViews);
                }
                if(holder.groupsRecyclerView.getAdapter() != groupAdapter){
                    holder.groupsRecyclerView.setAdapter(groupAdapter);
                    holder.groupsRecyclerView.setHasFixedSize(true);
                    holder.groupsRecyclerView.setLayoutManager(new AutoLinearLayoutManager(context));
                    holder.groupsRecyclerView.setItemAnimator(new DefaultItemAnimator());
                }
            }
        }
    }

    @Override
    public int getItemCount() {
        // Counts map keys, not contacts or groups.
        return data == null? 0 : data.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Walks keySet until it reaches the position-th key and returns that key as the view type;
        // with keys iterated 1 then 0, position 0 would become the group row. Beyond the last key,
        // the base implementation's type is used.
        int i = 0;
        for(Integer key : data.keySet() ){
            if(i == position){
                return key;
            }
            i++;
        }
        return super.getItemViewType(position);
    }

    /**
     * 刷新数据
     */
    public void refreshData(Map<Integer, List<Object>> data){
        // Every rebind after this hands the new per-section lists to the existing inner adapters
        // through their own refreshData.
        this.data = data;
        notifyDataSetChanged();
    }

    /**
     * 搜索展示ViewHolder
     */
    public class ForwardSearchViewHolder extends RecyclerView.ViewHolder {

        public RecyclerView contactsRecyclerView; // 联系人RecyclerView
        public RecyclerView groupsRecyclerView; // 群组RecyclerView

        public ForwardSearchViewHolder(View convertView, int viewType){
            super(convertView);
            // Fills only the field matching viewType; the other field stays null.
            if(viewType == 0) { // 联系人
                contactsRecyclerView = (RecyclerView)convertView.findViewById(R.id.recycler_view);
            }else if(1 == viewType){ // 群组
                groupsRecyclerView = (RecyclerView)convertView.findViewById(R.id.recycler_view);
            }
        }
    }
}
