/*
 * Shows forward-search results as an outer list with one row per key in the data map, where key 0
 * holds contact results and key 1 holds group results. Each row contains its own RecyclerView
 * driven by a ForwardAllContactCommonSearchAdapter, and that inner adapter lays out the individual
 * contacts or groups. The two inner adapters are created lazily, kept in fields and reused across
 * binds and data refreshes. The click listener set here reaches an inner adapter only at the
 * moment that adapter is created.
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
 * 说明： 转发选择全部联系人/群组 搜索 Adapter
 */
public class ForwardAllContactSearchAdapter extends RecyclerView.Adapter {

    /**
     * Must be set before each section's first non-empty bind; an inner adapter created earlier
     * keeps whatever listener it received, or none.
     */
    protected View.OnClickListener onClickListener; // 其它操作监听

    protected Context                 context;
    /**
     * Keys are section types and also serve as view types; the map's key iteration order decides
     * the row order.
     */
    protected Map<Integer, List<Object>> data   = new HashMap<>(); // 数据
    protected ForwardAllContactCommonSearchAdapter contactsAdapter; // 联系人Adapter
    protected ForwardAllContactCommonSearchAdapter groupAdapter; // 群组Adapter

    public ForwardAllContactSearchAdapter(Context context, Map<Integer, List<Object>> data) {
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
        // Only types 0 and 1 inflate the section layout.
        if (viewType == 0 || viewType == 1) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_forward_search, null, false);
        }
        return new ForwardSearchViewHolder(convertView, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        if (viewHolder == null || !(viewHolder instanceof ForwardSearchViewHolder)) { // 异常
            return;
        }
        // 绑定数据
        ForwardSearchViewHolder holder = (ForwardSearchViewHolder) viewHolder;
        int viewType = getItemViewType(position);
        if (viewType == 0) { // 联系人
            // The view type is also the map key, so the section's list is looked up directly by
            // it; a missing or empty list leaves the row's inner list untouched.
            List<Object> contactSearchRecentlyViews = data.get(viewType);
            if (contactSearchRecentlyViews != null && contactSearchRecentlyViews.size() > 0) {
                // Each nested adapter is built once. Later binds swap its list through
                // refreshData and attach it to any holder that does not have it yet.
                if (contactsAdapter == null) {
                    contactsAdapter = new ForwardAllContactCommonSearchAdapter(context, contactSearchRecentlyViews, viewType);
                    if (onClickListener != null) {
                        contactsAdapter.setOnClickListener(onClickListener);
                    }
                } else {
                    contactsAdapter.refreshData(contactSearchRecentlyViews);
                }
                // The identity check avoids resetting the adapter and layout manager on a holder
                // that already shows this adapter, which would otherwise rebuild its layout on
                // every bind.
                if (holder.contactsRecyclerView.getAdapter() != contactsAdapter) {
                    holder.contactsRecyclerView.setAdapter(contactsAdapter);
                    holder.contactsRecyclerView.setHasFixedSize(true);
                    holder.contactsRecyclerView.setLayoutManager(new AutoLinearLayoutManager(context));
                    holder.contactsRecyclerView.setItemAnimator(new DefaultItemAnimator());
                }
            }
        } else if (viewType == 1) { // 群组
            List<Object> groupSearchRecentlyViews = data.get(viewType);
            if (groupSearchRecentlyViews != null && groupSearchRecentlyViews.size() > 0) {
                if (groupAdapter == null) {
                    groupAdapter = new ForwardAllContactCommonSearchAdapter(context, groupSearchRecentlyViews, viewType);
                    if (onClickListener != null) {
                        groupAdapter.setOnClickListener(onClickListener);
                    }
                } else {
                    groupAdapter.refreshData(groupSearchRecentlyViews);
                }
                if (holder.groupsRecyclerView.getAdapter() != groupAdapter) {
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
        // One row per map key, so there are never more rows than section types.
        return data == null ? 0 : data.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Returns the key found at the position-th step of keySet iteration. For example, a map
        // iterated 0 then 1 gives type 0 (contacts) at position 0 and type 1 (groups) at position
        // 1. Positions past the last key fall back to the base type.
        int i = 0;
        for (Integer key : data.keySet()) {
            if (i == position) {
                return key;
            }
            i++;
        }
        return super.getItemViewType(position);
    }

    /**
     * 刷新数据
     */
    public void refreshData(Map<Integer, List<Object>> data) {
        // Swaps in the new map and rebinds every row; the rebind is what pushes the new lists into
        // the cached inner adapters through their refreshData.
        this.data = data;
        notifyDataSetChanged();
    }

    /**
     * 搜索展示ViewHolder
     */
    public class ForwardSearchViewHolder extends RecyclerView.ViewHolder {

        public RecyclerView contactsRecyclerView; // 联系人RecyclerView
        public RecyclerView groupsRecyclerView; // 群组RecyclerView

        public ForwardSearchViewHolder(View convertView, int viewType) {
            super(convertView);
            // Both sections look up the same view id, but only the field for this viewType is
            // filled.
            if (viewType == 0) {
                contactsRecyclerView = (RecyclerView) convertView.findViewById(R.id.recycler_view);
            } else if (1 == viewType) {
                groupsRecyclerView = (RecyclerView) convertView.findViewById(R.id.recycler_view);
            }
        }
    }
}
