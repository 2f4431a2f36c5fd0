/*
 * Builds a drop-down PopupWindow that lists meeting rooms in a vertical RecyclerView and reports
 * the tapped room to a listener. Each show method calls getView, which inflates the content and
 * stores the RecyclerView in a field, and then attaches a MeetingAddressAdapter. The adapter's
 * choice callback dismisses the window and forwards the room to the listener set through
 * setOnPopwindow. The two show methods differ only in popup width and anchor gravity.
 */
package com.dorlaria.meeting.util;

import android.app.ActionBar;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;

import com.dorlaria.R;
import com.dorlaria.meeting.adapter.MeetingAddressAdapter;
import com.dorlaria.plugin.beans.gen.MpMeetingroom;

import java.util.List;

/**
 * popwindow
 */

public class PopwindowTitleUtil {

    /**
     * Passed to the PopupWindow constructor, but both show methods replace the size with setWidth
     * and setHeight before showing.
     */
    private int height=350;
    private int width=600;
    private RecyclerView recycler_view_pop;
    private OnPopwindowChoiceInterface onPopwindow;
    /**
     * Replaced on every show call; the choice callbacks read it when a click arrives, so they
     * dismiss whichever window it holds at that moment.
     */
    private PopupWindow window;

    public PopwindowTitleUtil(){
    }

    /**
     * 创建菜单按钮的popwindow
     */
    public void showTitlePop(View v, Context context, List<MpMeetingroom> mpMeetingrooms, int marginleft, int marginright) {
        View mView = null;
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        //获取屏幕宽度
        int width = wm.getDefaultDisplay().getWidth();
        // Must run before the adapter is set, because getView is what assigns recycler_view_pop.
        mView = getView(context);
        // The constructor takes content, width and height in that order, so these sizes arrive
        // swapped; the next two lines overwrite both.
        window = new PopupWindow(mView, height, width);
        // One third of the screen width, e.g. 1080 px gives a 360 px popup; the height follows the
        // list content.
        window.setWidth(width/3);
        window.setHeight(ActionBar.LayoutParams.WRAP_CONTENT);
        MeetingAddressAdapter adapter = new MeetingAddressAdapter(context, mpMeetingrooms);
        recycler_view_pop.setAdapter(adapter);
        adapter.setMenu(true);
        adapter.setmChoiceAddressInterface(new MeetingAddressAdapter.ChoiceAddressInterface() {
            @Override
            public void choiceInterface(MpMeetingroom room) {
                window.dismiss();
                if(onPopwindow!=null)
                    onPopwindow.onMeetingAddressChoice(room);
            }
        });
        window.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#505050")));
        // With a background drawable set, these flags let a tap outside the popup or the back key
        // close it.
        window.setFocusable(true);
        window.setOutsideTouchable(true);
        window.update();
        // Anchored at the top right of the window holding v, with no horizontal offset and
        // marginright used as the vertical offset in pixels.
        window.showAtLocation(v, Gravity.TOP|Gravity.RIGHT, 0, marginright);
    }


    public void showRoomTitlePop(View v, Context context, List<MpMeetingroom> mpMeetingrooms, int marginleft, int marginright) {
        View mView = null;
        mView = getView(context);
        window = new PopupWindow(mView, height, width);
        // Fixed at 400 px, whatever the screen size.
        window.setWidth(400);
        window.setHeight(ActionBar.LayoutParams.WRAP_CONTENT);
        MeetingAddressAdapter adapter = new MeetingAddressAdapter(context, mpMeetingrooms);
        recycler_view_pop.setAdapter(adapter);
        adapter.setMenu(true);
        adapter.setmChoiceAddressInterface(new MeetingAddressAdapter.ChoiceAddressInterface() {
            @Override
            public void choiceInterface(MpMeetingroom room) {
                window.dismiss();
                if(onPopwindow!=null)
                    onPopwindow.onMeetingAddressChoice(room);
            }
        });
        window.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#505050")));
        window.setFocusable(true);
        window.setOutsideTouchable(true);
        window.update();
        window.showAtLocation(v, Gravity.TOP|Gravity.CENTER_HORIZONTAL, 0, marginright);
    }



    /**
     * Inflates without a parent, so layout params on the XML root are not applied; it also sets
     * recycler_view_pop, which the callers use afterwards.
     */
    private View getView(Context context){
        View view = LayoutInflater.from(context).inflate(R.layout.popwindow_layout, null);
        recycler_view_pop = (RecyclerView) view.findViewById(R.id.recycler_view_pop);
        recycler_view_pop.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        recycler_view_pop.setLayoutManager(layoutManager);
        /** 设置RecyclerView 布局方式为竖向*/
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        return  view;
    }

    /**
     * May be null; the callbacks check first, so the popup still closes without a listener.
     */
    public void setOnPopwindow(OnPopwindowChoiceInterface onPopwindow) {
        this.onPopwindow = onPopwindow;
    }

    public interface OnPopwindowChoiceInterface{
        public void onMeetingAddressChoice(MpMeetingroom meetingRoom);
    }


}
