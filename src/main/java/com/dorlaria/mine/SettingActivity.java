/*
 * Wires the settings screen's checkboxes to stored preferences and its rows to other screens. On
 * create, the notice, sound, vibration and caller ID boxes are loaded from MsgNoticeUtil and
 * CallManager, and each click writes the new state straight back. The gesture and fingerprint
 * boxes work differently: turning a lock on only opens a setup activity, and the boxes are reread
 * from the lock utilities, keyed by the user code, on every resume. Logout, exit and the version
 * check are protected hooks that a subclass can replace.
 */
package com.dorlaria.mine;

import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.dorlaria.R;
import com.dorlaria.activity.BaseActivity;
import com.dorlaria.app.VPClient;
import com.dorlaria.beans.gen.MpUsers;
import com.dorlaria.chat.bean.LogoutEvent;
import com.dorlaria.manager.CallManager;
import com.dorlaria.manager.MsgNoticeUtil;
import com.dorlaria.utils.FingerprintLockUtil;
import com.dorlaria.utils.GestureLockUtil;

import org.greenrobot.eventbus.EventBus;

/**
 * The settings of the logged-in user: new-message alerts (notice, sound, vibration), do-not-disturb, caller ID,
 * the app lock (gesture, fingerprint), checking for a new version, about, app info, logout and exit. An app
 * overrides {@link #logout()}, {@link #exit()} and {@link #onCheckNewVersionClick()} with its own way.
 */
public class SettingActivity extends BaseActivity {
    /**
     * Request codes for the lock-setting screens; the box state after those screens close comes
     * from onResume, not from a result.
     */
    protected static final int REQUEST_SET_GESTURE = 1;
    protected static final int REQUEST_SET_FINGERPRINT = 2;

    /**
     * Assigned in onCreate, so they are null until it has run; onResume relies on cbGesture and
     * cbFingerprint being set, which Android's onCreate-before-onResume order ensures.
     */
    protected CheckBox cbMsgNotice;
    protected CheckBox cbVoice;
    protected CheckBox cbVibration;
    protected CheckBox cbIncoming;
    protected CheckBox cbGesture;
    protected CheckBox cbFingerprint;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        createCenterTitle(getString(R.string.setting_title));
        cbMsgNotice = (CheckBox) findViewById(R.id.cb_setting_msg_notice);
        cbVoice = (CheckBox) findViewById(R.id.cb_setting_voice);
        cbVibration = (CheckBox) findViewById(R.id.cb_setting_vibration);
        cbIncoming = (CheckBox) findViewById(R.id.cb_setting_incoming);
        cbGesture = (CheckBox) findViewById(R.id.cb_setting_gesture);
        cbFingerprint = (CheckBox) findViewById(R.id.cb_setting_fingerprint);

        // The boxes start from the stored settings, so the screen opens showing what is saved.
        MsgNoticeUtil notice = MsgNoticeUtil.getInstance();
        cbMsgNotice.setChecked(notice.isNewMsgNotice());
        cbVoice.setChecked(notice.isVoice());
        cbVibration.setChecked(notice.isVibration());
        cbIncoming.setChecked(CallManager.getInstance().isIncomingDisplay());

        // One listener serves all three alert boxes, and any click sends all three current states
        // together, so the stored values always match the screen as a set.
        View.OnClickListener noticeListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MsgNoticeUtil.getInstance().changeMsgNoticeState(cbMsgNotice.isChecked(), cbVoice.isChecked(),
                        cbVibration.isChecked());
            }
        };
        cbMsgNotice.setOnClickListener(noticeListener);
        cbVoice.setOnClickListener(noticeListener);
        cbVibration.setOnClickListener(noticeListener);
        // Caller ID display is stored the moment the box is clicked, with no confirmation.
        cbIncoming.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CallManager.getInstance().setIncomingDisplay(cbIncoming.isChecked());
            }
        });
        cbGesture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A click has already toggled the box, so checked means the user wants the lock
                // on. The box is unticked again until the gesture screen actually stores a
                // pattern, and onResume then shows the stored state.
                if (cbGesture.isChecked()) {
                    cbGesture.setChecked(false);
                    toActivity(GestureUnLockActivity.class, REQUEST_SET_GESTURE, "type", GestureUnLockActivity.TYPE_SET);
                } else {
                    // Unticking clears the stored gesture for the current user at once.
                    GestureLockUtil.getInstance().clearLockPwd(getUserCode());
                }
            }
        });
        cbFingerprint.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same pattern as the gesture box: the box reverts, and the setup screen opens
                // only when the util reports fingerprint support and enrolled fingers; otherwise a
                // toast gives the reason.
                if (cbFingerprint.isChecked()) {
                    cbFingerprint.setChecked(false);
                    if (!FingerprintLockUtil.getInstance().isSupportFingerprint()) {
                        toast(getString(R.string.fingerprint_not_support));
                    } else if (!FingerprintLockUtil.getInstance().isOpenFingerprint()) {
                        toast(getString(R.string.fingerprint_none_enrolled));
                    } else {
                        toActivity(FingerprintUnLockActivity.class, REQUEST_SET_FINGERPRINT, "type", FingerprintUnLockActivity.TYPE_SET);
                    }
                } else {
                    // Unticking clears the fingerprint lock for the current user right away.
                    FingerprintLockUtil.getInstance().unlock(getUserCode());
                }
            }
        });

        findViewById(R.id.txt_setting_bannotice).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Request code 0: nothing on this screen depends on what these screens return.
                toActivity(BanNoticeActivity.class, 0);
            }
        });
        findViewById(R.id.txt_setting_check_version).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onCheckNewVersionClick();
            }
        });
        TextView tvAbout = (TextView) findViewById(R.id.txt_setting_about);
        // The about label is the format resource with the app name filled into its placeholder.
        tvAbout.setText(String.format(getString(R.string.setting_about), getString(R.string.app_name)));
        tvAbout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toActivity(AboutActivity.class, 0);
            }
        });
        findViewById(R.id.txt_setting_app_info).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toActivity(AppInfoActivity.class, 0);
            }
        });
        findViewById(R.id.btn_setting_logout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                logout();
            }
        });
        findViewById(R.id.btn_setting_exit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                exit();
            }
        });
    }

    /** Shows the locks as stored, also after the screens that set them. */
    @Override
    protected void onResume() {
        super.onResume();
        // Both queries are keyed by getUserCode, so with nobody logged in they look up the empty
        // code.
        cbGesture.setChecked(GestureLockUtil.getInstance().isLocked(getUserCode()));
        cbFingerprint.setChecked(FingerprintLockUtil.getInstance().isLocked(getUserCode()));
    }

    /**
     * Gives the lock utilities a non-null key: the current user's code, or an empty string when no
     * user is logged in.
     */
    protected String getUserCode() {
        MpUsers user = VPClient.getInstance().getCurrentUser();
        return user == null ? "" : user.userCode;
    }

    /** Logs out and opens the login screen. */
    protected void logout() {
        VPClient.getInstance().getLoginManager().logoutToLogin(this);
        // The settings screen closes after handing itself to the login manager.
        finish();
    }

    /** Closes the app's screens. */
    protected void exit() {
        // Any subscriber to LogoutEvent on the default bus reacts to it; this activity finishes
        // itself regardless.
        EventBus.getDefault().post(new LogoutEvent());
        finish();
    }

    /** Looks for a new version of the app; the app names its update service. */
    protected void onCheckNewVersionClick() {
    }

    /**
     * Empty override: this screen registers no request handlers with the base activity.
     */
    @Override
    protected void registerRequestHandler() {
    }
}
