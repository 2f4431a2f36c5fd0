/*
 * Lists NetDicBean file records on top of BaseLoadMoreAdapter, one row each with the file name,
 * upload time, uploader, a type icon and a size. The caller's list is stored as given, so clear
 * and addItem change it directly. Taps on a row's item area pass that row's bean to the
 * OnclickNetdic callback. getItemCount is overridden to return only the list size, so the base's
 * header, placeholder and footer rows are not counted.
 */
package com.dorlaria.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorlaria.R;
import com.dorlaria.activity.DownloadActivity;
import com.dorlaria.beans.NetDicBean;
import com.dorlaria.chat.util.TimeUtil;
import com.dorlaria.utils.StringUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.List;

public class NetDicAdapter extends BaseLoadMoreAdapter<NetDicBean> {
    private List<NetDicBean> list;
    private Context mContext;
    private OnclickNetdic mOnclickNetdic;
    /**
     * The pattern ends in a literal ".0" after the seconds, so createdDate strings must carry that
     * suffix to parse.
     */
    private SimpleDateFormat mFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.0");

    public NetDicAdapter(Context context, List<NetDicBean> list) {
        mContext = context;
        this.list = list;
    }

    /**
     * Does not notify the adapter, so callers must refresh the view after clearing.
     */
    public void clear(){
        this.list.clear();
    }

    public static class NetDicHolder extends RecyclerView.ViewHolder{
        public ImageView ivFileIcon;
        public TextView tvFileName;
        public TextView tvDate;
        public TextView tvFrom;
        public TextView tvFileSize;
        public LinearLayout itemNet;

        public NetDicHolder(View view){
            super(view);
            ivFileIcon = (ImageView) view.findViewById(R.id.ivFileIcon);
            tvFileName = (TextView) view.findViewById(R.id.tvFileName);
            tvDate = (TextView) view.findViewById(R.id.tvDate);
            tvFileSize = (TextView) view.findViewById(R.id.tvFileSize);
            tvFrom = (TextView) view.findViewById(R.id.tvFrom);
            itemNet = (LinearLayout) view.findViewById(R.id.item_net);
        }
    }

    @Override
    public RecyclerView.ViewHolder onViewHolderCreate(ViewGroup parent, int viewType) {
        return new NetDicHolder(LayoutInflater.from(mContext).inflate(R.layout.item_net_dic, parent, false));
    }

    @Override
    public void onViewHolderBind(RecyclerView.ViewHolder holder, int position) {
        // position is already the data index, because the base adapter removes the header offset
        // before calling this.
        NetDicHolder netDicHolder = (NetDicHolder) holder;
        final NetDicBean bean = list.get(position);
        netDicHolder.tvFileName.setText(bean.getFileName());
        try {
            // When parsing fails, the date view shows the unparsed date string instead.
            netDicHolder.tvDate.setText(TimeUtil.getChatItemDate(mFormat.parse(bean.getCreatedDate())));
        } catch (ParseException e) {
            e.printStackTrace();
            netDicHolder.tvDate.setText(bean.getCreatedDate());
        }
        netDicHolder.tvFrom.setText("来自 "+bean.getUserName());
        // The result of getFileType is used directly as the drawable resource for the icon
        // background.
        int filetype = DownloadActivity.getFileType(bean.getFileName());
        netDicHolder.ivFileIcon.setBackgroundResource(filetype);
        // Sizes of 0 or less hide the size text rather than showing a formatted zero.
        if (bean.getFileSize() > 0) {
            netDicHolder.tvFileSize.setVisibility(View.VISIBLE);
            netDicHolder.tvFileSize.setText(StringUtils.formatFileSize(bean.getFileSize()));
        } else {
            netDicHolder.tvFileSize.setVisibility(View.GONE);
        }
        // The listener is set again on each bind so it captures this row's bean and not one left
        // from a recycled row.
        netDicHolder.itemNet.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mOnclickNetdic!=null)mOnclickNetdic.onClickNetdic(bean);
            }
        });
    }

    @Override
    public int getItemCounts() {
        // A null list counts as empty.
        return list == null ? 0 : list.size();
    }

    /**
     * Appends the new page to the stored list and refreshes every row.
     */
    public void addItem(List<NetDicBean> list) {
        this.list.addAll(list);
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return list == null ? 0 : list.size();
    }

    public void setmOnclickNetdic(OnclickNetdic mOnclickNetdic) {
        this.mOnclickNetdic = mOnclickNetdic;
    }

    public interface OnclickNetdic{
        void onClickNetdic(NetDicBean bean);
    }

}
