/*
 * Shows video surfaces in a RecyclerView, one item per entry of a uid-to-SurfaceView map.
 * Positions are mapped to uids by walking the map's key set. Each bound SurfaceView is moved into
 * its item's frame, and the uid becomes the item tag so one shared click listener can tell which
 * video was tapped.
 */
package com.dorlaria.agora;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.dorlaria.R;

import java.util.HashMap;
import java.util.Set;

public class SmallVideosAdaper extends RecyclerView.Adapter{
    protected Context context;
    /**
     * Held by reference from the constructor, so the caller's later changes to the map show up
     * here after a notify call.
     */
    protected HashMap<Integer, SurfaceView> smallVideosList;
    protected View.OnClickListener onClickListener;

    public void setOnClickListener(View.OnClickListener onClickListener) {
        this.onClickListener = onClickListener;
    }

    public SmallVideosAdaper(Context context, HashMap<Integer, SurfaceView> smallVideosList){
        this.context=context;
        this.smallVideosList=smallVideosList;
    }
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View view= LayoutInflater.from(context).inflate(R.layout.layout_small_video,null,false);
        SmallVideosViewHoler holder=new SmallVideosViewHoler(view);
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        if(viewHolder==null||!(viewHolder instanceof SmallVideosViewHoler))
        {
            return;
        }
        SmallVideosViewHoler holder=(SmallVideosViewHoler)viewHolder;
        Integer uid = getIntegerByPos(i);
        // A -1 from getIntegerByPos means no such position; a map key that is itself negative is
        // skipped the same way.
        if(uid<0){
            return;
        }
        SurfaceView surfaceV=smallVideosList.get(uid);
        if(surfaceV!=null){
            surfaceV.setZOrderOnTop(true);
            surfaceV.setZOrderMediaOverlay(true);
            // Clearing first keeps a recycled holder from showing the surface it held before.
            holder.flVideo.removeAllViews();
            // a SurfaceView can only have one parent, detach it before moving it here
            ViewParent parent = surfaceV.getParent();
            if(parent!=null&&(parent instanceof ViewGroup)){
                ((ViewGroup) parent).removeView(surfaceV);
            }
            holder.flVideo.addView(surfaceV);
            String userName=AgoraUtils.getName(context,uid);
            holder.tvName.setText(TextUtils.isEmpty(userName)?"":userName);
            if(onClickListener!=null){
                // The listener is only attached when it was set before this bind; the click
                // handler can read the uid back with getTag.
                holder.itemView.setTag(uid);
                holder.itemView.setOnClickListener(onClickListener);
            }
        }
    }
    // returns the key at the given iteration position of the map, or -1
    protected Integer getIntegerByPos(int pos){
        if(smallVideosList==null)
            return -1;
        int cutPos=0;
        Set<Integer> integers = smallVideosList.keySet();
        // Each call walks the keys from the start, and HashMap order can change as entries come
        // and go; with keys iterating as 5, 9, 12, position 1 gives 9 and position 3 gives -1.
        for(Integer i:integers){
            if(cutPos==pos){
                return i;
            }
            cutPos++;
        }
        return -1;
    }
    @Override
    public int getItemCount() {
        return smallVideosList==null?0:smallVideosList.size();
    }
    class SmallVideosViewHoler extends RecyclerView.ViewHolder{
        public FrameLayout flVideo;
        public TextView    tvName;
        public SmallVideosViewHoler(View itemView){
            super(itemView);
            flVideo=(FrameLayout)itemView.findViewById(R.id.fl_video);
            tvName = (TextView)itemView.findViewById(R.id.tv_name);
        }
    }
}
