package com.dorlaria.utils;

import android.content.Context;

import com.dorlaria.R;
import com.dorlaria.app.VPClient;

/**
 * Feature switches of the app, read from its resources (values/strings_utils.xml) so that an app build can turn
 * them on or off.
 */
public class VAppConfigManager {
    private static volatile VAppConfigManager instance;

    public static VAppConfigManager getInstance() {
        if (instance == null) {
            synchronized (VAppConfigManager.class) {
                if (instance == null) {
                    instance = new VAppConfigManager();
                }
            }
        }
        return instance;
    }

    /** Wallet features: gifts and lucky money in chat. */
    public boolean isWalletEnable() {
        Context context = VPClient.getInstance().getApplicationContext();
        return context != null && context.getResources().getBoolean(R.bool.config_wallet_enable);
    }

    /** Profiles show the branch office that the user works for. */
    public boolean isVisieBranchOffice() {
        Context context = VPClient.getInstance().getApplicationContext();
        return context != null && context.getResources().getBoolean(R.bool.config_branch_office_visible);
    }
}
