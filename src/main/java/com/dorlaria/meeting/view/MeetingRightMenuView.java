/*
 * Shows four menu rows, each a LinearLayout with a text and an icon, and routes a tap on a row to
 * the matching RightMenuClickLister method. Every click first restores the default white text and
 * icon backgrounds, then dispatches on the row's view id. A host that is not the meeting owner
 * calls setIsNotMeetingOnwer to hide the invint and remove rows. The three lists keep the rows'
 * views in one fixed order.
 */
package com.dorlaria.meeting.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorlaria.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 右侧菜单
 */

public class MeetingRightMenuView extends FrameLayout implements View.OnClickListener {

    private Context context;
    /**
     * Parallel lists in the same row order: invint, warn, remove, member.
     */
    private List<TextView> rightTvList = new ArrayList<>();
    private List<LinearLayout> linearLayout = new ArrayList<>();
    private List<ImageView> imgList = new ArrayList<>();

    private TextView invint_tv, warn_tv, remove_tv, member_tv;
    private LinearLayout invint_ll, warn_ll, remove_ll, member_ll;
    private ImageView invint_img, warn_img, remove_img, member_img;

    public MeetingRightMenuView(Context context) {
        super(context);
        initView(context);
    }

    public MeetingRightMenuView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    private void initView(Context context) {
        this.context = context;
        LayoutInflater.from(context).inflate(R.layout.meeting_right_layout, this);
        invint_tv = (TextView) findViewById(R.id.invint_tv);
        warn_tv = (TextView) findViewById(R.id.warn_tv);
        remove_tv = (TextView) findViewById(R.id.remove_tv);
        member_tv = (TextView) findViewById(R.id.member_tv);

        invint_ll = (LinearLayout) findViewById(R.id.invint_ll);
        warn_ll = (LinearLayout) findViewById(R.id.warn_ll);
        remove_ll = (LinearLayout) findViewById(R.id.remove_ll);
        member_ll = (LinearLayout) findViewById(R.id.member_ll);

        invint_img = (ImageView) findViewById(R.id.invint_img);
        warn_img = (ImageView) findViewById(R.id.warn_img);
        remove_img = (ImageView) findViewById(R.id.remove_img);
        member_img = (ImageView) findViewById(R.id.member_img);

        // Clearing first keeps each list at exactly four entries per initView call.
        rightTvList.clear();
        rightTvList.add(invint_tv);
        rightTvList.add(warn_tv);
        rightTvList.add(remove_tv);
        rightTvList.add(member_tv);

        linearLayout.clear();
        linearLayout.add(invint_ll);
        linearLayout.add(warn_ll);
        linearLayout.add(remove_ll);
        linearLayout.add(member_ll);

        imgList.clear();
        imgList.add(invint_img);
        imgList.add(warn_img);
        imgList.add(remove_img);
        imgList.add(member_img);

        invint_ll.setOnClickListener(this);
        warn_ll.setOnClickListener(this);
        remove_ll.setOnClickListener(this);
        member_ll.setOnClickListener(this);
    }


    @Override
    public void onClick(View v) {
        int index = 0;
        // The reset runs before dispatch, so every tap restyles the rows even when no listener is
        // set.
        setOnNotClickSelectBg();
        if (v.getId() == R.id.invint_ll) {
            index = 0;
            if (menuClickLister != null) {
                menuClickLister.invintMember(v);
            }
        } else if (v.getId() == R.id.warn_ll) {
            index = 1;
            if (menuClickLister != null) {
                menuClickLister.warnMember(v);
            }
        } else if (v.getId() == R.id.remove_ll) {
            index = 2;
            if (menuClickLister != null) {
                // Passes remove_ll, which is the clicked view here because its id matched.
                menuClickLister.removeMember(remove_ll);
            }
        } else if (v.getId() == R.id.member_ll) {
            index = 3;
            if (menuClickLister != null) {
                menuClickLister.findMember(v);
            }
        }
        clickIndex(index);
    }


    private void clickIndex(int index) {
        if(rightTvList.size()==0 && imgList.size() == 0 && linearLayout.size() == 0)
            return;
    }


    private void setOnNotClickSelectBg() {
        for (TextView textView : rightTvList) {
            textView.setTextColor(Color.WHITE);
        }
        invint_img.setBackgroundResource(R.drawable.invint_member_bg);
        remove_img.setBackgroundResource(R.drawable.remove_member_bg);
        member_img.setBackgroundResource(R.drawable.meeting_member_bg);
    }

    //非会议主持人时隐藏邀请和移除
    public void setIsNotMeetingOnwer() {
        // INVISIBLE keeps the rows' space, so the warn and member rows stay where they are.
        invint_ll.setVisibility(INVISIBLE);
        remove_ll.setVisibility(INVISIBLE);
    }

    private RightMenuClickLister menuClickLister;

    /**
     * May be null; taps then only reset the row styles.
     */
    public void setMenuClickLister(RightMenuClickLister menuClickLister) {
        this.menuClickLister = menuClickLister;
    }

    public interface RightMenuClickLister {
        void invintMember(View v);

        void removeMember(View r);

        void warnMember(View v);

        void findMember(View v);
    }
}
