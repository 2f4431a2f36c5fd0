/*
 * Drives login by putting stored or typed credentials plus device details into an MpUsers. That
 * object is sent either through VPClient's generic request channel or, when isOpenVSessionid is
 * set, through a direct Volley JSON request. Either way the outcome arrives as an EventBus
 * RequestCompleteEvent or RequestErrorEvent tagged with an event code. loginSuccess checks the
 * response map and initLoginData installs the user, orgs and employees. The direct requests also
 * save the session id and expiry headers into shared preferences, and static action strings built
 * from the package name name the registration screens.
 */
package com.dorlaria.sie.utils;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.tencent.bugly.crashreport.CrashReport;
import com.dorlaria.app.VPClient;
import com.dorlaria.beans.gen.MpEmployeeUserV;
import com.dorlaria.beans.gen.MpOrgs;
import com.dorlaria.beans.gen.MpUsers;
import com.dorlaria.chat.util.DbOperationUtils;
import com.dorlaria.contact.utils.ApkInfoUtil;
import com.dorlaria.db.DBSyncHandler;
import com.dorlaria.request.RequestCompleteEvent;
import com.dorlaria.request.RequestErrorEvent;
import com.dorlaria.request.UrlConstants;
import com.dorlaria.sie.activity.LoginUserActivity;
import com.dorlaria.utils.EncryptUtils;
import com.dorlaria.utils.NetworkUtils;
import com.dorlaria.utils.SharedPreferencesUtils;
import com.dorlaria.utils.StringUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;


public class LoginUtil {
    /**
     * When true, the three login entry points post directly to the login endpoints and record the
     * session headers; when false they go through VPClient.sendRequest. It is a mutable static,
     * read at each call.
     */
    public static boolean isOpenVSessionid=false;
    /**
     * Message type that ChatRegisterView compares against to choose the registration row.
     */
    public static final String ChatMsgType_REGISTER_TYPE="USER_REGISTER";


    /**
     * Evaluated once when the class loads, so VPClient must already hold its application context
     * before LoginUtil is first touched. Each action string below is this package name plus a
     * suffix; for example, package a.b gives a.b.action.REGISTER.
     */
    public static String PAGEKAGENAME_VALUE = VPClient.getInstance().getApplicationContext().getApplicationContext().getPackageName();
    public static String ACTION_REGISTER_NOTICE = PAGEKAGENAME_VALUE+".action.REGISTER";
    public static String ACTION_REGISTER_NOTICE_INFO = PAGEKAGENAME_VALUE+".action.REGISTER.NOTICE.INFO";
    public static String ACTION_REGISTER_NOTICE_CHOICE_INFO = PAGEKAGENAME_VALUE+".action.REGISTER.NOTICE.CHOICE";
    public static String ACTION_REGISTER_FISRT = PAGEKAGENAME_VALUE+".action.REGISTER.FISRT";
    public static String ACTION_REGISTER_SECOND = PAGEKAGENAME_VALUE+".action.REGISTER.SECOND";
    public static String ACTION_REGISTER_THIRD = PAGEKAGENAME_VALUE+".action.REGISTER.THIRD";
    public static String ACTION_REGISTER_CHOICE_DEPT = PAGEKAGENAME_VALUE+".action.REGISTER.CHOICE.DEPT";

    /**
     * Logs in again with the saved account and the decrypted saved password. Returns false without
     * sending anything when no encrypted password is stored. Otherwise it returns true as soon as
     * the request is handed off, before any reply, so the real result must be read from the posted
     * event.
     */
    public static boolean autoLogin() {
        String encryptPwd = SharedPreferencesUtils.getString("userPwd", "");
        if (StringUtils.isNullOrEmpty(encryptPwd)) {
            return false;
        }
        MpUsers user = new MpUsers();
        user.userCode = SharedPreferencesUtils.getString("LAST_USER_ACCOUNT", "");
        // If decryption throws, the error is only printed and the request still goes out with a
        // null password.
        try {
            user.password = EncryptUtils.getInstance().decrypt(encryptPwd);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The device id, model, vendor, app version, OS release and push channel id are sent with
        // every login variant.
        user.uuid = ApkInfoUtil.getDeviceId(VPClient.getInstance().getApplicationContext());
        user.phoneModel =android.os.Build.MODEL;
        user.phoneVendor = android.os.Build.MANUFACTURER;
        user.sysVersion = ApkInfoUtil.getVersionName(VPClient.getInstance().getApplicationContext());
        user.osVersion= android.os.Build.VERSION.RELEASE;
        user.osName = "android";
        user.pushChannelId = SharedPreferencesUtils.getString("pushClientId", "");
        // Both routes report under event code 542.
        if(isOpenVSessionid){
            sendLoginRequest(user, 542);
        }else {
            VPClient.getInstance().sendRequest(542, "user", user);
        }
        return true;
    }

    /**
     * Builds the same device fields as autoLogin but uses the caller's credentials; the result
     * arrives as an event with code 2 on either route.
     */
    public static void login(String userCode, String password) {
        MpUsers user = new MpUsers();
        user.userCode = userCode;
        user.password = password;
        user.uuid = ApkInfoUtil.getDeviceId(VPClient.getInstance().getApplicationContext());
        user.phoneModel =android.os.Build.MODEL;
        user.phoneVendor = android.os.Build.MANUFACTURER;
        user.sysVersion = ApkInfoUtil.getVersionName(VPClient.getInstance().getApplicationContext());
        user.osVersion= android.os.Build.VERSION.RELEASE;
        user.osName = "android";
        user.pushChannelId = SharedPreferencesUtils.getString("pushClientId", "");
        if(isOpenVSessionid){
            sendLoginRequest(user,2);
        }else {
            VPClient.getInstance().sendRequest(2, "user", user);
        }
    }

    /**
     * SMS-verified login: the code and phone number travel beside the user object. The direct
     * route reports under event code 2 while the VPClient route uses 2002, so a listener must
     * match the code of whichever route is active.
     */
    public static void loginValidCode(String userCode, String password,String smsCode,String telNo) {
        MpUsers user = new MpUsers();
        user.userCode = userCode;
        user.password = password;
        user.uuid = ApkInfoUtil.getDeviceId(VPClient.getInstance().getApplicationContext());
        user.phoneModel = android.os.Build.MODEL;
        user.phoneVendor = android.os.Build.MANUFACTURER;
        user.sysVersion = ApkInfoUtil.getVersionName(VPClient.getInstance().getApplicationContext());
        user.osVersion= android.os.Build.VERSION.RELEASE;
        user.osName = "android";
        user.pushChannelId = SharedPreferencesUtils.getString("pushClientId", "");
        if(isOpenVSessionid){
            sendLoginRequest(user,smsCode,telNo,2);
        }else {
            VPClient.getInstance().sendRequest(2002, "user", user,
                    "smsCode",smsCode,"telNo",telNo);
        }
    }

    /**
     * Reads the map built by the response listeners below. Returns true only when errCode is S in
     * any letter case; a missing errCode becomes the string null through String.valueOf and fails.
     * On success clientIdPrefix must be present, and a value such as 1001 is parsed to 1001L
     * before initLoginData runs.
     */
    public static boolean loginSuccess(HashMap<String, Object> hashMap) {
        if (hashMap != null && hashMap.size() > 0) {
            String errCode = String.valueOf(hashMap.get("errCode"));
            if (!TextUtils.isEmpty(errCode) && "S".equalsIgnoreCase(errCode)) {
                MpUsers users = (MpUsers) hashMap.get("user");
                List<MpEmployeeUserV> pUserVs = (List<MpEmployeeUserV>) hashMap.get("emp");
                List<MpOrgs> orgsList = (List<MpOrgs>) hashMap.get("orgs");
                long clientIdPrefix = Long.valueOf(hashMap.get("clientIdPrefix").toString());
                initLoginData(users,pUserVs,orgsList,clientIdPrefix);
                return true;
            }
        }
        return false;
    }

    /**
     * Installs a logged-in user; a null user does nothing. If a different user id is current, that
     * session is logged out first so the new login does not mix with the old one. Then the login
     * manager is initialised, the org list is queued to DBSyncHandler, crash reports are tagged as
     * userId(userName), and the employee rows are saved.
     */
    public static void initLoginData(MpUsers users,List<MpEmployeeUserV> list,List<MpOrgs> orgsList,long clientIdPrefix){
        if(users==null){
            return;
        }
        if(VPClient.getInstance().getCurrentUser()!=null  && VPClient.getInstance().getUserId()!=users.userId){
            VPClient.getInstance().getLoginManager().logout();
        }
        VPClient.getInstance().getLoginManager().initLoginData(users,clientIdPrefix);
        DBSyncHandler.push(8,orgsList);
        CrashReport.setUserId(users.userId + "(" + users.userName + ")");
        DbOperationUtils.saveListData2DataBase(list);

    }

    /**
     * Runs the same steps as the other overload but does not save any employee rows.
     */
    public static void initLoginData(MpUsers users,List<MpOrgs> orgsList,long clientIdPrefix){
        if(users==null){
            return;
        }
        if(VPClient.getInstance().getCurrentUser()!=null  && VPClient.getInstance().getUserId()!=users.userId){
            VPClient.getInstance().getLoginManager().logout();
        }
        VPClient.getInstance().getLoginManager().initLoginData(users,clientIdPrefix);
        DBSyncHandler.push(8,orgsList);
        CrashReport.setUserId(users.userId + "(" + users.userName + ")");

    }

    /**
     * Opens the login screen from the given activity, then clears the login manager's session.
     */
    public static void logout(Activity activity){
        activity.startActivity(new Intent(activity, LoginUserActivity.class));
        VPClient.getInstance().getLoginManager().logout();
    }



    /**
     * Posts the user as JSON to the login endpoint and turns the reply into the map shape that
     * loginSuccess reads. The result is posted on EventBus under eventCode, both for network
     * failures and for replies.
     */
    public static void sendLoginRequest(MpUsers users, final int eventCode) {

        String url = UrlConstants.MP_HOST+"com.dorlaria.login.svr.login.login.ext";
        // Dates are written as yyyy-MM-dd HH:mm:ss, and the response side parses with the same
        // pattern, so dates survive the round trip.
        Gson gson = new GsonBuilder()
                .setDateFormat("yyyy-MM-dd HH:mm:ss")
                .create();
        JSONObject body = new JSONObject();
        // With a null user the body is sent as an empty object.
        if(users!=null) {
            try {
                body.put("user",new JSONObject(gson.toJson(users)));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // The connectivity check runs before anything is queued, so an offline caller gets an
        // immediate error event carrying NoConnectionError.
        if(!NetworkUtils.checkNet(VPClient.getInstance().getApplicationContext())){
            RequestErrorEvent event=new RequestErrorEvent();
            event.what=eventCode;
            event.exception=new NoConnectionError();
            EventBus.getDefault().post(event);
            return;
        }

        // Transport and HTTP failures are forwarded unchanged under the caller's event code.
        final Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse( VolleyError error) {
                RequestErrorEvent event=new RequestErrorEvent();
                event.what=eventCode;
                event.exception=error;
                EventBus.getDefault().post(event);
            }
        };
        // Copies only keys that are present and non-null, so absent fields stay absent from the
        // map instead of mapping to null.
        final Response.Listener<JSONObject> listener=new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    HashMap<String, Object> responseHashMap=new HashMap<>();
                    if(response.has("errCode") && !response.isNull("errCode")) {
                        if(response.get("errCode")!=null) {
                            responseHashMap.put("errCode", response.get("errCode"));
                        }
                    }

                    if(response.has("errMsg") && !response.isNull("errMsg") && response.get("errMsg")!=null){
                        responseHashMap.put("errMsg", response.get("errMsg"));
                    }

                    Gson gson = new GsonBuilder()
                            .setDateFormat("yyyy-MM-dd HH:mm:ss")
                            .create();

                    // The user, emp and orgs values are converted to typed beans and lists so that
                    // loginSuccess can cast them directly.
                    if(response.has("user") && !response.isNull("user")) {
                        responseHashMap.put("user", gson.fromJson(String.valueOf(response.getJSONObject("user").toString()), MpUsers.class));
                    }

                    // Stored as the raw JSON value; loginSuccess later parses it through toString.
                    if(response.has("clientIdPrefix") && !response.isNull("clientIdPrefix")) {
                        responseHashMap.put("clientIdPrefix", response.get("clientIdPrefix"));
                    }
                    if(response.has("emp") && !response.isNull("emp")) {
                        List<MpEmployeeUserV> employeeUserVList = gson.fromJson(response.getJSONArray("emp").toString(), new TypeToken<List<MpEmployeeUserV>>() {
                        }.getType());
                        responseHashMap.put("emp", employeeUserVList);
                    }

                    if(response.has("orgs") && !response.isNull("orgs")){
                        List<MpOrgs> orgsList=gson.fromJson(response.getJSONArray("orgs").toString(), new TypeToken<List<MpOrgs>>(){}.getType());
                        responseHashMap.put("orgs",orgsList);
                    }

                    RequestCompleteEvent event = new RequestCompleteEvent();
                    event.response=responseHashMap;
                    event.what=eventCode;
                    EventBus.getDefault().post(event);
                } catch (Exception e) {
                    RequestErrorEvent event=new RequestErrorEvent();
                    event.what=eventCode;
                    event.exception=new VolleyError(e);
                    EventBus.getDefault().post(event);
                }
            }
        };
        try {
            JsonObjectRequest request = new JsonObjectRequest(url,body, listener, errorListener){
                // Keep the session headers returned by the server
                @Override
                protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
                    // The headers are stored before the body is parsed, so they are kept even if
                    // parsing fails. A header that is absent or empty leaves the previously stored
                    // value in place.
                    Map<String,String> headerMap = response.headers;
                    String vExpire = headerMap.get("vexpire");
                    String vSessionId = headerMap.get("vsessionid");
                    if(!StringUtils.isNullOrEmpty(vExpire)){
                        SharedPreferencesUtils.setString("vexpire",vExpire);
                    }
                    if(!StringUtils.isNullOrEmpty(vSessionId)){
                        SharedPreferencesUtils.setString("vsessionid",vSessionId);
                    }
                    return super.parseNetworkResponse(response);
                }
            };
            // The timeout is 30 seconds with up to 2 retries, and the backoff multiplier of 0
            // keeps each retry at 30 seconds. In the worst case that is about 3 × 30 = 90 seconds
            // before the error listener fires.
            request.setRetryPolicy(new DefaultRetryPolicy(30 * 1000, 2, 0));
            // Added to the shared request queue; the reply comes back through the listeners above.
            VPClient.getInstance().getHttpManager().add(request);
        }catch (Exception e){
        }
    }


    /**
     * Follows the same flow as the other overload but posts to the validation endpoint, with
     * smsCode and telNo placed at top level next to user.
     */
    public static void sendLoginRequest(MpUsers users, String smsCode, String telNo, final int eventCode) {

        String url = UrlConstants.MP_HOST+"com.dorlaria.login.svr.loginValidCode.login.ext";
        Gson gson = new GsonBuilder()
                .setDateFormat("yyyy-MM-dd HH:mm:ss")
                .create();
        JSONObject body = new JSONObject();
        // smsCode and telNo are added only when a user is given, so a null user sends an empty
        // body.
        if(users!=null) {
            try {
                body.put("user",new JSONObject(gson.toJson(users)));
                body.put("smsCode",smsCode);
                body.put("telNo",telNo);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // As in the other overload, an offline device gets an immediate NoConnectionError event
        // and nothing is queued.
        if(!NetworkUtils.checkNet(VPClient.getInstance().getApplicationContext())){
            RequestErrorEvent event=new RequestErrorEvent();
            event.what=eventCode;
            event.exception=new NoConnectionError();
            EventBus.getDefault().post(event);
            return;
        }

        final Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                RequestErrorEvent event=new RequestErrorEvent();
                event.what=eventCode;
                event.exception=error;
                EventBus.getDefault().post(event);
            }
        };
        // Builds the same map shape as the plain login listener, so loginSuccess handles both
        // replies alike.
        final Response.Listener<JSONObject> listener=new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    HashMap<String, Object> responseHashMap=new HashMap<>();
                    if(response.has("errCode") && !response.isNull("errCode")){
                        if(response.get("errCode")!=null) {
                            responseHashMap.put("errCode", response.get("errCode"));
                        }
                    }

                    if(response.has("errMsg") && !response.isNull("errMsg") && response.get("errMsg")!=null){
                        responseHashMap.put("errMsg", response.get("errMsg"));
                    }

                    Gson gson = new GsonBuilder()
                            .setDateFormat("yyyy-MM-dd HH:mm:ss")
                            .create();

                    if(response.has("user") && !response.isNull("user")){
                        responseHashMap.put("user",gson.fromJson(String.valueOf(response.getJSONObject("user").toString()), MpUsers.class));
                    }

                    if(response.has("clientIdPrefix") && !response.isNull("clientIdPrefix")){
                        responseHashMap.put("clientIdPrefix",response.get("clientIdPrefix"));
                    }
                    if(response.has("emp") && !response.isNull("emp")) {
                        List<MpEmployeeUserV> employeeUserVList = gson.fromJson(response.getJSONArray("emp").toString(), new TypeToken<List<MpEmployeeUserV>>() {
                        }.getType());
                        responseHashMap.put("emp", employeeUserVList);
                    }

                    if(response.has("orgs") && !response.isNull("orgs")){
                        List<MpOrgs> orgsList=gson.fromJson(response.getJSONArray("orgs").toString(), new TypeToken<List<MpOrgs>>(){}.getType());
                        responseHashMap.put("orgs",orgsList);
                    }

                    RequestCompleteEvent event = new RequestCompleteEvent();
                    event.response=responseHashMap;
                    event.what=eventCode;
                    EventBus.getDefault().post(event);
                } catch (Exception e) {
                    RequestErrorEvent event=new RequestErrorEvent();
                    event.what=eventCode;
                    event.exception=new VolleyError(e);
                    EventBus.getDefault().post(event);
                }
            }
        };
        try {
            JsonObjectRequest request = new JsonObjectRequest(url,body, listener, errorListener){
                // Keep the session headers returned by the server
                @Override
                protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
                    // Saves the session id and expiry headers before the body is parsed, exactly
                    // as the plain login request does.
                    Map<String,String> headerMap = response.headers;
                    String vExpire = headerMap.get("vexpire");
                    String vSessionId = headerMap.get("vsessionid");
                    if(!StringUtils.isNullOrEmpty(vExpire)){
                        SharedPreferencesUtils.setString("vexpire",vExpire);
                    }
                    if(!StringUtils.isNullOrEmpty(vSessionId)){
                        SharedPreferencesUtils.setString("vsessionid",vSessionId);
                    }
                    return super.parseNetworkResponse(response);
                }
            };
            // Same policy as above: each attempt waits 30 seconds and at most 3 attempts are made.
            request.setRetryPolicy(new DefaultRetryPolicy(30 * 1000,2,0));
            VPClient.getInstance().getHttpManager().add(request);
        }catch (Exception e){
        }
    }
}
