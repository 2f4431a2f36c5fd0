/*
 * Adds a selection checkbox to each group-chat child row of ContactGroupChatAdapter, using that
 * class's context and getChild. The checked state lives in each MpGroups isCheck field rather than
 * in the view, so a recycled row is set from the data every time it is bound. isCheck changes in
 * two ways: a tap on the box flips it directly, and checkChangedChild flips it and then redraws
 * the list.
 */
package com.dorlaria.contact.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorlaria.R;
import com.dorlaria.beans.gen.MpGroups;
import com.dorlaria.utils.ImageLoaderUtils;

import java.util.List;
import java.util.Map;

public class SelectContactGroupChatAdapter extends ContactGroupChatAdapter {

	public SelectContactGroupChatAdapter(Context context, List<String> parentList, Map<String, List<MpGroups>> childMap) {
		super(context, parentList, childMap);
	}
	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		SelectChildViewHolder viewHolder;
		if (convertView == null) {
			viewHolder = new SelectChildViewHolder();
			convertView = LayoutInflater.from(context).inflate(
					R.layout.item_select_contact_group_child, null);
			viewHolder.imgChild = (ImageView) convertView
					.findViewById(R.id.img_child);
			viewHolder.tvChildName = (TextView) convertView
					.findViewById(R.id.tv_child_name);
			viewHolder.selectBox	=	(CheckBox)convertView.findViewById(R.id.checkbox_select);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (SelectChildViewHolder) convertView.getTag();
		}
		Object object = getChild(groupPosition, childPosition);
		
		if (object != null) {
			if (object instanceof MpGroups) {
				final MpGroups group=(MpGroups) object;
				// The default group image is passed to the loader, which serves as the fallback
				// for a missing group avatar.
				ImageLoaderUtils.loadImage(context, viewHolder.imgChild,
						group.groupAvatar, R.drawable.default_group);
				viewHolder.tvChildName.setText(TextUtils
						.isEmpty(group.groupName) ? "" : group.groupName);
				// A new listener is created on each bind so that it captures this row's group. A
				// tap flips isCheck while the box toggles itself, which keeps the two in step
				// without a redraw.
				viewHolder.selectBox.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View view) {
						group.isCheck	=	!group.isCheck;
					}
				});
				// setChecked does not fire an OnClickListener, so restoring the box here does not
				// flip isCheck a second time.
				viewHolder.selectBox.setChecked(group.isCheck);	
			} 
		}
		return convertView;
	}

	/**
	 * Flips the isCheck of the child found through getChild, then calls notifyDataSetChanged so
	 * the visible box follows the data. A null or non-MpGroups child does nothing.
	 */
	public void checkChangedChild(List<String> parentList, int groupPosition, int childPosition) {
		
		final Object object	=	getChild(groupPosition, childPosition);
		if (object != null) {
			if (object instanceof MpGroups) {
				MpGroups group=(MpGroups) object;
				group.isCheck	=	!group.isCheck;
				notifyDataSetChanged();
			} 
		}
	}

	/**
	 * Extends the parent's child holder with the checkbox, so the row keeps the same image and
	 * name fields.
	 */
	class SelectChildViewHolder extends ContactGroupChatAdapter.ChildViewHolder{
		public CheckBox	selectBox;
	}
	
	
}
