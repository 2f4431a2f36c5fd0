/*
 * Binds live rooms to RecyclerView rows through the hooks of BaseLoadMoreAdapter, which creates
 * holders, binds them and supplies the item count. Each row shows a fixed launcher icon, the room
 * name and its creation time. Click and long click are passed to the optional listener along with
 * the room and an index that leaves out the header row when there is one.
 */
package com.dorlaria.mudu;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorlaria.R;
import com.dorlaria.adapter.BaseLoadMoreAdapter;
import com.dorlaria.adapter.ILoadMoreEven;
import com.dorlaria.plugin.beans.gen.android.MDLiveRooms;
import com.dorlaria.utils.ImageLoaderUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * 直播列表适配器
 */

public class MDLivesListAdapter extends BaseLoadMoreAdapter {
	private Context mContext;
	private LayoutInflater inflater;
	/**
	 * The constructor replaces this empty list with the caller's list, which may be null, so
	 * getItemCounts checks for null.
	 */
	private List<MDLiveRooms> list = new ArrayList<>();
	private ILoadMoreEven.OnItemClickListener listener;

	public MDLivesListAdapter(Context mContext, List<MDLiveRooms> list, ILoadMoreEven.OnItemClickListener listener) {
		this.mContext = mContext;
		this.list = list;
		this.listener = listener;
		inflater = LayoutInflater.from(mContext);
	}

	@Override
	public void onViewHolderBind(final RecyclerView.ViewHolder holder, int position) {
		// A null entry returns early, so the views and listeners already on that holder stay as
		// they were.
		final MDLiveRooms bean = list.get(position);
		if (bean == null) {
			return;
		}
		final CarInfoListViewHolder vh = (CarInfoListViewHolder) holder;
		if (listener != null) {
			vh.relativeLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The adapter position is read when the click happens, not when the row is
					// bound. With a header, adapter position 3 becomes list index 2.
					listener.onItemClick(v, hasHeaderView() ? vh.getAdapterPosition() - 1 : vh.getAdapterPosition(), bean);
				}
			});
			vh.relativeLayout.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					// The listener's return value decides whether the long click is consumed.
					return listener.onItemLongClick(v, hasHeaderView() ? vh.getAdapterPosition() - 1 : vh.getAdapterPosition(), bean);
				}
			});
		}

	    ImageLoaderUtils.loadImage(mContext,vh.imgAvatar,R.drawable.ic_launcher);
	    vh.tvTitle.setText(bean.getName());
		// The pattern gives a 24-hour "year-month-day hour:minute" string in the device's default
		// time zone.
		SimpleDateFormat dateformat=new SimpleDateFormat("yyyy-MM-dd HH:mm");
		vh.tvDate.setText(dateformat.format(bean.getCreatedAt()));


	}

	@Override
	public int getItemCounts() {
		return list == null ? 0 : list.size();
	}

	@Override
	public RecyclerView.ViewHolder onViewHolderCreate(ViewGroup parent, int viewType) {
		View view = inflater.inflate(R.layout.item_mudu_lives_list, parent, false);
		CarInfoListViewHolder pvh = new CarInfoListViewHolder(view);
		return pvh;
	}

	/**
	 * Looks up the row's views once so that each later bind only sets their contents.
	 */
	class CarInfoListViewHolder extends RecyclerView.ViewHolder {
		private ImageView imgAvatar;
		private TextView tvTitle,tvDate;
		private RelativeLayout relativeLayout;
		
		
		public CarInfoListViewHolder(View itemView) {
			super(itemView);
			relativeLayout = (RelativeLayout)itemView.findViewById(R.id.reallayout_md_lives_list);
			imgAvatar = (ImageView) itemView.findViewById(R.id.img_md_lives_avatar);
			tvTitle = (TextView) itemView.findViewById(R.id.text_md_lives_title);
			tvDate = (TextView) itemView.findViewById(R.id.text_md_lives_time);
		}
	}
}
