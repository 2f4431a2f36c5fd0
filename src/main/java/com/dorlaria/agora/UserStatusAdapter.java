/*
 * Lists call participants in a RecyclerView: each row shows the avatar and name that AgoraUtils
 * returns for a UserData's user id, plus a mute icon that appears only while that user's audio is
 * muted.
 */
package com.dorlaria.agora;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorlaria.R;
import com.dorlaria.utils.ImageLoaderUtils;
import com.dorlaria.utils.LogUtils;

import java.util.List;

public class UserStatusAdapter extends RecyclerView.Adapter{
    protected Context context;
    /**
     * Kept by reference; the adapter reads it on every bind and count, so changes show after a
     * notify call.
     */
    protected List<UserData> data;

    public UserStatusAdapter(Context context, List<UserData> data){
        this.context=context;
        this.data=data;
    }
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // Passing the parent with attachToRoot false applies the row layout's parameters without
        // adding the view yet; RecyclerView attaches it.
        View view= LayoutInflater.from(context).inflate(R.layout.layout_user_status, viewGroup,false);
        UserStatusViewHolder holder=new UserStatusViewHolder(view);
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        if(viewHolder==null||!(viewHolder instanceof UserStatusViewHolder)){
            return;
        }
        UserStatusViewHolder holder=(UserStatusViewHolder)viewHolder;
        // data is not null-checked here because getItemCount returns 0 for a null list, so no bind
        // happens then.
        UserData userData = this.data.get(i);
        if(userData!=null){
            ImageLoaderUtils.loadAvatar(context,holder.imgAvatar,AgoraUtils.getAvatar(context,userData.getUserId()));
            String userName=AgoraUtils.getName(context,userData.getUserId());
            holder.tvName.setText(TextUtils.isEmpty(userName)?"":userName);
            // Both branches set visibility, so a recycled row never keeps the icon from another
            // user.
            holder.imgAudioMute.setVisibility(userData.isAudioMute()?View.VISIBLE:View.GONE);
            // The avatar is looked up a second time only for this log line.
            LogUtils.e(getClass().getSimpleName(),"-------"+userData.getUserId()+"-----userName---"+userName+"-----getAvatar---"+AgoraUtils.getAvatar(context,userData.getUserId()));
        }
    }
    @Override
    public int getItemCount() {
        return data==null?0:data.size();
    }
    public class UserStatusViewHolder extends RecyclerView.ViewHolder{
        public ImageView imgAvatar;
        public TextView  tvName;
        public ImageView imgAudioMute;
        public UserStatusViewHolder(View itemView) {
            super(itemView);
            imgAvatar=(ImageView)itemView.findViewById(R.id.img_avatar);
            tvName = (TextView)itemView.findViewById(R.id.tv_name);
            imgAudioMute=(ImageView)itemView.findViewById(R.id.img_audio_mute);
        }
    }
}
