/*
 * Handles what happens around signing in and out. logout posts a LogoutEvent, clears the current
 * user and IM client, turns off Getui push, cancels every notification and blanks the saved
 * password; logoutToLogin runs that and then opens the login screen by intent action. loginSuccess
 * accepts a server reply map only when its errCode is "S" and passes it to initLoginData.
 * initLoginData first logs out a different user who is still signed in, then opens the DAO layer
 * for the new userId, queues orgs, employees and the user for DB sync, picks the current org,
 * stores the client-id prefix, sets file paths, re-enables push and refreshes the group list.
 */
package com.dorlaria.manager;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.igexin.sdk.PushManager;
import com.tencent.bugly.crashreport.CrashReport;
import com.dorlaria.app.VPClient;
import com.dorlaria.beans.gen.MpOrgs;
import com.dorlaria.beans.gen.MpUsers;
import com.dorlaria.chat.bean.LogoutEvent;
import com.dorlaria.chat.manager.VPIMClient;
import com.dorlaria.db.ClientIdGen;
import com.dorlaria.db.DBSyncHandler;
import com.dorlaria.mine.ActionConstans;
import com.dorlaria.msg.GetuiPushService;
import com.dorlaria.msg.MyPushMessageService;
import com.dorlaria.utils.CtxUtils;
import com.dorlaria.utils.SharedPreferencesUtils;
import com.dorlaria.utils.StringUtils;
import com.dorlaria.utils.VAppConfigManager;
import com.dorlaria.utils.VAppManager;

import java.util.HashMap;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class LoginManager {

    /**
     * 退出登录
     */
    public void logout() {
        LogoutEvent logoutEvent = new LogoutEvent();
        EventBus.getDefault().post(logoutEvent);
        VPClient.getInstance().setCurrentUser(null);//清理当前登陆用户信息
        VPIMClient.getInstance().clear();
        PushManager.getInstance().turnOffPush(VPClient.getInstance().getApplicationContext());
        NotificationManager notificationManager = (NotificationManager)VPClient.getInstance().getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancelAll(); // 清除所有通知栏
        // Only the "userPwd" preference is emptied; other stored preferences stay as they are.
        SharedPreferencesUtils.setString("userPwd", "");
    }

    public void logoutToLogin(Activity activity) {
        // Goes through the LoginManager held by VPClient, so the logout runs on that instance.
        VPClient.getInstance().getLoginManager().logout();
        // startActivity throws when nothing handles the action, so the login screen is started
        // only when CtxUtils.isIntentExisting reports a match; otherwise a toast names the missing
        // action.
        if (CtxUtils.isIntentExisting(activity , ActionConstans.ACTION_LOGIN_USER)) {
            Intent intent = new Intent();
            intent.setAction(ActionConstans.ACTION_LOGIN_USER);
            intent.putExtra("isCheckUpdate", false);
            activity.startActivity(intent);
        } else {
            Toast.makeText(activity, ActionConstans.ACTION_LOGIN_USER + "is not exist", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 初始化登录后的数据
     * @param user
     * @param clientIdPrefix
     */
    @Deprecated
    public void initLoginData(MpUsers user, long clientIdPrefix) {
        // Older path: unlike the map-based initLoginData, it neither logs out a previous user,
        // syncs orgs and employees, chooses an org nor tags crash reports.
        if (user == null) return;
        VPClient.getInstance().initDAOManager(user.userId);
        VPClient.getInstance().setCurrentUser(user);

        if(VAppConfigManager.getInstance().isWalletEnable()){
            //查询红包列表
            if(VAppManager.getInstance().getGiftCacheManager() != null){
                VAppManager.getInstance().getGiftCacheManager().queryGiftList();
            }
        }

        // Queues the user for DB sync with code 8, the same code the map-based initLoginData uses.
        DBSyncHandler.push(8, user);

        ClientIdGen.saveIdPrefix(clientIdPrefix);
        VPClient.getInstance().initFilePath(user.userCode);

        // Push is initialised, given its intent service and then switched on, undoing turnOffPush
        // from logout.
        PushManager.getInstance().initialize(VPClient.getInstance().getApplicationContext(), GetuiPushService.class);
        PushManager.getInstance().registerPushIntentService(VPClient.getInstance().getApplicationContext(), MyPushMessageService.class);
        PushManager.getInstance().turnOnPush(VPClient.getInstance().getApplicationContext());

        VPIMClient.getInstance().getGroupManager().updateGroupList();
    }

    /**
     * 初始化登录后的数据
     * @param user
     */
    public void initDefaultLoginData(MpUsers user) {
        // Only sets the user and turns push on; no DAO, sync, org or file-path setup happens here.
        if (user == null) return;
        VPClient.getInstance().setCurrentUser(user);
        PushManager.getInstance().initialize(VPClient.getInstance().getApplicationContext(), GetuiPushService.class);
        PushManager.getInstance().registerPushIntentService(VPClient.getInstance().getApplicationContext(), MyPushMessageService.class);
        PushManager.getInstance().turnOnPush(VPClient.getInstance().getApplicationContext());
    }



    /**
     * 登录成功之后执行
     * @param userInfo
     * @return 登录数据是否初始化成功
     */
    public boolean loginSuccess(HashMap<String, Object> userInfo) {
        if (userInfo != null && userInfo.size() > 0) {
            // A missing errCode becomes the string "null" through String.valueOf, so it passes the
            // empty check, fails the "S" test and the method returns false.
            String errCode = String.valueOf(userInfo.get("errCode"));
            if (!StringUtils.isNullOrEmpty(errCode) && "S".equalsIgnoreCase(errCode)) {
                return initLoginData(userInfo);
            }
        }
        return false;
    }




    public boolean initLoginData(HashMap<String, Object> userInfo) {
        // userInfo must be non-null and its "user" value an MpUsers, or the cast throws;
        // loginSuccess guarantees only the non-null part.
        MpUsers user = (MpUsers) userInfo.get("user");
        if (user == null) return false;
        if (VPClient.getInstance().getCurrentUser() != null) {
            // A re-login by the same userId keeps the existing state; a different userId triggers
            // a full logout before anything is initialised.
            if (VPClient.getUserId() != user.userId) {//切换账号
                VPClient.getInstance().getLoginManager().logout();
            }
        }
        List emps = (List) userInfo.get("emp");
        List<MpOrgs> orages = (List<MpOrgs>) userInfo.get("orgs");
        // The DAO manager is opened for the new user before any DBSyncHandler push below.
        VPClient.getInstance().initDAOManager(user.userId);
        DBSyncHandler.push(32, orages);
        DBSyncHandler.push(32, emps);

        VPClient.getInstance().setCurrentUser(user);
        DBSyncHandler.push(8, user);

        // 当前组织仍在列表中则保留，否则切换到第一个ORG类型的组织
        long currentUserOrgId = VPClient.getInstance().getCurrentUserOrgId();
        long orgId = 0;
        // Only "ORG" entries count. Example with orgs [DEPT 5, ORG 7, ORG 9]: current 0 gives 7;
        // current 9 first records 7, then matches 9 and keeps 9; current 4 finishes unmatched and
        // switches to 7. A list with no ORG entry leaves orgId at 0 and sets the current org to 0.
        if (orages != null && orages.size() > 0) {
            boolean isExist = false;
            for (MpOrgs userOrg : orages) {
                if ("ORG".equalsIgnoreCase(userOrg.orgType) == false) {
                    continue;
                }
                if (currentUserOrgId == 0) {
                    orgId = userOrg.orgId;
                    break;
                }
                if (orgId == 0) {
                    orgId = userOrg.orgId;
                }
                if (userOrg.orgId == currentUserOrgId) {
                    isExist = true;
                    break;
                }
            }

            if (isExist == false) {
                VPClient.getInstance().setCurrentUserOrgId(orgId);
            }

        } else {
            VPClient.getInstance().setCurrentUserOrgId(0);
        }

        if (VAppConfigManager.getInstance().isWalletEnable()) {
            //查询红包列表
            if (VAppManager.getInstance().getGiftCacheManager() != null) {
                VAppManager.getInstance().getGiftCacheManager().queryGiftList();
            }
        }


        if(userInfo.get("clientIdPrefix") != null) {
            // The value is parsed through toString, so a non-numeric prefix throws
            // NumberFormatException.
            ClientIdGen.saveIdPrefix(Long.valueOf(userInfo.get("clientIdPrefix").toString()));
        }

        VPClient.getInstance().initFilePath(user.userCode);

        PushManager.getInstance().initialize(VPClient.getInstance().getApplicationContext(), GetuiPushService.class);
        PushManager.getInstance().registerPushIntentService(VPClient.getInstance().getApplicationContext(), MyPushMessageService.class);
        PushManager.getInstance().turnOnPush(VPClient.getInstance().getApplicationContext());

        VPIMClient.getInstance().getGroupManager().updateGroupList();

        // Crash reports are tagged as "userId(userName)", for example "42(name)".
        CrashReport.setUserId(String.valueOf(user.userId) + "(" + user.userName + ")");// 埋点
        return true;
    }
}
