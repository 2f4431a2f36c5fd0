/*
 * Cordova plugin that exposes phone functions to the web side: placing calls, sending SMS,
 * checking whether an app is installed, and reporting device, network and Wi-Fi details. execute
 * saves the callback, reads the first argument object where an action needs one, and hands off to
 * a public helper. Most helpers answer through the saved callback by sending a plugin result and
 * then calling success or error; callTel sends no reply. A JSONException or an unknown action
 * makes execute return false.
 */
package com.dorlaria.appshop.plugin;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.dorlaria.beans.gen.MpAppHisV;
import com.dorlaria.db.DAOUtils;
import com.dorlaria.utils.NetworkUtils;

import java.util.ArrayList;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaArgs;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 设备信息
 *
 */
public class DevicePlugin extends CordovaPlugin {

    /**
     * Set on every execute call before dispatching; the helpers reply through it.
     */
    CallbackContext callbackContext = null;
    public static final String PLUGIN_ACTION_GET_DEVICE_INFO = "checkPhoneInfo";
    public static final String PLUGIN_ACTION_GET_TAKE_TEL = "takeTel";
    public static final String PLUGIN_ACTION_GET_SEND_SMS = "sendSMS";
    public static final String PLUGIN_ACTION_APP_IS_INSTALL = "appInstallDoubt";
    public static final String PLUGIN_ACTION_CHECK_NET_STATUS = "checkNetStatus";
    public static final String PLUGIN_ACTION_CHECK_WIFI_INFO = "WifiInfo";
    public static final String PLUGIN_ACTION_CHECK_IS_OPEN_WIFI = "isOpenWifi";

    @Override
    public boolean execute(String action, CordovaArgs data, CallbackContext callbackContext) {
        boolean result = true;
        try {
            this.callbackContext = callbackContext;
            // The first three actions compare with equals and so are case-sensitive, while the
            // remaining ones use equalsIgnoreCase.
            if (action.equals(PLUGIN_ACTION_GET_TAKE_TEL)) {
                JSONObject jobj = data.getJSONObject(0);
                if (jobj != null) {
                    String tel = jobj.getString("telNo");
                    boolean isDial = false;
                    // Only a callType of DIAL, in any case, opens the dialer; a missing or
                    // different callType places the call directly.
                    if (jobj.has("callType") && "DIAL".equalsIgnoreCase(jobj.getString("callType"))) {
                        isDial = true;
                    }
                    callTel(isDial, tel);
                }
            } else if (action.equals(PLUGIN_ACTION_GET_SEND_SMS)) {
                JSONObject jobj = data.getJSONObject(0);
                if (jobj != null) {
                    // tel must be a JSON array; a plain string here throws JSONException and
                    // execute returns false.
                    JSONArray phones = jobj.getJSONArray("tel");
                    String content = null;
                    if (jobj.has("content")) {
                        content = jobj.getString("content");
                    }
                    // content falls back to title; with neither key present nothing is sent and no
                    // reply is made.
                    if (content == null && jobj.has("title")) {
                        content = jobj.getString("title");
                    }
                    if (content != null) {
                        sendSms(phones, content);
                    }
                }
            } else if (action.equals(PLUGIN_ACTION_APP_IS_INSTALL)) {
                JSONObject jobj = data.getJSONObject(0);
                if (jobj != null) {
                    String pName = null;
                    if (jobj.has("appName")) {
                        pName = jobj.getString("appName");
                    }
                    // A missing or blank appName skips the check, so the callback gets no reply.
                    if (pName != null && pName.trim().length() > 0) {
                        checkAppInstall(pName);
                    }
                }
            }else if(action.equalsIgnoreCase(PLUGIN_ACTION_GET_DEVICE_INFO)){
                getDeviceInfo();
            }else if (action.equalsIgnoreCase(PLUGIN_ACTION_CHECK_NET_STATUS)){
                getNetStatus();
            }else if (action.equalsIgnoreCase(PLUGIN_ACTION_CHECK_WIFI_INFO)){
                getNetWifiInfo();
            }else if (action.equalsIgnoreCase(PLUGIN_ACTION_CHECK_IS_OPEN_WIFI)){
                isOpenWifi();
            } else {
                result = false;
            }
        } catch (JSONException e) {
            // Only JSONException is caught here; other exceptions from helpers that do not catch
            // them, such as callTel or sendSms, leave execute.
            result = false;
        }
        return result;
    }

    /**
     * 检查应用是否安装
     *
     * @param appName
     */
    public void checkAppInstall(String appName) {
        // A non-null result from the DAOUtils lookup on PACKAGE_NAME counts as installed without
        // asking PackageManager.
        Object appModel = DAOUtils.queryDataSimple4First(MpAppHisV.class, new Object[]{"PACKAGE_NAME", appName});
        boolean isInstall = false;
        if (appModel == null) {
            PackageManager pm = cordova.getActivity().getPackageManager();
            PackageInfo mPackageInfo = null;
            try {
                // getPackageInfo throws NameNotFoundException for a package that is not installed,
                // which leaves isInstall false.
                mPackageInfo = pm.getPackageInfo(appName, 0);
                if (mPackageInfo != null) {
                    isInstall = true;
                }
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        } else {
            isInstall = true;
        }
        try {
            JSONObject jsonObj = new JSONObject();
            // state 1 means installed and 2 means not installed.
            jsonObj.put("state", isInstall ? 1 : 2);
            PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, jsonObj);
            callbackContext.sendPluginResult(pluginResult);
            callbackContext.success(jsonObj);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * 电话
     *
     * @param isRedirectCall
     * @param tel
     */
    public void callTel(boolean isRedirectCall, String tel) {
        Intent intent;
        if (isRedirectCall) {
            // ACTION_DIAL only fills in the dialer, whereas ACTION_CALL starts the call without
            // the user confirming it.
            intent = new Intent(Intent.ACTION_DIAL);// 打开拨号界面
        } else {
            intent = new Intent(Intent.ACTION_CALL);// 直接拨打电话
        }
        // The number is appended to tel: unchanged, so whatever formatting the caller sent is
        // passed through.
        intent.setData(Uri.parse("tel:" + tel));
        cordova.getActivity().startActivity(intent);
    }


    /**
     * 发送短信无回执
     *
     * @param tels
     * @param content
     * @throws JSONException
     */
    public void sendSms(JSONArray tels, String content) throws JSONException {
        int cnt = tels.length();

        SmsManager sm = SmsManager.getDefault();
        // One broadcast PendingIntent built from an empty Intent serves as the sent notification
        // for every message and every part.
        PendingIntent pi = PendingIntent.getBroadcast(cordova.getActivity(), 0, new Intent(), 0);

        for (int i = 0; i < cnt; ++i) {
            // Content longer than 70 characters is split by divideMessage and sent as one
            // multipart message per recipient, with one sent intent per part; shorter text goes
            // out as a single message. Example: two numbers and a short text give two
            // sendTextMessage calls.
            if (content.length() > 70) {
                ArrayList<String> parts = sm.divideMessage(content);
                ArrayList<PendingIntent> sentIntents = new ArrayList<PendingIntent>();
                for (String part : parts) {
                    sentIntents.add(pi);
                }
                sm.sendMultipartTextMessage(tels.getString(i), null, parts, sentIntents, null);
            } else {
                sm.sendTextMessage(tels.getString(i), null, content, pi, null);
            }
        }
        // One empty success reply is sent after all recipients have been handed to SmsManager; it
        // does not reflect delivery.
        PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, "");
        callbackContext.sendPluginResult(pluginResult);
        callbackContext.success("");
    }

    /**
     * 获取设备信息
     */
    public void getDeviceInfo() {
        try {
            TelephonyManager telephonyManager = (TelephonyManager) cordova.getActivity().getSystemService(Context.TELEPHONY_SERVICE);
            // A failure in getDeviceId or in building the object is caught below and answered with
            // a fixed error text.
            String imei = telephonyManager.getDeviceId();
            JSONObject jsonObj = new JSONObject();
            jsonObj.put("uuid", imei);
            // osVersion is the SDK level as a string, and sysVersion is the same level as an int.
            jsonObj.put("osVersion", Build.VERSION.SDK);
            jsonObj.put("osName", "ANDROID");
            jsonObj.put("sysVersion", Build.VERSION.SDK_INT);
            jsonObj.put("phoneModel", Build.MODEL);
            jsonObj.put("phoneVendor", Build.MANUFACTURER);
            PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, jsonObj);
            callbackContext.sendPluginResult(pluginResult);
            callbackContext.success(jsonObj);
        } catch (Exception e) {
            e.printStackTrace();
            callbackContext.error("get device info error");
        }

    }

    /**
     * 获得网络状态
     */
    public void getNetStatus() {
        try {
            JSONObject jsonObj = new JSONObject();
            // netStatus is Y or N; the type and subtype names are added only when connected and
            // the active NetworkInfo is non-null.
            boolean isConnect = NetworkUtils.checkNet(cordova.getActivity());
            if (isConnect) {
                jsonObj.put("netStatus", "Y");
                ConnectivityManager connectivity = (ConnectivityManager)cordova.getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo info = connectivity.getActiveNetworkInfo();
                if (info != null) {
                    int type = info.getType();
                    String typeName = info.getTypeName();
                    String subTypeName = info.getSubtypeName();
                    jsonObj.put("netTypeName",typeName);
                    jsonObj.put("netSubtypeName",subTypeName);
                }
            }else {
                jsonObj.put("netStatus", "N");
            }
            PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, jsonObj);
            callbackContext.sendPluginResult(pluginResult);
            callbackContext.success(jsonObj);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     *  获得wifi的名称
     */
    public void getNetWifiInfo() {
        try {
            JSONObject jobj = new JSONObject();
            boolean checkWifiNet = NetworkUtils.checkWifiNet(cordova.getActivity());
            if (checkWifiNet){
                String wifiName = NetworkUtils.getWifiName(cordova.getActivity());
                String mac = NetworkUtils.getWifiMacAddress(cordova.getActivity());
                // SSID and MAC are returned only when both are non-empty; otherwise SSID carries a
                // message text and MAC is absent, so the presence of MAC tells a real name from a
                // message.
                if (!TextUtils.isEmpty(wifiName)&&!TextUtils.isEmpty(mac)){

                    jobj.put("SSID",wifiName);
                    jobj.put("MAC",mac);
                }else {

                    jobj.put("SSID","can't get WiFi info ");
                }
            }else {

                jobj.put("SSID","NO WIFI CONNECT");
            }

            PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, jobj);
            callbackContext.sendPluginResult(pluginResult);
            callbackContext.success(jobj);
        } catch (Exception e) {
            e.printStackTrace();
            // Errors send an ERROR result and then call error with the same text.
            PluginResult pluginResult = new PluginResult(PluginResult.Status.ERROR,"get WiFi info error");
            callbackContext.sendPluginResult(pluginResult);
            callbackContext.error("get WiFi info error");
        }
    }

    /**
     * 判断wifi是否已打开
     */
    public void isOpenWifi(){
        try {
            JSONObject jobj = new JSONObject();
            ConnectivityManager manager = (ConnectivityManager) cordova.getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo.State state = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState();
            // CONNECTING counts as open as well as CONNECTED; any exception during the lookup goes
            // to the error reply below.
            if (NetworkInfo.State.CONNECTED == state || NetworkInfo.State.CONNECTING == state) {
                jobj.put("isOpenWifi",true);
            } else {
                jobj.put("isOpenWifi",false);
            }
            PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, jobj);
            callbackContext.sendPluginResult(pluginResult);
            callbackContext.success(jobj);
        }catch (Exception e){
            PluginResult pluginResult = new PluginResult(PluginResult.Status.ERROR,"get WiFi info error");
            callbackContext.sendPluginResult(pluginResult);
            callbackContext.error("get WiFi info error");
        }

    }
}
