/*
 * Customises the shared settings screen. Logout goes through LoginUtil.logout and closes the
 * screen. Exit posts a LogoutEvent and then kills the process. The version check shows a mask
 * while AppUpgradeManager queries for an update, and hides the mask on either outcome.
 */
package com.dorlaria.sie.activity;

import com.chinasie.vchatplus.project022.R;
import com.dorlaria.chat.bean.LogoutEvent;
import com.dorlaria.manager.AppUpgradeManager;
import com.dorlaria.mine.SettingActivity;
import com.dorlaria.sie.utils.LoginUtil;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

public class SIESettingActivity extends SettingActivity{

    @Override
    protected void logout() {
        LoginUtil.logout(this);
        finish();
    }

    @Override
    protected void exit() {
        LogoutEvent logoutEvent=new LogoutEvent();
        // Posted before the process is killed, because nothing after killProcess runs.
        EventBus.getDefault().post(logoutEvent);

        finish();
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    @Override
    protected void onCheckNewVersionClick() {
        showMask(null, this.getString(R.string.dialog_upgrade_checkupdate));
        AppUpgradeManager.getInstance().checkUpdateAppForPgy(this, "YOUR_PGY_APP_KEY", new AppUpgradeManager.CheckUpdateListener() {
            @Override
            public void onCheckUpdateSuccess(JSONObject json) {
                // The mask is hidden in both callbacks, so the loading overlay does not outlive
                // the check.
                hideMask();
                AppUpgradeManager.getInstance().toParseUpgradeResult(SIESettingActivity.this, json, true, false);
            }

            @Override
            public void onCheckUpdateFail(String ret, Exception e) {
                hideMask();
                toast(ret);
            }
        });
    }
}
