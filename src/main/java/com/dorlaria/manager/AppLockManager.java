/*
 * Decides whether the given user must unlock the app and sends them to the matching screen.
 * isLocked asks the gesture and fingerprint helpers and caches both answers in fields.
 * toLockedActivity then acts on those cached flags, so isLocked has to run first, as
 * checkLock2Activity does. Gesture lock takes priority over fingerprint, and when fingerprint
 * cannot be used the user is sent to a login screen instead.
 */
package com.dorlaria.manager;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.widget.Toast;

import com.dorlaria.app.VPClient;
import com.dorlaria.mine.ActionConstans;
import com.dorlaria.mine.FingerprintUnLockActivity;
import com.dorlaria.mine.GestureUnLockActivity;
import com.dorlaria.utils.CtxUtils;
import com.dorlaria.utils.FingerprintLockUtil;
import com.dorlaria.utils.GestureLockUtil;
import com.dorlaria.utils.StringUtils;

/**
 * 应用锁管理类
 */

public class AppLockManager {

    private static volatile AppLockManager appLockManager;

    //手势密码
    private boolean isGestureLock = false;
    //指纹解锁
    private boolean isFingerprintLock = false;

    /**
     * Double-checked lazy lookup on the volatile field; the single instance comes from the
     * client's app manager and is not built here.
     */
    public static AppLockManager getInstance() {
        if(appLockManager == null) {
            synchronized (AppLockManager.class) {
                if(appLockManager == null) appLockManager = VPClient.getInstance().getVAppManager().getAppLockManager();
            }
        }
        return appLockManager;
    }

    /**
     * 检测是否需要登录
     *
     * @param userCode 用户code
     * @return true：已锁定；false：不需要锁定
     */
    public boolean isLocked(String userCode) {
        // An empty code returns before the flags are touched, so they keep the values from the
        // previous call.
        if(StringUtils.isNullOrEmpty(userCode)) return false;
        isGestureLock = GestureLockUtil.getInstance().isLocked(userCode);
        boolean fingerprintLock = FingerprintLockUtil.getInstance().isLocked(userCode);
        isFingerprintLock = fingerprintLock;
        if (isGestureLock) return true;
        if (fingerprintLock) return true;
        return false;
    }

    public void toLockedActivity(Context ctx) {
        // With neither cached flag set, this method does nothing.
        if(isGestureLock) {
            Intent i = new Intent(ctx, GestureUnLockActivity.class);
            ctx.startActivity(i);
            return;
        }
        if(isFingerprintLock){
            // Fingerprint unlock needs both device support and the user having switched it on;
            // otherwise the user falls back to a login screen.
            if(FingerprintLockUtil.getInstance().isSupportFingerprint() && FingerprintLockUtil.getInstance().isOpenFingerprint()) {
                Intent i = new Intent(ctx, FingerprintUnLockActivity.class);
                i.putExtra("type", 1);
                ctx.startActivity(i);
                return;
            } else {
                toLogin(ctx);
            }
        }
    }

    /**
     * 查询锁，如需要则跳转到锁页面
     *
     * @param ctx      context
     * @param userCode user code
     */
    public void checkLock2Activity(Activity ctx, String userCode) {
        if(TextUtils.isEmpty(userCode)) return;
        if(null != ctx && isLocked(userCode)){
            toLockedActivity(ctx);
        }
    }

    /**
     * Prefers the user-login action, then the plain login action, each only if something resolves
     * it; with neither, a short toast names the missing action.
     */
    protected void toLogin(Context ctx){
        if (CtxUtils.isIntentExisting(ctx, ActionConstans.ACTION_LOGIN_USER)) {
            toLoginUserActivity(ctx);
        } else if (CtxUtils.isIntentExisting(ctx, ActionConstans.ACTION_LOGIN)) {
            toLoginActivity(ctx);
        } else {
            Toast.makeText(ctx, ActionConstans.ACTION_LOGIN + "is not exist", Toast.LENGTH_SHORT).show();
        }
    }
    protected void toLoginActivity(Context ctx){
        Intent i = new Intent();
        i.setAction(ActionConstans.ACTION_LOGIN);
        // Both login routes pass the same isUnlockGesture extra set to true.
        i.putExtra("isUnlockGesture", true);
        ctx.startActivity(i);
    }
    protected void toLoginUserActivity(Context ctx){
        Intent i = new Intent();
        i.setAction(ActionConstans.ACTION_LOGIN_USER);
        i.putExtra("isUnlockGesture", true);
        ctx.startActivity(i);
    }

    /**
     * 清除应用锁
     * @param userCode 用户code
     */
    public void clearLock(String userCode){
        // Both locks are cleared for this code, but the cached flags in this object keep their
        // values until isLocked runs again.
        GestureLockUtil.getInstance().clearLockPwd(userCode);
        FingerprintLockUtil.getInstance().unlock(userCode);
    }

}
