/*
 * Shows meeting contacts in a grid of avatar and name cells and marks each cell from the contact's
 * attribute1 flag. A non-empty contactAvatar is loaded through ImageLoaderUtils with the default
 * avatar as fallback; otherwise the default avatar is set directly. "Y" shows a badge with the
 * meeting access background and "N" one with the ban-notice background, and both keep the avatar
 * fully opaque. Any other value, including null or empty, hides the badge and dims the avatar to
 * half opacity. Every avatar then gets a slight brightening color filter.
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
import com.dorlaria.beans.gen.MpContactsV;
import com.dorlaria.utils.ImageLoaderUtils;

import java.util.List;

import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

public class MeetingGridAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private List<MpContactsV> mlist;
    private Context mContext;
    private LayoutInflater mInflater;
    private LinearLayout.LayoutParams params;

    public MeetingGridAdapter(List<MpContactsV> mlist, Context mContext) {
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
        // The else branch is needed because a recycled holder would otherwise keep the previous
        // contact's image.
        if (!TextUtils.isEmpty(mlist.get(position).contactAvatar)) {
            ImageLoaderUtils.loadImage(mContext,((GridViewHolder) holder).mIcon, mlist.get(position).contactAvatar,R.drawable.default_avatar);
        } else {
            ((GridViewHolder) holder).mIcon.setImageResource(R.drawable.default_avatar);
        }
        // Every branch sets both the badge and the avatar alpha, since the holder may carry state
        // from another contact. INVISIBLE rather than GONE keeps the badge's layout space.
        if(!TextUtils.isEmpty(mlist.get(position).attribute1) && "Y".equals(mlist.get(position).attribute1)) {
            ((GridViewHolder) holder).rightIcon.setVisibility(View.VISIBLE);
            ((GridViewHolder) holder).rightIcon.setBackgroundResource(R.drawable.meeting_access_bg);
            ((GridViewHolder) holder).mIcon.setAlpha(1.0f);
        } else if(!TextUtils.isEmpty(mlist.get(position).attribute1) && "N".equals(mlist.get(position).attribute1)) {
            ((GridViewHolder) holder).rightIcon.setVisibility(View.VISIBLE);
            ((GridViewHolder) holder).rightIcon.setBackgroundResource(R.drawable.chat_message_remind_ban_notice);
            ((GridViewHolder) holder).mIcon.setAlpha(1.0f);
        } else {
            ((GridViewHolder) holder).rightIcon.setVisibility(View.INVISIBLE);
            ((GridViewHolder) holder).mIcon.setAlpha(0.5f);
        }
        ((GridViewHolder) holder).mName.setText(mlist.get(position).contactName);
        // Applied on every bind with an offset of 5; setColorFilter replaces any earlier filter,
        // so repeated binds do not stack.
        changeLight(((GridViewHolder) holder).mIcon, 5);
    }

    @Override
    public int getItemCount() {
        return mlist.size();
    }

    // Shifts the R, G and B channels of the image by the given brightness.
    private void changeLight(ImageView imageview, int brightness) {
        ColorMatrix colorMatrix = new ColorMatrix();
        // The 4x5 matrix is row-major: R, G and B each keep their own value and add brightness
        // from the fifth column, while alpha passes through unchanged. Android clamps results to
        // 0..255, so with brightness 5 a pixel (100, 150, 252) becomes (105, 155, 255).
        colorMatrix.set(new float[] { 1, 0, 0, 0, brightness, 0, 1, 0, 0, brightness, 0, 0, 1, 0, brightness, 0, 0, 0, 1, 0 });
        imageview.setColorFilter(new ColorMatrixColorFilter(colorMatrix));
    }

    /**
     * Looks up the avatar, name and badge views once per inflated cell, so binding does not search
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
