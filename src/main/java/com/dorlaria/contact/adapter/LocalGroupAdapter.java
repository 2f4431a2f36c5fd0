/*
 * Lists contact tag groups, each shown with the group icon, the tag name and a member count
 * formatted through the num_people string. getItemViewType sorts tags by id, returning -1 when
 * tagId is above 1000000 and 1 otherwise. getView draws both kinds the same way, reusing rows
 * through a ViewHolder kept in the tag.
 */
package com.dorlaria.contact.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorlaria.R;
import com.dorlaria.contact.beans.MyContactTagItem;

import java.util.List;

/**
 * 说明： 通讯录分组 adapter
 */
public class LocalGroupAdapter extends BaseAdapter {

    private Context               context;
    private List<MyContactTagItem> data;

    public LocalGroupAdapter(Context context, List<MyContactTagItem> data){
        this.context = context;
        this.data = data;
    }

    @Override
    public int getCount() {
        // A null list counts as empty.
        return data == null ? 0 : data.size();
    }

    @Override
    public Object getItem(int position) {
        return data != null ? data.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        Object object = getItem(position);
        if(object != null && object instanceof MyContactTagItem){
            MyContactTagItem myContactTagItem = (MyContactTagItem)object;
            // tagId 大于 1000000 的分组单独区分
            if(myContactTagItem.tagId > 1000000L){
                return -1;
            }else{
                return 1;
            }
        }
        // Null entries and objects of any other type count as ordinary and get 1.
        return 1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder = null;
        if(convertView == null){
            // The holder caches four child views in the tag; the arrow is looked up but never
            // changed during binding.
            convertView = LayoutInflater.from(context).inflate(R.layout.contact_local_group_item, null);
            viewHolder = new ViewHolder();
            viewHolder.avatar = (ImageView)convertView.findViewById(R.id.img_avatar);
            viewHolder.name = (TextView)convertView.findViewById(R.id.tv_name);
            viewHolder.num = (TextView)convertView.findViewById(R.id.tv_num);
            viewHolder.arrow = (ImageView)convertView.findViewById(R.id.iv_arrow_right);
            convertView.setTag(viewHolder);
        }else{
            viewHolder = (ViewHolder)convertView.getTag();
        }
        MyContactTagItem myContactTagItem = (MyContactTagItem)getItem(position);
        if(myContactTagItem != null){
            viewHolder.avatar.setImageResource(R.drawable.default_group);
            // The tag's num value is passed as the argument to the num_people format string.
            viewHolder.num.setText(context.getString(R.string.num_people, myContactTagItem.num));
            viewHolder.name.setText(!TextUtils.isEmpty(myContactTagItem.tagName) ? myContactTagItem.tagName : "");
        }
        return convertView;
    }

    /**
     * 刷新数据
     * @param data
     */
    public void refreshData(List<MyContactTagItem> data){
        // Stores the given list itself rather than a copy, then redraws.
        this.data = data;
        notifyDataSetChanged();
    }

    class ViewHolder{
        ImageView avatar;
        TextView name;
        TextView num;
        ImageView arrow;
    }
}
