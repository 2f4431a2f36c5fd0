/*
 * Supplies the rows of a mail list: each row shows the sender, the subject, the HTML body as
 * styled text, the receive time as hours and minutes, and an unread marker. The list passed to the
 * constructor is kept as is, so addAll grows that same list and getCount follows it.
 */
package com.dorlaria.mail.adapter;

import android.content.Context;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorlaria.R;
import com.dorlaria.beans.gen.MpMails;
import com.dorlaria.chat.adapter.ViewHolder;

import java.text.SimpleDateFormat;
import java.util.List;

public class MailsAdapter extends BaseAdapter{
	
	protected Context mContext;
	protected List<MpMails> mDatas = null;
	
	/**
	 * A null context makes the constructor return early with both fields still null, so getCount
	 * reports 0 and addAll does nothing.
	 */
	public MailsAdapter(Context context, List<MpMails> datas) {
		if(context == null) return ;
		mContext = context;
		mDatas = datas;
	}
	public int getCount() {
		if (mDatas != null) return mDatas.size();
		else return 0;
	}
	@Override
	public MpMails getItem(int position) {
		if (mDatas != null) return mDatas.get(position);
		else return null;
	}
	public void addAll(List<MpMails> datas) {
		if (mDatas != null) mDatas.addAll(datas);
	}

	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = ViewHolder.get(mContext, convertView, parent, R.layout.list_item_mails, position);
		MpMails mails = mDatas.get(position);
		TextView tv_sender = holder.getView(R.id.tv_sender);
		TextView tv_time = holder.getView(R.id.tv_time);
		TextView tv_title = holder.getView(R.id.tv_title);
		TextView tv_content = holder.getView(R.id.tv_content);
		ImageView img_header = holder.getView(R.id.img_header);
		tv_sender.setText(mails.fromName);
		tv_title.setText(mails.mailSubject);
		tv_content.setText(Html.fromHtml(mails.mailBodyHtml));

		// The pattern HH:mm gives 24-hour time with no date, so a mail received at 2:05 pm shows
		// as 14:05.
		SimpleDateFormat format = new SimpleDateFormat("HH:mm");
		tv_time.setText(format.format(mails.receiveTime));

		// Only the exact string Y counts as read and hides the marker; null or any other value
		// shows it.
		if("Y".equals(mails.isRead)){
			holder.getView(R.id.img_isread).setVisibility(View.INVISIBLE);
		} else {
			holder.getView(R.id.img_isread).setVisibility(View.VISIBLE);
		}
		return holder.getConvertView();
	}
}
