/*
 * Answers two page queries from local state. getVessionid returns session values from shared
 * preferences plus the user id. getUsersInfo returns the current user's profile with password and
 * wechatNo stripped, merged with organisations and employees read from the local database. The
 * callback is stored on each execute and cleared in onDestroy.
 */
package com.dorlaria.appshop.plugin;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.dorlaria.app.VPClient;
import com.dorlaria.beans.gen.MpEmployeeUserV;
import com.dorlaria.beans.gen.MpOrgs;
import com.dorlaria.beans.gen.MpUsers;
import com.dorlaria.db.DAOUtils;
import com.dorlaria.utils.SharedPreferencesUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaArgs;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UsersInfoPlugin extends CordovaPlugin {

    /**
     * Action names are compared case-sensitively.
     */
    public static final String PLUGIN_ACTION_GET_VESSIONID = "getVessionid";
    public static final String PLUGIN_ACTION_GET_USER_INFO = "getUsersInfo";

    protected CallbackContext callbackContext = null;

    @Override
    public boolean execute(final String action, CordovaArgs args, final CallbackContext callbackContext) {
        this.callbackContext = callbackContext;
        if (action.equals(PLUGIN_ACTION_GET_USER_INFO)) {
            getUsersInfo();
        } else if (action.equals(PLUGIN_ACTION_GET_VESSIONID)) {
            getVessionId();
        } else {
            return false;
        }
        return true;
    }

    @Override
    public void onDestroy() {
        // Dropped on destroy so the plugin no longer holds the page's callback.
        callbackContext = null;
        super.onDestroy();
    }


    /**
     * 获取vsessionId
     */
    public void getVessionId() {
        try {
            JSONObject json = new JSONObject();
            // timeout and vessionid are omitted when their stored values are null or empty; userID
            // is always present. Example: only vsessionid stored → {"vessionid": …, "userID": …}.
            String expires = SharedPreferencesUtils.getString("vexpire", null);
            if (!TextUtils.isEmpty(expires)) {
                json.put("timeout", expires);
            }

            String vsession = SharedPreferencesUtils.getString("vsessionid", null);
            if (!TextUtils.isEmpty(vsession)) {
                json.put("vessionid", vsession);
            }
            json.put("userID", VPClient.getUserId());
            PluginResult result = new PluginResult(PluginResult.Status.OK, json);
            callbackContext.sendPluginResult(result);
            callbackContext.success(json);
        } catch (JSONException ex) {
            ex.printStackTrace();
        }

    }

    /**
     * 查询当前用户上下文及对应的组织、员工信息
     */
    public void getUsersInfo() {
        MpUsers users = VPClient.getInstance().getCurrentUser();
        if (users != null) {
            try {
                // Date fields are serialised as "yyyy-MM-dd HH:mm:ss" in the user, org and
                // employee JSON.
                Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
                JSONObject usersJSON = new JSONObject(gson.toJson(users));
                // Sensitive fields are removed before the object reaches the page.
                usersJSON.remove("password");
                usersJSON.remove("wechatNo");
                boolean isExit = false;
                long userOrgId = VPClient.getInstance().getCurrentUserOrgId();
                List<MpOrgs> orgsList = DAOUtils.queryForAll(MpOrgs.class);
                List<MpEmployeeUserV> employeeList = DAOUtils.queryForAll(MpEmployeeUserV.class);
                // With no organisations stored, currentOrg is an empty object and orgs an empty
                // array.
                if (orgsList == null || orgsList.isEmpty()) {
                    orgsList = new ArrayList<>();
                    usersJSON.put("currentOrg", new JSONObject());
                } else {
                    // A non-zero org id selects the matching org; if none matches, the first org
                    // is used. Example: userOrgId 7 with orgs [3, 5] → currentOrg is org 3.
                    if (userOrgId != 0){
                        for (MpOrgs orgs : orgsList) {
                            if (userOrgId == orgs.orgId) {
                                usersJSON.put("currentOrg", new JSONObject(gson.toJson(orgs)));
                                isExit = true;
                                break;
                            }
                        }
                        if (!isExit) {
                            usersJSON.put("currentOrg", new JSONObject(gson.toJson(orgsList.get(0))));
                        }
                    }else {//当前用户不存在组织
                        // A user with org id 0 gets the first stored org.
                        MpOrgs currentOrg = orgsList.get(0);
                        usersJSON.put("currentOrg", new JSONObject(gson.toJson(currentOrg)));
                    }
                }
                usersJSON.put("orgs", new JSONArray(gson.toJson(orgsList)));
                // The emp key is omitted only when the query returns null; an empty list gives [].
                if (employeeList != null) {
                    usersJSON.put("emp", new JSONArray(gson.toJson(employeeList)));
                }

                PluginResult result = new PluginResult(PluginResult.Status.OK, usersJSON);
                callbackContext.sendPluginResult(result);
                callbackContext.success(usersJSON);
            } catch (JSONException e) {
                // A JSON failure is only logged; the page receives no reply.
                e.printStackTrace();
            }
        } else {
            // The only error reply this plugin sends.
            callbackContext.error("current user not loaded");
        }

    }

}
