/*
 * Shows the meeting's member list as a popup holding a vertical RecyclerView, built completely in
 * the constructor from the caller's member list and a type string that both go to the adapter. The
 * adapter reports invite, remove and warn actions back to this popup, and the popup passes them on
 * to the registered PopWindowClickInter. A remove action first opens a confirmation dialog and is
 * passed on only when the user confirms. removeMember takes an entry out of the same list object
 * and refreshes the adapter. The nested builder creates a fresh popup on each getInstance call,
 * changes its settings fluently, and can show it at the right screen edge above the status bar.
 */
package com.dorlaria.meeting.view;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;

import com.android.xiaoyu.view.MeetingInputDialog;
import com.dorlaria.R;
import com.dorlaria.meeting.adapter.MenuMemberAdapter;
import com.dorlaria.plugin.beans.gen.MpMeetingMember;

import java.lang.reflect.Field;
import java.util.List;

/**
 * 类描述：会议成员弹出框
 */

public class MenuMemberView extends PopupWindow implements MenuMemberAdapter.MemberAdapterClickListner{
    private Context context;

    /**
     * Stored by reference, not copied; the same object goes to the adapter and is the list that
     * removeMember changes.
     */
    private List<MpMeetingMember> meetingMembers;

    private MenuMemberAdapter memberAdapter;

    private RecyclerView mRecyclerView;

    private LinearLayoutManager mLayoutManager;

    private View contentView;

    /**
     * With height, holds the content's natural size as measured in mandatoryDraw, not the popup's
     * window size.
     */
    private int width;

    private int height;

    /**
     * Given to the adapter; the AttributeSet constructor never sets it, so there it stays null.
     */
    private String type;

    /**
     * Target for forwarded member actions; while it is null, invite, warn and confirmed remove
     * actions are dropped.
     */
    private PopWindowClickInter mPopWindowClickInter;


    /**
     * The fields must be set before initPopwindow, because it builds the adapter from
     * meetingMembers and type.
     */
    public MenuMemberView(Context context, List<MpMeetingMember> meetingMembers, String type) {
        super(context);

        this.context = context;
        this.meetingMembers = meetingMembers;
        this.type = type;
        initPopwindow();
    }

    public MenuMemberView(Context context, AttributeSet attrs, List<MpMeetingMember> meetingMembers) {
        super(context, attrs);

        this.context = context;
        this.meetingMembers = meetingMembers;
        initPopwindow();
    }


    /**
     * Order matters: the content view is inflated and the RecyclerView found before the adapter is
     * attached, and mandatoryDraw runs last because it measures the finished content view.
     */
    private void initPopwindow() {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with a null root, so any layout params on the XML root are not applied; the
        // popup's size is set explicitly below instead.
        contentView = inflater.inflate(R.layout.popwindow_recyclerview_layout, null);

        mRecyclerView = (RecyclerView) contentView.findViewById(R.id.menu_recycler_view);
        setPopWindowAdapter();


        // 设置弹出窗体的View
        this.setContentView(contentView);

        // 获取屏幕的宽度和高度
        WindowManager wm = (WindowManager) context
                .getSystemService(Context.WINDOW_SERVICE);
        // The screen height becomes the popup height below, while the width is set to a fixed 450
        // pixels.
        int width = wm.getDefaultDisplay().getWidth();
        int height = wm.getDefaultDisplay().getHeight();

        // 设置弹出窗体的宽
        this.setWidth(450);
        // 设置弹出窗体的高
        this.setHeight(height);
        // 设置弹出窗体可点击
        this.setTouchable(true);
        // 设置弹出窗体可聚焦
        setFocusable(true);
        // Together with focusable, this lets a touch outside the popup or the back key dismiss it.
        setOutsideTouchable(true);
        // 实例一个ColorDrawable颜色为半透明
        ColorDrawable dw = new ColorDrawable(0x4F000000);
        // A non-null background is needed for outside-touch dismissal on older platform versions;
        // this one is a translucent black.
        this.setBackgroundDrawable(dw);
        mandatoryDraw();
    }

    /**
     * setHasFixedSize tells the RecyclerView that changes to its items do not change its own size.
     * Registering this popup as the adapter's listener sends row clicks to invite, remove and
     * warnAnyBody here.
     */
    private void setPopWindowAdapter() {
        mRecyclerView.requestFocus();
        mRecyclerView.setHasFixedSize(true);
        mLayoutManager = new LinearLayoutManager(context);
        mLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        mRecyclerView.setLayoutManager(mLayoutManager);

        memberAdapter = new MenuMemberAdapter(meetingMembers,context,type);
        mRecyclerView.setAdapter(memberAdapter);
        memberAdapter.setMemberClickListner(this);
    }

    /**
     * position is not used; the member is removed by equals. An empty list, or a member not in the
     * list, leaves everything unchanged. The whole list is refreshed only when something was
     * actually removed.
     */
    public void removeMember(int position,MpMeetingMember meetingMember){
        if (meetingMembers.size()>0){
            if (meetingMembers.remove(meetingMember)){
                if (memberAdapter != null){
                    memberAdapter.notifyDataSetChanged();
                }
            }
        }
    }


    /**
     * Measures with UNSPECIFIED in both directions, so the content reports its natural size
     * without a limit from any parent.
     */
    private void mandatoryDraw() {
        contentView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        width =contentView.getMeasuredWidth();
        height = contentView.getMeasuredHeight();
    }

    /**
     * A GONE anchor has no useful screen position, so the popup goes to the screen origin.
     * Otherwise only the anchor's x is used: for an anchor whose left edge is at screen x 300, the
     * popup is placed at (300, 0).
     */
    public void showAtDropLeft(final View anchor){
        if(anchor.getVisibility() == View.GONE){
            this.showAtLocation(anchor,Gravity.NO_GRAVITY, 0, 0);
        }else {
            int screens[] = new int[2];
            anchor.getLocationOnScreen(screens);
            this.showAtLocation(anchor,Gravity.NO_GRAVITY, screens[0], 0);

        }
    }

    @Override
    public void remove(int position, MpMeetingMember meetingMember) {
        removeBeforeInfo(position,meetingMember);
    }

    /**
     * The dialog text is the localized remove-member prompt followed by the member's name. The
     * listener is only stored when onSureClick fires, and the typed content is ignored. Cancelling
     * does nothing, so the member stays in the list.
     */
    private void removeBeforeInfo(final int position, final MpMeetingMember meetingMember){
        MeetingInputDialog dialog = new MeetingInputDialog(context,"",context.getString(com.android.third_xiaoyusdk.R.string.meeting_remove_member_info_str)+
                meetingMember.memberName,false,true);
        dialog.show();
        dialog.setmOnMeetingInputDialogListner(new MeetingInputDialog.OnMeetingInputDialogListner() {
            @Override
            public void onSureClick(String content) {
                if (mPopWindowClickInter != null){
                    mPopWindowClickInter.remove(position, meetingMember);
                }
            }

            @Override
            public void dismissClick() {

            }
        });
    }

    /**
     * Forwarded directly, with no confirmation, unlike remove.
     */
    @Override
    public void invite(int position, MpMeetingMember meetingMember) {
        if (mPopWindowClickInter != null){
            mPopWindowClickInter.invite(position, meetingMember);
        }
    }

    @Override
    public void warnAnyBody(int position, MpMeetingMember meetingMember) {
        if (mPopWindowClickInter != null){
            mPopWindowClickInter.warnAnyBody(position, meetingMember);
        }
    }

    public void setmPopWindowClickInter(PopWindowClickInter mPopWindowClickInter) {
        this.mPopWindowClickInter = mPopWindowClickInter;
    }

    /**
     * Implemented by the screen hosting the popup. remove reaches it only after the user confirms
     * in the dialog.
     */
    public interface PopWindowClickInter{
        void invite(int position, MpMeetingMember meetingMember);
        void remove(int position, MpMeetingMember meetingMember);
        void warnAnyBody(int position, MpMeetingMember meetingMember);
    }


    /**
     * Each builder holds its own popup and Context, so neither outlives the screen that keeps the
     * builder. Every builder call acts on that builder's popup.
     */
    public static class PopupWindowBuilder {
        /**
         * Used by showAtDropLeft to get the screen width.
         */
        public Context mContext;
        private static String activityHashCode;
        private MenuMemberView popupWindow;

        /**
         * The context, list and type are passed unchanged to the MenuMemberView constructor, so
         * the popup is fully built before this returns.
         */
        public static PopupWindowBuilder getInstance(Context context, List<MpMeetingMember> meetingMembers, String type) {

            PopupWindowBuilder ourInstance = new PopupWindowBuilder();
            ourInstance.mContext = context;
            // A new builder and popup are made on every call, so any earlier popup is no longer
            // reachable through the new builder.
            ourInstance.popupWindow = new MenuMemberView(context, meetingMembers,type);

            return ourInstance;
        }

        public PopupWindowBuilder setTouchable(boolean touchable) {
            popupWindow.setTouchable(touchable);

            return this;
        }

        public PopupWindowBuilder setAnimationStyle(int animationStyle) {
            popupWindow.setAnimationStyle(animationStyle);
            return this;
        }

        public PopupWindowBuilder setBackgroundDrawable(Drawable drawable) {
            popupWindow.setBackgroundDrawable(drawable);
            return this;
        }


        /**
         * Calls update() before returning, so settings changed through the builder also take
         * effect on a popup that is already showing.
         */
        public MenuMemberView getPopupWindow() {

            popupWindow.update();
            return popupWindow;
        }

        /**
         * Goes through getPopupWindow, so the popup is updated before the entry is removed and the
         * list refreshed.
         */
        public void removeMemberSuccess(int position, MpMeetingMember meetingMember){
            getPopupWindow().removeMember(position,meetingMember);
        }


        /**
         * 针对右侧会议中弹出的窗口
         * @param anchor
         */
        public void showAtDropLeft(final View anchor) {
            WindowManager wm = (WindowManager) mContext
                    .getSystemService(Context.WINDOW_SERVICE);
            // The popup width is two fifths of this width plus 50 pixels; on a 1920-pixel-wide
            // screen that is 768 + 50 = 818.
            int screenWidth = wm.getDefaultDisplay().getWidth();

            // Runs before showAtLocation, because the layout-in-screen setting is applied when the
            // popup window is created on show.
            fitPopupWindowOverStatusBar(true);

            popupWindow.setWidth(screenWidth*2/5+50);

            // Passing the screen width as x asks for the popup at the right screen edge, and y 0
            // puts it at the top.
            popupWindow.showAtLocation(anchor, Gravity.NO_GRAVITY, screenWidth, 0);
        }


        /**
         * 通过反射设置mLayoutInScreen，使弹出层可遮住状态栏
         *
         * @param overlapStatusBar
         */
        public void fitPopupWindowOverStatusBar(boolean overlapStatusBar) {

            // Sets PopupWindow's private mLayoutInScreen field through reflection, only on API 21
            // and above. If the field is missing or cannot be written, the error is printed and
            // the popup keeps its default behavior.
            Field mLayoutInScreen = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                try {
                    mLayoutInScreen = PopupWindow.class.getDeclaredField("mLayoutInScreen");
                    mLayoutInScreen.setAccessible(true);
                    mLayoutInScreen.set(popupWindow, overlapStatusBar);
                } catch (NoSuchFieldException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
            }

        }
    }
}
