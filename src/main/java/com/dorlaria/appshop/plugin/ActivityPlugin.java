package com.dorlaria.appshop.plugin;

import com.dorlaria.appshop.AppLauncher;

import java.util.HashMap;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A page opens another app of the user's app list: action "openApp" with {packagename, parameter}, parameter
 * being "page?query" (the app's page and its query). Subclasses may check more before the app opens.
 */
public class ActivityPlugin extends CordovaPlugin {
    public static final String PLUGIN_ACTION_OPEN_APP = "openApp";

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        if (PLUGIN_ACTION_OPEN_APP.equals(action)) {
            openApp(args.getJSONObject(0));
            callbackContext.success();
            return true;
        }
        return false;
    }

    protected void openApp(JSONObject args) throws JSONException {
        String pkgName = args.getString("packagename");
        String param = args.optString("parameter", "");
        String[] paramS = param.split("\\?", 2);
        HashMap<String, String> map = new HashMap<>();
        if (paramS.length > 1) {
            map.put("parameter", paramS[1]);
        }
        AppLauncher.getInstance().callApp(cordova.getActivity(), pkgName, map, paramS[0]);
    }
}
