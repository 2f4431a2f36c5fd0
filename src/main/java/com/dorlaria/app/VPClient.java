package com.dorlaria.app;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;
import com.dorlaria.beans.gen.MpUsers;
import com.dorlaria.chat.manager.EmojiManager;
import com.dorlaria.chat.manager.GiftCacheManager;
import com.dorlaria.chat.manager.UserBaseInfoManager;
import com.dorlaria.db.DAOHelper;
import com.dorlaria.db.DBSyncHandler;
import com.dorlaria.file.FilePathConstants;
import com.dorlaria.contact.utils.SelectContactManager;
import com.dorlaria.file.UploadFileReceiveManager;
import com.dorlaria.manager.AppUpgradeManager;
import com.dorlaria.manager.CallManager;
import com.dorlaria.manager.LoginManager;
import com.dorlaria.manager.MyActivityManager;
import com.dorlaria.manager.WifiAutoConnectManager;
import com.dorlaria.mine.ActionConstans;
import com.dorlaria.request.RequestCenter;
import com.dorlaria.utils.SharedPreferencesUtils;
import com.dorlaria.utils.VAppManager;
import com.j256.ormlite.dao.Dao;

import java.io.File;
import java.sql.SQLException;

/**
 * The client: application context, the logged-in user and org, the user's database, the HTTP queue and the
 * managers. An app sets its subclass with {@link #setInstance} and calls {@link #init} at start.
 */
public class VPClient {
    private static VPClient instance;

    private Context context;
    private MpUsers currentUser;
    private DAOHelper daoManager;
    private RequestQueue httpManager;
    private final DBSyncHandler dbHandlerQueue = new DBSyncHandler();
    private final LoginManager loginManager = new LoginManager();
    private UserBaseInfoManager userInfoManager;
    private AppUpgradeManager appUpgradeManager;
    private final EmojiManager emojiManager = new EmojiManager();
    private final UploadFileReceiveManager uploadFileReceiveManager = new UploadFileReceiveManager();
    private final SelectContactManager selectContactManager = new SelectContactManager();

    public static VPClient getInstance() {
        return instance;
    }

    public static void setInstance(VPClient client) {
        instance = client;
    }

    /**
     * Keeps the application context, names the actions after the package, tracks the shown activity, reads
     * the request definitions, opens the HTTP queue and, when a user was logged in before, that user's
     * database.
     */
    public void init(Context context) {
        this.context = context.getApplicationContext();
        ActionConstans.initAction();
        MyActivityManager.getInstance().init((Application) this.context);
        initRequestHandler();
        httpManager = new RequestQueue(new DiskBasedCache(new File(this.context.getCacheDir(), "volley")),
                new BasicNetwork(new HurlStack()));
        httpManager.start();
        long lastUserId = SharedPreferencesUtils.getLong("LAST_USER_ID", 0L);
        if (lastUserId > 0) {
            initDAOManager(lastUserId);
        }
    }

    /** Registers the request definitions; the app's client names its own xml resources. */
    public void initRequestHandler() {
    }

    public Context getApplicationContext() {
        return context;
    }

    public static long getUserId() {
        MpUsers user = instance == null ? null : instance.currentUser;
        return user == null ? 0 : user.userId;
    }

    public static void sendRequest(int what, Object... kv) {
        RequestCenter.getInstance().sendRequest(what, kv);
    }

    public MpUsers getCurrentUser() {
        return currentUser;
    }

    /** Sets the logged-in user and remembers it for the next start; null logs out and keeps the memory. */
    public void setCurrentUser(MpUsers user) {
        currentUser = user;
        if (user != null) {
            SharedPreferencesUtils.setString("LAST_USER_ACCOUNT", user.userCode);
            SharedPreferencesUtils.setLong("LAST_USER_ID", user.userId);
            SharedPreferencesUtils.setString("LAST_USER_AVATAR", user.avatar == null ? "" : user.avatar);
        }
    }

    public long getCurrentUserOrgId() {
        return SharedPreferencesUtils.getLong("CURRENT_ORG_ID_" + getUserId(), 0L);
    }

    public void setCurrentUserOrgId(long orgId) {
        SharedPreferencesUtils.setLong("CURRENT_ORG_ID_" + getUserId(), orgId);
    }

    /** Opens the database of {@code userId}, closing another user's. */
    public void initDAOManager(long userId) {
        if (daoManager != null) {
            if (daoManager.getUserId() == userId && daoManager.isOpen()) {
                return;
            }
            daoManager.close();
        }
        daoManager = new DAOHelper(context, userId);
    }

    public DAOHelper getDaoManager() {
        return daoManager;
    }

    public static <T, ID> Dao<T, ID> getDao(Class<T> clazz) {
        try {
            return instance.daoManager.getDao(clazz);
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    /** Makes the user's folder under the app's root folder. */
    public void initFilePath(String userCode) {
        new File(FilePathConstants.APP_ROOT_PATH, userCode).mkdirs();
    }

    public RequestQueue getHttpManager() {
        return httpManager;
    }

    public DBSyncHandler getDbHandlerQueue() {
        return dbHandlerQueue;
    }

    public UploadFileReceiveManager getUploadFileReceiveManager() {
        return uploadFileReceiveManager;
    }

    public LoginManager getLoginManager() {
        return loginManager;
    }

    public UserBaseInfoManager getUserInfoManager() {
        if (userInfoManager == null) {
            userInfoManager = new UserBaseInfoManager();
        }
        return userInfoManager;
    }

    /** Starts the contact pickers (groups, cards, members, forwarding). */
    public SelectContactManager getSelectContactManager() {
        return selectContactManager;
    }

    public EmojiManager getEmojiManager() {
        return emojiManager;
    }

    public VAppManager getVAppManager() {
        return VAppManager.getInstance();
    }

    /** The gift catalogue; null when the wallet is switched off. */
    public GiftCacheManager getGiftCacheManager() {
        return VAppManager.getInstance().getGiftCacheManager();
    }

    public synchronized AppUpgradeManager getAppUpgradeManager() {
        if (appUpgradeManager == null) {
            appUpgradeManager = new AppUpgradeManager();
        }
        return appUpgradeManager;
    }

    /** A new caller-ID manager (it asks for the company's phone book); CallManager.getInstance() keeps it until release(). */
    public CallManager getCallManager() {
        return new CallManager();
    }

    /** A new company Wi-Fi manager; WifiAutoConnectManager.getInstance() keeps it until release(). */
    public WifiAutoConnectManager getWifiAutoConnectManager() {
        return new WifiAutoConnectManager();
    }

    /** Opens a user's profile screen with the extras given as name/value pairs (targetUserId, name, avatar). */
    public void toUserDetailActivity(Context context, Object... extras) {
        Intent intent = new Intent().setClassName(context, "com.dorlaria.contact.activity.UserDetailActivity");
        for (int i = 0; i + 1 < extras.length; i += 2) {
            String name = String.valueOf(extras[i]);
            Object value = extras[i + 1];
            if (value instanceof Long) {
                intent.putExtra(name, (Long) value);
            } else {
                intent.putExtra(name, value == null ? null : String.valueOf(value));
            }
        }
        if (!(context instanceof android.app.Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
}
