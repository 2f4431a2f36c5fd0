package com.dorlaria.utils;

import com.dorlaria.chat.manager.GiftCacheManager;
import com.dorlaria.manager.AppLockManager;

/**
 * Holds the managers of the app's optional features; a feature that is switched off has no manager.
 */
public class VAppManager {
    private static volatile VAppManager instance;
    private GiftCacheManager giftCacheManager;
    private AppLockManager appLockManager;

    public static VAppManager getInstance() {
        if (instance == null) {
            synchronized (VAppManager.class) {
                if (instance == null) {
                    instance = new VAppManager();
                }
            }
        }
        return instance;
    }

    /** The gift catalogue, made on first use; null when the wallet is switched off. */
    public synchronized GiftCacheManager getGiftCacheManager() {
        if (giftCacheManager == null && VAppConfigManager.getInstance().isWalletEnable()) {
            giftCacheManager = new GiftCacheManager();
        }
        return giftCacheManager;
    }

    /** The app lock (gesture / fingerprint), made on first use. */
    public synchronized AppLockManager getAppLockManager() {
        if (appLockManager == null) {
            appLockManager = new AppLockManager();
        }
        return appLockManager;
    }
}
