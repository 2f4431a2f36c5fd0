/*
 * Shows the contact picker as an untitled, landscape side panel on the right edge that closes when
 * the user touches outside it. The panel is 35% of the display wide and full height. Window
 * feature, orientation and finish-on-outside settings come before super.onCreate. Window flags and
 * size come after it, then the inherited intent and UI setup run.
 */
package com.dorlaria.meeting.activity;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager.LayoutParams;

import com.dorlaria.R;
import com.dorlaria.contact.activity.SelectContactActivity;

public class MeetingSelectContactActivity extends SelectContactActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Must run before any content is set, so it comes ahead of super.onCreate and
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        setFinishOnTouchOutside(true);
        super.onCreate(savedInstanceState);
        getWindow().setFlags(
                LayoutParams.FLAG_NOT_TOUCH_MODAL,
                LayoutParams.FLAG_NOT_TOUCH_MODAL);
        getWindow().setFlags(LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
                LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH);
        setContentView(R.layout.activity_contact_select_contact);
        Display d = getWindowManager().getDefaultDisplay();
        LayoutParams p = getWindow().getAttributes();
        // For example, a 1920-pixel-wide display gives a panel 672 pixels wide.
        double width = d.getWidth() * 0.35;
        p.width = (int) width;
        p.height = d.getHeight();
        getWindow().setAttributes(p);
        getWindow().setGravity(Gravity.RIGHT);
        initIntent();
        initUI();
        publicSearch.setVisibility(View.GONE);
    }
    
    
    @Override
    public boolean onTouchEvent(MotionEvent event) {
    	// Touches outside the panel arrive as ACTION_OUTSIDE only because FLAG_WATCH_OUTSIDE_TOUCH
    	// was set in onCreate.
    	if (MotionEvent.ACTION_OUTSIDE == event.getAction()) {
            finish();
            return true;
        }
    	return super.onTouchEvent(event);
    }
}
