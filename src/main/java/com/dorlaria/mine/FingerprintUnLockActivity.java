/*
 * Runs a fingerprint check that either unlocks the app or turns the fingerprint lock on. onCreate
 * reads the mode and the current user's code. Each onResume checks the sensor and enrolled
 * fingerprints, then starts an authentication with a fresh CancellationSignal that onPause
 * cancels. On success, set mode stores the lock for the user, and both modes finish with
 * RESULT_OK. In unlock mode the password login link is the exit shown, and back moves the task to
 * the background.
 */
package com.dorlaria.mine;

import android.annotation.TargetApi;
import android.content.Intent;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.view.View;
import android.widget.TextView;

import com.dorlaria.R;
import com.dorlaria.activity.BaseActivity;
import com.dorlaria.app.VPClient;
import com.dorlaria.beans.gen.MpUsers;
import com.dorlaria.chat.bean.LogoutEvent;
import com.dorlaria.utils.CtxUtils;
import com.dorlaria.utils.FingerprintLockUtil;

/**
 * The fingerprint screen. Extra type = {@link #TYPE_UNLOCK} (as AppLockManager starts it): a fingerprint of the
 * device's owner unlocks the app; the password login is the way out. Otherwise (turning the lock on from the
 * settings): a fingerprint turns the user's fingerprint lock on, RESULT_OK. Without a sensor and enrolled
 * fingerprints the screen says so and closes (unlock: to the login screen).
 */
@TargetApi(Build.VERSION_CODES.M)
public class FingerprintUnLockActivity extends BaseActivity {
    public static final int TYPE_UNLOCK = 1;
    public static final int TYPE_SET = 2;

    /**
     * Defaults to set mode when the intent has no "type" extra.
     */
    protected int type = TYPE_SET;
    protected String userCode;
    protected TextView tvTip;
    protected CancellationSignal cancellationSignal;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        type = getIntent().getIntExtra("type", TYPE_SET);
        setContentView(R.layout.activity_fingerprint_unlock);
        MpUsers user = VPClient.getInstance().getCurrentUser();
        // Without a current user the code is empty.
        userCode = user == null ? "" : user.userCode;
        createCenterTitle(getString(R.string.fingerprint_title));
        tvTip = (TextView) findViewById(R.id.txt_fingerprint_tip);
        View login = findViewById(R.id.txt_fingerprint_login);
        login.setVisibility(type == TYPE_UNLOCK ? View.VISIBLE : View.GONE);
        login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toLogin();
            }
        });
    }

    @Override
    protected void initToolbar() {
        // In unlock mode the base toolbar setup is skipped.
        if (type != TYPE_UNLOCK) {
            super.initToolbar();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        FingerprintLockUtil util = FingerprintLockUtil.getInstance();
        // Checked on each resume. A device without a sensor gets the not-supported text, and one
        // with a sensor that fails isOpenFingerprint gets the none-enrolled text. Unlock mode then
        // goes to the password login, and set mode just closes.
        if (!util.isSupportFingerprint() || !util.isOpenFingerprint()) {
            toast(getString(util.isSupportFingerprint() ? R.string.fingerprint_none_enrolled : R.string.fingerprint_not_support));
            if (type == TYPE_UNLOCK) {
                toLogin();
            } else {
                finish();
            }
            return;
        }
        tvTip.setText(R.string.fingerprint_tip);
        // A new signal each time, since onPause cancels and drops the previous one.
        cancellationSignal = new CancellationSignal();
        // With no crypto object and flags 0, the result only says that a fingerprint enrolled on
        // the device matched.
        util.getFingerprintManager().authenticate(null, cancellationSignal, 0, new FingerprintManager.AuthenticationCallback() {
            @Override
            public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
                if (type != TYPE_UNLOCK) {
                    FingerprintLockUtil.getInstance().lock(userCode);
                    toast(getString(R.string.fingerprint_set_success));
                }
                // Unlock mode stores nothing; RESULT_OK alone tells the caller the check passed.
                setResult(RESULT_OK);
                finish();
            }

            @Override
            public void onAuthenticationFailed() {
                // A fingerprint was not recognized; the sensor keeps listening, so the user can
                // simply try again.
                tvTip.setText(R.string.fingerprint_tip_wrong);
            }

            @Override
            public void onAuthenticationError(int errorCode, CharSequence errString) {
                // Shows the platform's error text; no new authentication starts until the next
                // resume.
                tvTip.setText(errString);
            }
        }, null);
    }

    @Override
    protected void onPause() {
        // Stops listening on the sensor when the screen leaves the foreground; the next resume
        // starts a new authentication.
        if (cancellationSignal != null) {
            cancellationSignal.cancel();
            cancellationSignal = null;
        }
        super.onPause();
    }

    /** Log in with the password instead; the login then clears the lock. */
    protected void toLogin() {
        // Logs out before the login screen opens.
        VPClient.getInstance().getLoginManager().logout();
        // Prefers ACTION_LOGIN_USER when an activity answers it, otherwise uses ACTION_LOGIN.
        String action = CtxUtils.isIntentExisting(this, ActionConstans.ACTION_LOGIN_USER)
                ? ActionConstans.ACTION_LOGIN_USER : ActionConstans.ACTION_LOGIN;
        Intent i = new Intent(action);
        // Marks the login as coming from a lock screen.
        i.putExtra("isUnlockGesture", true);
        startActivity(i);
        finish();
    }

    @Override
    public void onBackPressed() {
        if (type == TYPE_UNLOCK) {
            // Back moves the whole task to the background instead of finishing this screen.
            moveTaskToBack(true);
        } else {
            super.onBackPressed();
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
