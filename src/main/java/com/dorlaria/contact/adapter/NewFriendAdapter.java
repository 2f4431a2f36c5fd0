/*
 * Lists incoming friend and join requests, one row per MpNewFriendRequest, each showing an avatar,
 * a name, a remark and a status cell. getView inflates or recycles a row through ViewHolder, then
 * restyles the status cell from requestStatus. A pending request becomes a tappable blue button
 * whose tag carries the request, so the listener given to setOnClickListener can act on it.
 * Accepted or refused requests show plain gray text. refreshData swaps in a new list and redraws.
 */
package com.dorlaria.contact.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorlaria.R;
import com.dorlaria.beans.gen.MpNewFriendRequest;
import com.dorlaria.utils.DimensionUtils;
import com.dorlaria.utils.ImageLoaderUtils;

import java.util.List;

public class NewFriendAdapter extends BaseAdapter {
	private Context context;
	private List<MpNewFriendRequest> data;
	/**
	 * One listener is shared by every pending row's status button. Set it before rows are bound,
	 * because a row bound earlier keeps whatever listener was current at that time.
	 */
	private View.OnClickListener onClickListener;
	
	public NewFriendAdapter(Context context, List<MpNewFriendRequest> data){
		this.context = context;
		this.data = data;
	}
	 
	@Override
	public int getCount() {
		 // A null list shows as an empty list instead of failing.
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
			// The row is inflated with no parent, so the root layout parameters of the item layout
			// are not applied.
			convertView = LayoutInflater.from(context).inflate(R.layout.contact_new_friend_item, null);
			holder = new ViewHolder();
			holder.avatar = (ImageView) convertView.findViewById(R.id.img_avatar);
			holder.name = (TextView) convertView.findViewById(R.id.text_name);
			holder.remark = (TextView) convertView.findViewById(R.id.text_remark);
			holder.status = (TextView) convertView.findViewById(R.id.text_status);
			convertView.setTag(holder);
		}
		else{
			holder = (ViewHolder) convertView.getTag();
		}
		MpNewFriendRequest newFriendRequest = (MpNewFriendRequest) getItem(position);
		if(newFriendRequest != null){
			// A null or empty avatar url falls back to the bundled default avatar, which also
			// replaces an image left on a recycled row.
			if(!TextUtils.isEmpty(newFriendRequest.requestUserAvatar)){
				ImageLoaderUtils.loadAvatar(context, holder.avatar, newFriendRequest.requestUserAvatar);
			}
			else{
				holder.avatar.setImageResource(R.drawable.default_avatar);
			}
			
			holder.name.setText(TextUtils.isEmpty(newFriendRequest.requestUserName) ? "" : newFriendRequest.requestUserName);
			holder.remark.setText(!TextUtils.isEmpty(newFriendRequest.requestRemark) ? newFriendRequest.requestRemark : "");
			// In the "P" case, padding of 10dp across and 5dp down turns the label into a button.
			// The request is stored in the tag so that the one shared listener can tell which row
			// was tapped.
			if("P".equalsIgnoreCase(newFriendRequest.requestStatus)){
				holder.status.setText(context.getString(R.string.add));
				holder.status.setPadding(DimensionUtils.dip2Pixel(context, 10), DimensionUtils.dip2Pixel(context, 5)
						, DimensionUtils.dip2Pixel(context, 10), DimensionUtils.dip2Pixel(context, 5));
				holder.status.setTextColor(Color.WHITE);
				holder.status.setOnClickListener(this.onClickListener);
				holder.status.setTag(newFriendRequest);
				holder.status.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.mm_btn_blue));
			}
			else if("A".equalsIgnoreCase(newFriendRequest.requestStatus)){
				// Each branch resets the padding, background and listener because the row may be
				// recycled from a pending one. Without this, an accepted row would still look and
				// act like the add button.
				holder.status.setText(context.getString(R.string.accepted));
				holder.status.setPadding(0, 0, 0, 0);
				holder.status.setTextColor(context.getResources().getColor(R.color.gray));
				holder.status.setBackgroundDrawable(null);
				holder.status.setOnClickListener(null);
			}
			else if("R".equalsIgnoreCase(newFriendRequest.requestStatus)){
				holder.status.setText(context.getString(R.string.refused));
				holder.status.setPadding(0, 0, 0, 0);
				holder.status.setTextColor(context.getResources().getColor(R.color.gray));
				holder.status.setBackgroundDrawable(null);
				holder.status.setOnClickListener(null);
			}
			// Only JOINORG puts the org marker to the right of the name. A null or ADDFRIEND type
			// clears any marker left by a recycled row.
			if(newFriendRequest.requestType != null && !newFriendRequest.requestType.equalsIgnoreCase("ADDFRIEND")){
				if(newFriendRequest.requestType.equalsIgnoreCase("JOINORG")){
					Drawable drawable = context.getResources().getDrawable(R.drawable.new_friend_item_org);
					// setCompoundDrawables draws with the bounds already on the drawable, so
					// bounds taken from its minimum size are needed or it would draw at zero size.
					drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
					holder.name.setCompoundDrawables(null, null, drawable, null);
				}
			}else{
				holder.name.setCompoundDrawables(null, null, null, null);
			}
		}
		return convertView;
	}
	 
	public void setOnClickListener(View.OnClickListener onClickListener){
		this.onClickListener = onClickListener;
	}
	
	/**
	 * A null list is ignored and the current rows stay. A non-null list replaces the held
	 * reference and triggers a redraw.
	 */
	public void refreshData(List<MpNewFriendRequest> data){
		if(data == null) return ;
		this.data = data;
		this.notifyDataSetChanged();
	}
	
	/**
	 * Caches the row's subviews in the row tag so that recycled rows skip findViewById.
	 */
	class ViewHolder{
		public ImageView avatar;
		public TextView name;
		public TextView remark;
		public TextView status;
	}
}
