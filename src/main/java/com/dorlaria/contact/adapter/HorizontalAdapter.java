/*
 * Adapts a mixed list of contacts, departments, employee users, group members and organisations,
 * showing each entry as an avatar and a name. getView chooses the display by the entry's runtime
 * type. Contacts, employee users and group members load an avatar URL and fall back to
 * default_avatar, while departments and organisations always show the department icon. Views are
 * recycled through a ViewHolder kept in each view's tag.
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
import com.dorlaria.beans.gen.MpContactsV;
import com.dorlaria.beans.gen.MpDepartments;
import com.dorlaria.beans.gen.MpEmployeeUserV;
import com.dorlaria.beans.gen.MpGroupMembers;
import com.dorlaria.beans.gen.MpOrgs;
import com.dorlaria.utils.ImageLoaderUtils;

import java.util.List;

/**
 * 说明： 水平展示Adapter
 */
public class HorizontalAdapter extends BaseAdapter {

    protected Context context;
    protected List<Object> data;


    public HorizontalAdapter(Context context, List<Object> data){
        this.context = context;
        this.data = data;
    }

    @Override
    public int getCount() {
        // A null list counts as empty; getItem also returns null in that case, and getView skips
        // null entries.
        return data == null? 0 : data.size();
    }

    @Override
    public Object getItem(int position) {
        return data == null ? null : data.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they do not identify the same entry across refreshData calls.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        // A view is inflated only when none is offered for reuse; its child views are stored in
        // the tag so later calls skip findViewById.
        if( convertView == null ){
            holder = new ViewHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.contact_horizontal_item, null);
            holder.imgAvatar = (ImageView)convertView.findViewById(R.id.img_avatar);
            holder.tvName = (TextView)convertView.findViewById(R.id.tv_name);
            convertView.setTag(holder);
        }else {
            holder = (ViewHolder)convertView.getTag();
        }

        Object object = getItem(position);
        if(object != null){
            // Entry types are checked in this order, and each branch sets both the avatar and the
            // name, so a recycled view does not show the previous entry's data.
            if(object instanceof MpContactsV){ // 联系人
                MpContactsV contactsV = (MpContactsV)object;
                // An empty avatar URL falls back to default_avatar; the employee-user and
                // group-member branches below follow the same rule.
                if(!TextUtils.isEmpty(contactsV.contactAvatar)){
                    ImageLoaderUtils.loadAvatar(context,holder.imgAvatar, contactsV.contactAvatar);
                }else {
                    holder.imgAvatar.setImageResource(R.drawable.default_avatar);
                }
                // A null or empty name is shown as an empty string.
                holder.tvName.setText(!TextUtils.isEmpty(contactsV.contactName) ? contactsV.contactName:"");

            }else if(object instanceof MpDepartments){ // 部门
                MpDepartments department = (MpDepartments)object;
                // Departments never load a remote image; the organisation branch below does the
                // same.
                holder.imgAvatar.setImageResource(R.drawable.default_dept);
                holder.tvName.setText(!TextUtils.isEmpty(department.deptName) ? department.deptName: "");

            }else if (object instanceof  MpEmployeeUserV){  // 用户
                MpEmployeeUserV userV = (MpEmployeeUserV) object;
                if(!TextUtils.isEmpty(userV.avatar)){
                    ImageLoaderUtils.loadAvatar(context, holder.imgAvatar, userV.avatar);
                }else {
                    holder.imgAvatar.setImageResource(R.drawable.default_avatar);
                }
                holder.tvName.setText(!TextUtils.isEmpty(userV.userName) ? userV.userName:"");
            }else if(object instanceof MpGroupMembers){ // 群成员
                MpGroupMembers members = (MpGroupMembers) object;
                if(!TextUtils.isEmpty(members.memberAvatar)){
                    ImageLoaderUtils.loadAvatar(context, holder.imgAvatar, members.memberAvatar);
                }else {
                    holder.imgAvatar.setImageResource(R.drawable.default_avatar);
                }
                holder.tvName.setText(!TextUtils.isEmpty(members.memberName) ? members.memberName:"");
            }else if(object instanceof MpOrgs){ // 公司
                MpOrgs orgs = (MpOrgs)object;
                holder.imgAvatar.setImageResource(R.drawable.default_dept);
                holder.tvName.setText(!TextUtils.isEmpty(orgs.orgName) ? orgs.orgName : "");
            }
        }
        return convertView;
    }

    /**
     * 刷新数据
     * @param data
     */
    public void refreshData(List<Object> data){
        // Stores the given list itself rather than a copy, then redraws the visible rows.
        this.data = data;
        notifyDataSetChanged();
    }

    /**
     * ViewHolder
     */
    public class ViewHolder {
        public ImageView imgAvatar;
        public TextView  tvName;
    }
}
