/*
 * Fills a ListView of departments to choose from during registration. Each row shows the
 * department name and an arrow image that depends on the department's detail type. Row views are
 * recycled through a ViewHolder stored in the view's tag.
 */
package com.dorlaria.sie.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.chinasie.vchatplus.project022.R;
import com.dorlaria.beans.gen.MpDepartments;

import java.util.List;

public class RegisterChoiceAdapter extends BaseAdapter {
    protected Context context;
    private List<MpDepartments> depts;

    public RegisterChoiceAdapter(Context context, List<MpDepartments> depts) {
        this.context = context;
        this.depts = depts;
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so getView is never called for it.
        return depts == null ? 0 : depts.size();
    }

    @Override
    public Object getItem(int position) {
        return depts == null ? null : depts.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        // A fresh row is inflated and its child views are looked up only once. Recycled rows reuse
        // the holder saved in their tag.
        if (convertView == null) {
            holder = new ViewHolder();
            // The row is inflated with a null root, so any layout params set on the item's root in
            // XML are not applied.
            convertView = LayoutInflater.from(context).inflate(R.layout.register_dept_choice_item, null);
            holder.choiceRl = (RelativeLayout) convertView.findViewById(R.id.rl_nedic);
            holder.deptTiltle = (TextView) convertView.findViewById(R.id.register_dept_title);
            holder.rightImg= (ImageView) convertView.findViewById(R.id.item_right_img);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        MpDepartments ds = depts.get(position);
        // An empty or null name is set to "" explicitly, so a recycled row never shows the
        // previous department's text.
        if (!TextUtils.isEmpty(ds.deptName)) {
            holder.deptTiltle.setText(ds.deptName);
        } else {
            holder.deptTiltle.setText("");
        }
        // The comparison ignores case, so "B02" and "b02" both hide the arrow and any other type
        // shows it. detailType must be non-null, because equalsIgnoreCase is called on it.
        if(ds.detailType.equalsIgnoreCase("B02")){
           holder.rightImg.setVisibility(View.GONE);
        }else{
            holder.rightImg.setVisibility(View.VISIBLE);
        }
        return convertView;
    }

    public class ViewHolder {
        RelativeLayout choiceRl;
        TextView deptTiltle;
        ImageView rightImg;
    }

}
