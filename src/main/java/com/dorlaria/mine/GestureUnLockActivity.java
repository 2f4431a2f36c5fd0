package com.dorlaria.mine;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.dorlaria.R;
import com.dorlaria.activity.BaseActivity;
import com.dorlaria.app.VPClient;
import com.dorlaria.beans.gen.MpUsers;
import com.dorlaria.chat.bean.LogoutEvent;
import com.dorlaria.utils.CtxUtils;
import com.dorlaria.utils.GestureLockUtil;
import com.dorlaria.widget.GestureLockView;

/**
 * The gesture lock screen. Unlock (the default, as AppLockManager starts it): the user draws his gesture; a wrong
 * one is refused, "forgot" logs out to the login screen (extra isUnlockGesture), and back leaves the app instead
 * of showing it. Set (extra type = {@link #TYPE_SET}): the user draws a new gesture twice; RESULT_OK when stored.
 */
public class GestureUnLockActivity extends BaseActivity {
    public static final int TYPE_UNLOCK = 1;
    public static final int TYPE_SET = 2;

    protected int type = TYPE_UNLOCK;
    protected String userCode;
    protected String firstGesture;
    protected GestureLockView gestureView;
    protected TextView tvTip;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        type = getIntent().getIntExtra("type", TYPE_UNLOCK);
        setContentView(R.layout.activity_gesture_unlock);
        MpUsers user = VPClient.getInstance().getCurrentUser();
        userCode = user == null ? "" : user.userCode;
        createCenterTitle(getString(type == TYPE_SET ? R.string.gesture_title_set : R.string.gesture_title_unlock));
        tvTip = (TextView) findViewById(R.id.txt_gesture_tip);
        tvTip.setText(type == TYPE_SET ? R.string.gesture_tip_set : R.string.gesture_tip_unlock);
        gestureView = (GestureLockView) findViewById(R.id.gesture_lock_view);
        gestureView.setOnGestureListener(new GestureLockView.OnGestureListener() {
            @Override
            public void onGestureFinish(String gesture) {
                if (type == TYPE_SET) {
                    onSetGesture(gesture);
                } else {
                    onUnlockGesture(gesture);
                }
            }
        });
        View forget = findViewById(R.id.txt_gesture_forget);
        forget.setVisibility(type == TYPE_SET ? View.GONE : View.VISIBLE);
        forget.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toLogin();
            }
        });
    }

    @Override
    protected void initToolbar() {
        // The lock screen has no way back into the app.
        if (type == TYPE_SET) {
            super.initToolbar();
        }
    }

    protected void onUnlockGesture(String gesture) {
        if (GestureLockUtil.getInstance().checkLockPwd(userCode, gesture)) {
            setResult(RESULT_OK);
            finish();
        } else {
            gestureView.setError(true);
            tvTip.setText(R.string.gesture_tip_wrong);
            toast(getString(R.string.gesture_tip_wrong));
        }
    }

    protected void onSetGesture(String gesture) {
        if (gesture.length() < GestureLockUtil.MIN_POINTS) {
            gestureView.setError(true);
            tvTip.setText(getString(R.string.gesture_tip_too_short, GestureLockUtil.MIN_POINTS));
            return;
        }
        if (firstGesture == null) {
            firstGesture = gesture;
            gestureView.clear();
            tvTip.setText(R.string.gesture_tip_again);
        } else if (firstGesture.equals(gesture)) {
            GestureLockUtil.getInstance().setLockPwd(userCode, gesture);
            toast(getString(R.string.gesture_set_success));
            setResult(RESULT_OK);
            finish();
        } else {
            firstGesture = null;
            gestureView.setError(true);
            tvTip.setText(R.string.gesture_tip_mismatch);
        }
    }

    /** Forgot the gesture: log out and log in again with the password; the login then clears the lock. */
    protected void toLogin() {
        VPClient.getInstance().getLoginManager().logout();
        String action = CtxUtils.isIntentExisting(this, ActionConstans.ACTION_LOGIN_USER)
                ? ActionConstans.ACTION_LOGIN_USER : ActionConstans.ACTION_LOGIN;
        Intent i = new Intent(action);
        i.putExtra("isUnlockGesture", true);
        startActivity(i);
        finish();
    }

    @Override
    public void onBackPressed() {
        if (type == TYPE_SET) {
            super.onBackPressed();
        } else {
            moveTaskToBack(true);
        }
    }

    @Override
    public void onLogoutEvent(LogoutEvent event) {
        // toLogin() finishes this screen itself, after starting the login screen.
    }

    @Override
    protected void registerRequestHandler() {
    }
}
