/*
 * Drives the contact picker list. One level can mix tags, orgs, departments, employees, contacts,
 * recent conversations and friends-or-groups. getView chooses the row form by runtime type: tags,
 * orgs and (outside parent-selection mode) departments show an arrow for drilling down, while
 * selectable items show a checkbox. Selection state is not kept here. The protected helpers ask
 * the hosting SelectContactActivity for its child and parent maps, and whether an id already
 * exists from outside params, which disables the box. Each checkbox carries its item as its tag
 * and shares the listener from setOnClickListener, which does the actual selecting.
 */
package com.dorlaria.contact.adapter;

import android.app.Activity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorlaria.R;
import com.dorlaria.beans.gen.MpContactsV;
import com.dorlaria.beans.gen.MpConversationHis;
import com.dorlaria.beans.gen.MpDepartments;
import com.dorlaria.beans.gen.MpEmployeeUserV;
import com.dorlaria.beans.gen.MpFriendsAndGroups;
import com.dorlaria.beans.gen.MpOrgs;
import com.dorlaria.contact.activity.SelectContactActivity;
import com.dorlaria.contact.beans.MyContactTagItem;
import com.dorlaria.utils.ImageLoaderUtils;

import java.util.List;

public class TagScanTreeAdapter extends BaseAdapter {
	/**
	 * Must be a SelectContactActivity for any selection state to show. With any other activity
	 * every helper returns false, so nothing looks selected, boxes are enabled, and departments
	 * show an arrow.
	 */
	protected Activity activity;
	protected List<Object> data;
	/**
	 * The single click listener for all checkboxes. It receives the clicked box, whose tag is the
	 * row's item.
	 */
	protected View.OnClickListener onClickListener ;
	
	public TagScanTreeAdapter(Activity activity, List<Object> data){
		this.activity = activity;
		this.data = data;
	}
	
	@Override
	public int getCount() {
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
			holder = new ViewHolder();
			convertView = LayoutInflater.from(activity).inflate(R.layout.scan_tree_item, null);
			holder.avatar = (ImageView) convertView.findViewById(R.id.img_avatar);
			holder.name = (TextView) convertView.findViewById(R.id.text_name);
			holder.arrow = (ImageView) convertView.findViewById(R.id.img_arrow);
			
			holder.content	=	(TextView)convertView.findViewById(R.id.text_content);
			holder.checkBox	=	(CheckBox)convertView.findViewById(R.id.checkbox_select);
			convertView.setTag(holder);
		}
		else{
			holder = (ViewHolder) convertView.getTag();
		}
		Object object = getItem(position);
		if(object != null){
			// The tag and listener are set on every row, even where the box is hidden, so the
			// listener can always read the bound item from the clicked view.
			holder.checkBox.setTag(object);
			holder.checkBox.setOnClickListener(onClickListener);
			if(object instanceof MpContactsV){
				holder.arrow.setVisibility(View.GONE);
				holder.checkBox.setVisibility(View.VISIBLE);
				holder.content.setVisibility(View.GONE);
				MpContactsV contactsV = (MpContactsV) object;
				if(!TextUtils.isEmpty(contactsV.contactAvatar)){
					ImageLoaderUtils.loadAvatar(activity, holder.avatar, contactsV.contactAvatar);
				}
				else{
					holder.avatar.setImageResource(R.drawable.default_avatar);
				}
				holder.name.setText(!TextUtils.isEmpty(contactsV.contactName) ? contactsV.contactName : "");
				
				// An id that already exists from outside params gets a disabled box. Otherwise the
				// check state mirrors the activity's child map. MpContactsV uses contactSourceId
				// as its key.
				if(childHasExistFromOutsideParams(contactsV.contactSourceId)){
					holder.checkBox.setEnabled(false);
				}else{
					holder.checkBox.setEnabled(true);
					if(isChildSelected(contactsV.contactSourceId)){
						holder.checkBox.setChecked(true);
					}else{
						holder.checkBox.setChecked(false);
					}
				}
			}
			else if(object instanceof MyContactTagItem){
				holder.arrow.setVisibility(View.VISIBLE);
				holder.checkBox.setVisibility(View.GONE);
				holder.content.setVisibility(View.VISIBLE);
				MyContactTagItem tagItem = (MyContactTagItem) object;
				holder.avatar.setImageResource(R.drawable.default_dept);
				holder.name.setText(!TextUtils.isEmpty(tagItem.tagName) ? tagItem.tagName : "");
				// Shows the tag's member count in brackets; for example, num 12 gives "(12)".
				holder.content.setText("("+tagItem.num+")");
			}
			else if(object instanceof MpOrgs){
				holder.arrow.setVisibility(View.VISIBLE);
				holder.checkBox.setVisibility(View.GONE);
				holder.content.setVisibility(View.GONE);
				MpOrgs orgs = (MpOrgs) object;
				holder.avatar.setImageResource(R.drawable.default_dept);
				holder.name.setText(!TextUtils.isEmpty(orgs.orgName) ? orgs.orgName : "");
			}
			
			else if(object instanceof MpDepartments){
				holder.content.setVisibility(View.GONE);
				// Departments can be checked only when the activity selects parents. Otherwise
				// they act as drill-down nodes with an arrow.
				if(isSelectParent()){
					holder.checkBox.setVisibility(View.VISIBLE);
					holder.arrow.setVisibility(View.GONE);
				}else{
					holder.checkBox.setVisibility(View.GONE);
					holder.arrow.setVisibility(View.VISIBLE);
				}
				
				MpDepartments departments = (MpDepartments) object;
				holder.avatar.setImageResource(R.drawable.default_dept);
				holder.name.setText(!TextUtils.isEmpty(departments.deptName) ? departments.deptName : "");
				
				if(parentHasExistFromOutsideParams(departments.deptId)){
					holder.checkBox.setEnabled(false);
				}else{
					holder.checkBox.setEnabled(true);
					// A department's check state comes from the parent map, keyed by deptId, and
					// is only updated in parent-selection mode.
					if(isSelectParent()){
						if(isParentSelected(departments.deptId)){
							holder.checkBox.setChecked(true);
						}else{
							holder.checkBox.setChecked(false);
						}
					}
				}
			}
			else  if(object instanceof MpEmployeeUserV){
				holder.arrow.setVisibility(View.GONE);
				holder.checkBox.setVisibility(View.VISIBLE);
				MpEmployeeUserV userV = (MpEmployeeUserV) object;
				if(!TextUtils.isEmpty(userV.deptName)){
					holder.content.setText(userV.deptName);
					holder.content.setVisibility(View.VISIBLE);
				}
				else {
					holder.content.setVisibility(View.GONE);
				}
				if(!TextUtils.isEmpty(userV.avatar)){
					ImageLoaderUtils.loadAvatar(activity, holder.avatar, userV.avatar);
				}
				else{
					holder.avatar.setImageResource(R.drawable.default_avatar);
				}
				holder.name.setText(!TextUtils.isEmpty(userV.userName) ? userV.userName : "");
				
				// Employees use userId as their child key. This shares the child map with
				// contacts, conversations and friends, so items with the same id show the same
				// state.
				if(childHasExistFromOutsideParams(userV.userId)){
					holder.checkBox.setEnabled(false);
				}else{
					holder.checkBox.setEnabled(true);
					if(isChildSelected(userV.userId)){
						holder.checkBox.setChecked(true);
					}else{
						holder.checkBox.setChecked(false);
					}
				}
			}
			else if (object instanceof MpConversationHis) {
				holder.arrow.setVisibility(View.GONE);
				holder.checkBox.setVisibility(View.VISIBLE);
				holder.content.setVisibility(View.GONE);
				MpConversationHis his = (MpConversationHis) object;
				holder.name.setText(!TextUtils.isEmpty(his.contactName) ? his.contactName : "");
				// Group conversations load through loadTagAvatar with a department icon as
				// fallback. User conversations load through loadAvatar with the default avatar as
				// fallback.
				if ("GROUP".equalsIgnoreCase(his.contactType)) {
					if (!TextUtils.isEmpty(his.contactAvatar)) {
						ImageLoaderUtils.loadTagAvatar(activity, holder.avatar, his.contactAvatar);
					} else {
						holder.avatar.setImageResource(R.drawable.default_dept);
					}
				} else if ("USER".equalsIgnoreCase(his.contactType)) {
					if (!TextUtils.isEmpty(his.contactAvatar)) {
						ImageLoaderUtils.loadAvatar(activity, holder.avatar, his.contactAvatar);
					} else {
						holder.avatar.setImageResource(R.drawable.default_avatar);
					}
				}
				// A shorter form of the same enable-and-check logic, keyed by contactId. Here the
				// checked state is set even when the box is disabled.
				holder.checkBox.setEnabled(!childHasExistFromOutsideParams(his.contactId));
				holder.checkBox.setChecked(isChildSelected(his.contactId));
			}
			else if (object instanceof MpFriendsAndGroups) {
				holder.arrow.setVisibility(View.GONE);
				holder.checkBox.setVisibility(View.VISIBLE);
				holder.content.setVisibility(View.GONE);
				MpFriendsAndGroups user = (MpFriendsAndGroups) object;
				holder.name.setText(!TextUtils.isEmpty(user.contactName) ? user.contactName : "");
				// Both user and group avatars go through loadTagAvatar; only the fallback icon
				// differs.
				if ("USER".equalsIgnoreCase(user.contactType)) {
					if (!TextUtils.isEmpty(user.avatar)) {
						ImageLoaderUtils.loadTagAvatar(activity, holder.avatar, user.avatar);
					} else {
						holder.avatar.setImageResource(R.drawable.default_avatar);
					}
				} else if ("GROUP".equalsIgnoreCase(user.contactType)) {
					if (!TextUtils.isEmpty(user.avatar)) {
						ImageLoaderUtils.loadTagAvatar(activity, holder.avatar, user.avatar);
					} else {
						holder.avatar.setImageResource(R.drawable.default_dept);
					}
				}
				holder.checkBox.setEnabled(!childHasExistFromOutsideParams(user.contactId));
				holder.checkBox.setChecked(isChildSelected(user.contactId));
			}
		}
		return convertView;
	}
	 
	public void setOnClickListener(View.OnClickListener onClickListener){
		this.onClickListener = onClickListener;
	}
	/**
	 * containsKey receives the long boxed to a Long, so the activity's map must use Long keys to
	 * find a match. For example, an Integer key 5 never equals Long 5.
	 */
	protected boolean isChildSelected(long childId){
		if(activity == null || !(activity instanceof SelectContactActivity)) return false;
		SelectContactActivity selectActivity = (SelectContactActivity) activity;
		return selectActivity.getChildMap() != null ? selectActivity.getChildMap().containsKey(childId) : false;
	}
	/**
	 * The same lookup against the activity's parent map, keyed by department id.
	 */
	protected boolean isParentSelected(long parentId){
		if(activity == null || !(activity instanceof SelectContactActivity)) return false;
		SelectContactActivity selectActivity = (SelectContactActivity) activity;
		return selectActivity.getChildMap() != null ? selectActivity.getParentMap().containsKey(parentId) : false;
	}
	/**
	 * Decides whether department rows get a checkbox instead of an arrow, and whether their check
	 * state is read.
	 */
	public boolean isSelectParent(){
		if(activity == null || !(activity instanceof SelectContactActivity)) return false;
		return ((SelectContactActivity) activity).isSelectParent();
	}
	/**
	 * Delegates to the activity, and returns false when hosted by any other activity.
	 */
	public boolean isMeeting(){
		if(activity == null || !(activity instanceof SelectContactActivity)) return false;
		return ((SelectContactActivity) activity).isXiaoyuMeetingt();
	}
	/**
	 * True when the activity reports the department as already existing from outside params. Such
	 * rows are still shown, but their box cannot be toggled.
	 */
	public boolean parentHasExistFromOutsideParams(long parentId){
		if(activity == null || !(activity instanceof SelectContactActivity)) return false;
		return ((SelectContactActivity) activity).parentHasExistFromOutsideParams(parentId);
	}
	/**
	 * The child-side counterpart, used with whichever id each row type keys on.
	 */
	protected boolean childHasExistFromOutsideParams(long childId){
		if(activity == null || !(activity instanceof SelectContactActivity)) return false;
		return ((SelectContactActivity) activity).childHasExistFromOutsideParams(childId);
	}
	
	
	public class ViewHolder{
		public ImageView avatar;
		public TextView name;
		public ImageView arrow;
		public TextView	 content;
		public CheckBox checkBox;
		
	}
}
