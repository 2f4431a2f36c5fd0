/*
 * Runs the start and end of a user session. A login response map goes through loginSuccess, which
 * checks errCode, and then initLoginData. That method logs out any other current user, initialises
 * VPClient's DAO manager, queues user and organisation data to DBSyncHandler, chooses the current
 * organisation, and starts push and group updates. logout posts a LogoutEvent, then clears the
 * current user and IM state, turns push off, cancels notifications and blanks the stored password.
 * All shared state lives in the VPClient and VPIMClient singletons.
 */
package com.dorlaria.utils;

import android.app.NotificationManager;
import android.content.Context;

import com.igexin.sdk.PushManager;
import com.tencent.bugly.crashreport.CrashReport;
import com.dorlaria.app.VPClient;
import com.dorlaria.beans.gen.MpOrgs;
import com.dorlaria.beans.gen.MpUsers;
import com.dorlaria.chat.bean.LogoutEvent;
import com.dorlaria.chat.manager.VPIMClient;
import com.dorlaria.db.ClientIdGen;
import com.dorlaria.db.DBSyncHandler;
import com.dorlaria.msg.GetuiPushService;
import com.dorlaria.msg.MyPushMessageService;

import java.util.HashMap;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class LoginManager {

    /**
     * 注销
     */
    public void logout(){
        // The event is posted before any state below is cleared, so the current user is still set
        // while the post runs.
        LogoutEvent event = new LogoutEvent();
        EventBus.getDefault().post(event);
        //设置当前用户为null
        VPClient.getInstance().setCurrentUser(null);
        //清空im
        VPIMClient.getInstance().clear();
        //关闭推送
        PushManager.getInstance().turnOffPush(VPClient.getInstance().getApplicationContext());
        //取消通知
        ((NotificationManager) (VPClient.getInstance().getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE))).cancelAll();
        // The saved password is overwritten with an empty string, not removed.
        SharedPreferencesUtils.setString("userPwd", "");
    }

    /**
     * Takes a ready user and client-id prefix. Unlike the map-based initLoginData, it neither logs
     * out a different user nor chooses an organisation. A null user leaves all state untouched.
     */
    @Deprecated
    public void initLoginData(MpUsers user,long clientIdPrefix){
        if(user==null){
            return;
        }

        VPClient.getInstance().initDAOManager(user.userId);
        VPClient.getInstance().setCurrentUser(user);

        //查询礼物列表
        if (VAppConfigManager.getInstance().isWalletEnable() && VAppManager.getInstance().getGiftCacheManager() != null) {
            VAppManager.getInstance().getGiftCacheManager().queryGiftList();
        }
        DBSyncHandler.push(8, user);
        ClientIdGen.saveIdPrefix(clientIdPrefix);

        VPClient.getInstance().initFilePath(user.userCode);


        PushManager.getInstance().initialize(VPClient.getInstance().getApplicationContext(), GetuiPushService.class);
        PushManager.getInstance().registerPushIntentService(VPClient.getInstance().getApplicationContext(), MyPushMessageService.class);

        PushManager.getInstance().turnOnPush(VPClient.getInstance().getApplicationContext());

        //开始获取group列表（更新）
        VPIMClient.getInstance().getGroupManager().updateGroupList();
    }
    /**
     * Only sets the current user and turns push on. It does no DAO setup, database sync, file path
     * or group update. A null user is ignored.
     */
    public void initDefaultLoginData(MpUsers user){
        if(user==null){
            return;
        }
        VPClient.getInstance().setCurrentUser(user);

        PushManager.getInstance().initialize(VPClient.getInstance().getApplicationContext(), GetuiPushService.class);
        PushManager.getInstance().registerPushIntentService(VPClient.getInstance().getApplicationContext(), MyPushMessageService.class);

        PushManager.getInstance().turnOnPush(VPClient.getInstance().getApplicationContext());
    }

    /**
     * 登录成功的逻辑。
     */
    public boolean loginSuccess(HashMap<String, Object> data) {
        // String.valueOf turns a missing errCode into the text "null", which fails the check, so
        // false is returned. A value of "s" passes because the match ignores case.
        if (data != null && data.size() > 0) {
            String resultCode = String.valueOf(data.get("errCode"));
            if (!StringUtils.isNullOrEmpty(resultCode) && "S".equalsIgnoreCase(resultCode)) {
                return initLoginData(data);
            }
        }
        return false;
    }

    /**
     * login success
     */
    public boolean initLoginData(HashMap<String, Object> data){
        // data must be non-null; loginSuccess ensures this for its own calls.
        MpUsers user = (MpUsers) data.get("user");
        List<MpOrgs> orgs = null;
        if(user==null){
            return false;
        }
        // When a different user is already current, logout runs first. This tears down the old IM,
        // push and notification state before the new user's data is loaded.
        if (VPClient.getInstance().getCurrentUser() != null && VPClient.getUserId()!=user.userId) {
            VPClient.getInstance().getLoginManager().logout();
        }
        List emps = (List) data.get("emp");

        orgs = (List<MpOrgs>) data.get("orgs");

        VPClient.getInstance().initDAOManager(user.userId);


        //save data to the new database.
        DBSyncHandler.push(32, orgs);
        DBSyncHandler.push(32, emps);
        VPClient.getInstance().setCurrentUser(user);                   //初始化当前用户信息
        DBSyncHandler.push(8, user);
        //选择当前组织
        long lastOrgId = VPClient.getInstance().getCurrentUserOrgId();
        if (orgs != null && orgs.size() > 0) {
            boolean found = false;
            long defOrgId = 0;
            // Only entries whose orgType is "ORG" (any case) count. If there was no earlier choice
            // (0), the first ORG is taken. Otherwise the first ORG is kept as a fallback and the
            // loop stops when the earlier id is found. Example: with orgs [DEPT 3, ORG 5, ORG 7],
            // 7 is kept when lastOrgId is 7, and 5 is set when lastOrgId is 9 or 0.
            for (MpOrgs org : orgs) {
                if (!"ORG".equalsIgnoreCase(org.orgType)) {
                    continue;
                }
                if (lastOrgId == 0) {
                    defOrgId = org.orgId;
                    break;
                }
                if (defOrgId == 0) {
                    defOrgId = org.orgId;
                }
                if (org.orgId == lastOrgId) {
                    found = true;
                    break;
                }
            }
            // If the list holds no ORG entry, defOrgId is still 0 and the current organisation
            // becomes 0.
            if (!found) {
                VPClient.getInstance().setCurrentUserOrgId(defOrgId);
            }
        } else {
            //没有组织
            VPClient.getInstance().setCurrentUserOrgId(0);
        }


        //查询礼物列表
        if (VAppConfigManager.getInstance().isWalletEnable() && VAppManager.getInstance().getGiftCacheManager() != null) {
            VAppManager.getInstance().getGiftCacheManager().queryGiftList();
        }
        // The value is parsed from its text, so 12 and "12" both work. Non-numeric text throws
        // NumberFormatException before push is started.
        if (data.get("clientIdPrefix") != null) {
            ClientIdGen.saveIdPrefix(Long.valueOf(data.get("clientIdPrefix").toString()));
        }
        VPClient.getInstance().initFilePath(user.userCode);


        PushManager.getInstance().initialize(VPClient.getInstance().getApplicationContext(), GetuiPushService.class);
        PushManager.getInstance().registerPushIntentService(VPClient.getInstance().getApplicationContext(), MyPushMessageService.class);

        PushManager.getInstance().turnOnPush(VPClient.getInstance().getApplicationContext());

        //开始获取group列表（更新）
        VPIMClient.getInstance().getGroupManager().updateGroupList();
        // For example, userId 42 with userName "demo" is reported as "42(demo)".
        CrashReport.setUserId(user.userId+"("+user.userName+")");
        return true;
    }
}
