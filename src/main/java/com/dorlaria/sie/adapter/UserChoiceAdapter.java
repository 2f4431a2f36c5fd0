/*
 * Lists approval users for single selection in a RecyclerView, followed by one footer row that
 * reports the load-more state. The item count is the list size plus one, and the last position is
 * always the footer. Tapping a row or its checkbox clears every selection and then marks that row.
 * The caller moves the footer through its three states with changeMoreStatus, and each change
 * redraws the whole list.
 */
package com.dorlaria.sie.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.third_xiaoyusdk.R;
import com.dorlaria.sie.bean.AprovalBean;

import java.util.List;

public class UserChoiceAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Context mContext;
    private LayoutInflater inflater;
    private LinearLayout.LayoutParams params;
    private List<AprovalBean> list;
    /**
     * View-type codes that getItemViewType returns and onCreateViewHolder branches on.
     */
    private static final int TYPE_ITEM = 0;
    private static final int TYPE_FOOTER = 1;
    /**
     * Footer states accepted by changeMoreStatus. The bind switch handles only these three values.
     */
    public static final int PULLUP_LOAD_MORE = 0;
    public static final int LOADING_MORE = 1;
    public static final int NO_LOAD_MORE = 2;
    //上拉加载更多状态-默认为0
    private int mLoadMoreStatus = 0;

    public UserChoiceAdapter(Context context, List<AprovalBean> lists){
        this.mContext = context;
        this.list = lists;
        inflater = LayoutInflater.from(mContext);

        params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER;

    }
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
       // The footer layout comes from the SDK's resources, while the item layout uses the
       // project's resources, so each needs its own R class.
       if(viewType==TYPE_FOOTER){
           View footView=inflater.inflate(R.layout.load_more,parent,false);
           RecyclerView.ViewHolder viewHolder=new FooterViewHolder(footView);
           return viewHolder;
       }else if(viewType==TYPE_ITEM){
           View layout = inflater.inflate(com.chinasie.vchatplus.project022.R.layout.activity_user_choice_layout_item, parent, false);
           RecyclerView.ViewHolder viewHolder = new UserViewHolder(layout);
           return viewHolder;
       }

        // Reached only for a view type other than the two above, which getItemViewType never
        // returns.
        return null;

    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        if (holder instanceof UserViewHolder) {
            AprovalBean user = list.get(position);
            UserViewHolder userViewHolder = (UserViewHolder) holder;
            userViewHolder.nameIv.setText(user.CUSTOMER_NAME);
            userViewHolder.checkBox.setChecked(user.isChoice);
            // The row and the checkbox share one handler, so tapping either one selects the user.
            userViewHolder.tvUserDetail.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    check(position);
                }
            });
            userViewHolder.checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    check(position);
                }
            });
        }else  if (holder instanceof FooterViewHolder){
            FooterViewHolder footerViewHolder=(FooterViewHolder)holder;
            // PULLUP_LOAD_MORE and LOADING_MORE both show the footer with the same text.
            // NO_LOAD_MORE hides the layout. Any other status leaves the footer as it was last
            // bound.
            switch (mLoadMoreStatus){
                case PULLUP_LOAD_MORE:
                    footerViewHolder.mLoadLayout.setVisibility(View.VISIBLE);
                    footerViewHolder.mTvLoadText.setText(mContext.getString(com.chinasie.vchatplus.project022.R.string.register_pull_more));
                    break;
                case LOADING_MORE:
                    footerViewHolder.mLoadLayout.setVisibility(View.VISIBLE);
                    footerViewHolder.mTvLoadText.setText(mContext.getString(com.chinasie.vchatplus.project022.R.string.register_pull_more));
                    break;
                case NO_LOAD_MORE:
                    footerViewHolder.mLoadLayout.setVisibility(View.GONE);
                    break;
            }
        }
    }

    /**
     * Enforces single selection: every flag is cleared first, so the tapped row's flag is always
     * false before the toggle. For example, tapping an already chosen row clears it, then flips it
     * back to true, so it stays chosen and every other row is unchecked.
     */
    private void check(int position) {
        for(AprovalBean ad:list){
            ad.isChoice=false;
        }
        AprovalBean b=list.get(position);
        b.isChoice=!b.isChoice;
        // A full refresh is needed because the clear loop can change any row, not just the tapped
        // one.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // One extra slot is added for the footer. For example, 3 users give a count of 4, with the
        // footer at position 3. A null list gives 0, so no footer is shown.
        return list==null?0:list.size()+1;
    }
    @Override
    public int getItemViewType(int position) {
        // The last position is the footer. For example, with a count of 4, position 3 satisfies 3
        // + 1 == 4.
        if (position + 1 == getItemCount()) {
            return TYPE_FOOTER;
        } else {
            return TYPE_ITEM;
        }
    }
    public class UserViewHolder extends RecyclerView.ViewHolder {
        public TextView nameIv;
        public RelativeLayout tvUserDetail;
        public CheckBox checkBox;
        public UserViewHolder(View view) {
            super(view);
            initView(view);
        }

        private void initView(View view) {
            nameIv = (TextView) view.findViewById(com.chinasie.vchatplus.project022.R.id.user_name_tv);
            tvUserDetail = (RelativeLayout) view.findViewById(com.chinasie.vchatplus.project022.R.id.item_rl);
            checkBox = (CheckBox) view.findViewById(com.chinasie.vchatplus.project022.R.id.check_box_user);
        }
    }
    /**
     * 更新加载更多状态
     *
     * @param status
     */
    public void changeMoreStatus(int status) {
        // Only the footer's text and visibility depend on this value, but the whole list is
        // refreshed so the footer gets rebound.
        mLoadMoreStatus = status;
        notifyDataSetChanged();
    }
    public class FooterViewHolder extends RecyclerView.ViewHolder{
        LinearLayout mLoadLayout;
        TextView mTvLoadText;
        ProgressBar mPbLoad;
        public FooterViewHolder(View itemView) {
            super(itemView);
            initView(itemView);
        }
        private void initView(View view) {
            // These ids come from the SDK's load_more layout, which the footer is inflated from.
            mTvLoadText = (TextView) view.findViewById(R.id.tvLoadText);
            mLoadLayout = (LinearLayout) view.findViewById(R.id.loadLayout);
            mPbLoad = (ProgressBar) view.findViewById(R.id.pbLoad);
        }
    }
}
