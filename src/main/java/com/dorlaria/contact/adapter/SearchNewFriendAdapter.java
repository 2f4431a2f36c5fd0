/*
 * Shows search results as a plain list of user names, one row per MpUsers, reusing rows through
 * ViewHolder. refreshData replaces the list and redraws.
 */
package com.dorlaria.contact.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dorlaria.R;
import com.dorlaria.beans.gen.MpUsers;

import java.util.List;

public class SearchNewFriendAdapter extends BaseAdapter {
	protected Context context;
	protected List<MpUsers> data;
	
	public SearchNewFriendAdapter(Context context, List<MpUsers> data){
		this.context = context;
		this.data = data ;
	}
	
	@Override
	public int getCount() {
		// A null list counts as zero rows, so the adapter can be built before it has any data.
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
		// Only the name view is looked up, and the holder is kept in the row tag for reuse.
		if(convertView == null){
			holder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(R.layout.contact_search_new_friend_item, null);
			holder.name = (TextView) convertView.findViewById(R.id.text_name);
			convertView.setTag(holder);
		}
		else{
			holder = (ViewHolder) convertView.getTag();
		}
		
		MpUsers mpUsers = (MpUsers) getItem(position);
		if(mpUsers != null){
			// A null or empty name shows as blank text, which also clears a name left on a
			// recycled row.
			holder.name.setText(TextUtils.isEmpty(mpUsers.userName) ? "" : mpUsers.userName);  
		}
		
		return convertView;
	}
	 
	/**
	 * Accepts null, which empties the list on the next redraw.
	 */
	public void refreshData(List<MpUsers> data){
		this.data = data;
		this.notifyDataSetChanged();
	}
	
	class ViewHolder{
		public TextView name;
	}
}
