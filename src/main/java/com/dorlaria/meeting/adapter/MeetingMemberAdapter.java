/*
 * Shows meeting members in a grid of avatar and name cells, using the same grid_view_item layout
 * as the contact grid. Each bind loads memberAvatar through ImageLoaderUtils, or sets the default
 * avatar when it is empty. It then writes the member name and brightens the avatar with a color
 * filter that adds 50 to each color channel.
 */
package com.dorlaria.meeting.adapter;

import android.content.Context;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorlaria.R;
import com.dorlaria.plugin.beans.gen.MpMeetingMember;
import com.dorlaria.utils.ImageLoaderUtils;

import java.util.List;

import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

public class MeetingMemberAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private List<MpMeetingMember> mlist;
    private Context mContext;
    private LayoutInflater mInflater;
    private LinearLayout.LayoutParams params;

    public MeetingMemberAdapter(List<MpMeetingMember> mlist, Context mContext) {
        this.mlist = mlist;
        this.mContext = mContext;
        mInflater = LayoutInflater.from(mContext);
        params = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
        params.gravity = Gravity.CENTER;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View inflate = mInflater.inflate(R.layout.grid_view_item, viewGroup, false);
        return new GridViewHolder(inflate);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        String profileImg = mlist.get(position).memberAvatar;
        // Without the else branch setting the default, a recycled cell would keep the previous
        // member's picture.
        if (!TextUtils.isEmpty(profileImg)) {
            ImageLoaderUtils.loadImage(mContext,  ((GridViewHolder) holder).mIcon, profileImg,R.drawable.default_avatar);
        } else {
            ((GridViewHolder) holder).mIcon.setImageResource(R.drawable.default_avatar);
        }
        String memberName = mlist.get(position).memberName;
        // An empty name clears whatever text the view already shows.
        if (!TextUtils.isEmpty(memberName)) {
            ((GridViewHolder) holder).mName.setText(memberName);
        } else {
            ((GridViewHolder) holder).mName.setText("");
        }
        // An offset of 50 is a strong lift: a pixel (100, 180, 230) becomes (150, 230, 255), with
        // blue clamped at 255. setColorFilter replaces any earlier filter, so repeated binds do
        // not add up.
        changeLight(((GridViewHolder) holder).mIcon, 50);
    }

    @Override
    public int getItemCount() {
        return mlist.size();
    }

    // Shifts the R, G and B channels of the image by the given brightness.
    private void changeLight(ImageView imageview, int brightness) {
        ColorMatrix colorMatrix = new ColorMatrix();
        // Row-major 4x5 matrix: the diagonal keeps each channel's own value, the fifth column adds
        // brightness to R, G and B, and alpha is untouched.
        colorMatrix.set(new float[] { 1, 0, 0, 0, brightness, 0, 1, 0, 0, brightness, 0, 0, 1, 0, brightness, 0, 0, 0, 1, 0 });
        imageview.setColorFilter(new ColorMatrixColorFilter(colorMatrix));
    }

    /**
     * Resolves the avatar, name and badge views once per inflated cell, so binding does not search
     * the layout again.
     */
    public class GridViewHolder extends RecyclerView.ViewHolder {
        public ImageView mIcon;
        public TextView mName;
        public ImageView rightIcon;

        public GridViewHolder(@NonNull View itemView) {
            super(itemView);
            initView(itemView);
        }

        private void initView(@NonNull View itemView) {
            mIcon = (ImageView) itemView.findViewById(R.id.grid_view_meeting_img_avatar);
            mName = (TextView) itemView.findViewById(R.id.grid_view_user_name_tv);
            rightIcon = (ImageView) itemView.findViewById(R.id.img_message_unread_ban_notice);
        }
    }
}
