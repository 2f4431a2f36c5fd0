/*
 * Shows one level of an organization tree as a flat list that mixes MpDepartments, MpOrgs and
 * MpEmployeeUserV items. getView picks the row style by runtime type. Departments and orgs get the
 * default department icon and a visible arrow, which marks them as nodes to open. Employees get
 * their avatar, no arrow, and their department name as a second line. Rows are recycled through
 * ViewHolder, and refreshData replaces the whole list.
 */
package com.dorlaria.contact.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorlaria.R;
import com.dorlaria.beans.gen.MpDepartments;
import com.dorlaria.beans.gen.MpEmployeeUserV;
import com.dorlaria.beans.gen.MpOrgs;
import com.dorlaria.utils.ImageLoaderUtils;

import java.util.List;

public class ScanTreeAdapter extends BaseAdapter {
	protected Context context;
	/**
	 * Holds items of the three row types, checked with instanceof. An item of any other type
	 * returns the row without binding any of its fields.
	 */
	protected List<Object> data;
	
	public ScanTreeAdapter(Context context, List<Object> data){
		this.context = context;
		this.data = data;
	}
	
	@Override
	public int getCount() {
		// A null list counts as zero rows.
		return data == null ? 0 : data.size();
	}

	@Override
	public Object getItem(int position) {
		return data == null ? null : data.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if(convertView == null){
			// The holder is stored as the row's tag so that later calls with this convertView read
			// it back instead of searching the views again.
			holder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(R.layout.scan_tree_item, null);
			holder.avatar = (ImageView) convertView.findViewById(R.id.img_avatar);
			holder.name = (TextView) convertView.findViewById(R.id.text_name);
			holder.arrow = (ImageView) convertView.findViewById(R.id.img_arrow);
			holder.checkBox = (CheckBox) convertView.findViewById(R.id.checkbox_select);
			holder.tvContent	=	(TextView)convertView.findViewById(R.id.text_content);
			convertView.setTag(holder);
		}
		else{
			holder = (ViewHolder) convertView.getTag();
		}
		Object object = getItem(position);
		if(object != null){
			if(object instanceof MpDepartments){
				MpDepartments departments = (MpDepartments) object;

				// Department and org rows hide the second line so that text from a recycled
				// employee row does not remain.
				holder.tvContent.setVisibility(View.GONE);
				holder.avatar.setImageResource(R.drawable.default_dept);
				holder.name.setText(!TextUtils.isEmpty(departments.deptName) ? departments.deptName : "");
				holder.arrow.setVisibility(View.VISIBLE);
				
			}
			else  if(object instanceof MpEmployeeUserV){
				MpEmployeeUserV userV = (MpEmployeeUserV) object;
				// A missing avatar url sets the default avatar, replacing any image the recycled
				// row held.
				if(!TextUtils.isEmpty(userV.avatar)){
					ImageLoaderUtils.loadAvatar(context, holder.avatar, userV.avatar);
				}
				else{
					holder.avatar.setImageResource(R.drawable.default_avatar);
				}
				holder.name.setText(!TextUtils.isEmpty(userV.userName) ? userV.userName : "");
				holder.arrow.setVisibility(View.GONE);
				// When there is no department name, the line is hidden instead of left as empty
				// space.
				if(!TextUtils.isEmpty(userV.deptName)){
					holder.tvContent.setVisibility(View.VISIBLE);
					holder.tvContent.setText(userV.deptName);
				}
				else {
					holder.tvContent.setVisibility(View.GONE);
				}
			}
			else  if (object instanceof MpOrgs) {
				MpOrgs orgs = (MpOrgs) object;
				holder.tvContent.setVisibility(View.GONE);
				holder.avatar.setImageResource(R.drawable.default_dept);
				holder.name.setText(!TextUtils.isEmpty(orgs.orgName) ? orgs.orgName : "");
				holder.arrow.setVisibility(View.VISIBLE);
			}
			
		}
		return convertView;
	}
	 
	/**
	 * Unlike NewFriendAdapter, a null list is accepted here and simply shows zero rows.
	 */
	public void refreshData(List<Object> data){
		this.data = data;
		this.notifyDataSetChanged();
	}
	
	public class ViewHolder{
		public ImageView avatar;
		public TextView name;
		public ImageView arrow;
		public CheckBox checkBox;
		public TextView tvContent;
	}
}
