/*
 * Shows the group chats in expandable sections: each entry of parentList is a section header, and
 * its children are the MpGroups that childMap holds under that same string. The counts and lookups
 * treat a null list, map or missing key as an empty section, so the list draws without crashing
 * before data arrives. Header rows reuse the forward-label layout, and group rows reuse the
 * contact-picker child layout with its checkbox hidden. Group and child ids are plain positions.
 */
package com.dorlaria.contact.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorlaria.R;
import com.dorlaria.beans.gen.MpGroups;
import com.dorlaria.utils.ImageLoaderUtils;

import java.util.List;
import java.util.Map;

/**
 * The user's group chats in sections: each parent is a section title, its children the groups (MpGroups) that
 * childMap holds under that title.
 */
public class ContactGroupChatAdapter extends BaseExpandableListAdapter {
    /**
     * Used only to inflate rows and to load avatars.
     */
    protected Context context;
    /**
     * Section titles in display order; each one is also the key into childMap.
     */
    protected List<String> parentList;
    /**
     * The groups of each section, keyed by the title strings in parentList.
     */
    protected Map<String, List<MpGroups>> childMap;

    public ContactGroupChatAdapter(Context context, List<String> parentList, Map<String, List<MpGroups>> childMap) {
        this.context = context;
        this.parentList = parentList;
        this.childMap = childMap;
    }

    @Override
    public int getGroupCount() {
        return parentList == null ? 0 : parentList.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // A title absent from the map counts as an empty section. For example, a title "Work" with
        // no entry gives 0 children.
        List<MpGroups> children = childMap == null ? null : childMap.get(getGroup(groupPosition));
        return children == null ? 0 : children.size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return parentList.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        List<MpGroups> children = childMap == null ? null : childMap.get(getGroup(groupPosition));
        // An index past the end returns null instead of throwing, so getChildView can skip the
        // row.
        return children == null || childPosition >= children.size() ? null : children.get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Ids are positions, which is why hasStableIds reports false.
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_forward_label, parent, false);
        }
        ((TextView) convertView.findViewById(R.id.tv_label_name)).setText(String.valueOf(getGroup(groupPosition)));
        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        ChildViewHolder viewHolder;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_select_contact_group_child, parent, false);
            // The checkbox is hidden once, when the row is inflated; a recycled row keeps it
            // hidden because only rows built here reach the holder.
            convertView.findViewById(R.id.checkbox_select).setVisibility(View.GONE);
            viewHolder = new ChildViewHolder();
            viewHolder.imgChild = (ImageView) convertView.findViewById(R.id.img_child);
            viewHolder.tvChildName = (TextView) convertView.findViewById(R.id.tv_child_name);
            convertView.setTag(viewHolder);
        } else {
            // The tag holds the holder set when the row was inflated, so findViewById is not
            // repeated on scroll.
            viewHolder = (ChildViewHolder) convertView.getTag();
        }
        MpGroups group = (MpGroups) getChild(groupPosition, childPosition);
        if (group != null) {
            // default_group is the placeholder when the group has no avatar.
            ImageLoaderUtils.loadImage(context, viewHolder.imgChild, group.groupAvatar, R.drawable.default_group);
            // A null or empty name is shown as an empty string, which also clears any text left
            // from a recycled row.
            viewHolder.tvChildName.setText(TextUtils.isEmpty(group.groupName) ? "" : group.groupName);
        }
        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    class ChildViewHolder {
        public ImageView imgChild;
        public TextView tvChildName;
    }
}
