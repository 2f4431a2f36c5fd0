/*
 * Shows a list of notice names in a RecyclerView with one row layout. Each row's detail area opens
 * the notice info screen by broadcasting an intent action. Rows are created in onCreateViewHolder
 * and filled in onBindViewHolder, and both read the same list reference that the caller passed in.
 */
package com.dorlaria.sie.adapter;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.chinasie.vchatplus.project022.R;
import com.dorlaria.sie.bean.NoticeBean;
import com.dorlaria.sie.utils.LoginUtil;

import java.util.List;

public class NoticeAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Context mContext;
    private LayoutInflater inflater;
    private LinearLayout.LayoutParams params;
    private List<NoticeBean> list;

    public NoticeAdapter(Context context, List<NoticeBean> lists){
        this.mContext = context;
        this.list = lists;
        inflater = LayoutInflater.from(mContext);

        // Centred wrap-content parameters are built once here. The bind code shown does not apply
        // them.
        params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER;

    }
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Passing the parent with attachToRoot false lets the row keep its layout params without
        // being added twice, since RecyclerView attaches the view itself.
        View layout = inflater.inflate(R.layout.activity_register_notice_item, parent, false);
        RecyclerView.ViewHolder viewHolder = new UserViewHolder(layout);
        return viewHolder;

    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Only one holder type is ever created, so this check always passes. It keeps the cast
        // below from failing if other view types are added.
        if (holder instanceof UserViewHolder) {
            NoticeBean user = list.get(position);
            UserViewHolder userViewHolder = (UserViewHolder) holder;
            userViewHolder.nameIv.setText(user.userName);
            // The listener is reset on every bind, so a recycled row never keeps a stale handler.
            // It does not depend on position, because every row opens the same screen.
            userViewHolder.tvUserDetail.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The intent names no target class, only an action, so the system resolves it
                    // to whichever activity declares that action.
                    Intent intent=new Intent();
                    intent.setAction(LoginUtil.ACTION_REGISTER_NOTICE_INFO);
                    mContext.startActivity(intent);
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        // The list must be non-null, because size() is called on it without a guard.
        return list.size();
    }

    public class UserViewHolder extends RecyclerView.ViewHolder {
        public TextView nameIv;
        public LinearLayout tvUserDetail;

        public UserViewHolder(View view) {
            super(view);
            initView(view);
        }

        private void initView(View view) {
            nameIv = (TextView) view.findViewById(R.id.userinfo_tv);
            tvUserDetail = (LinearLayout) view.findViewById(R.id.tv_user_detail);
        }
    }
}
