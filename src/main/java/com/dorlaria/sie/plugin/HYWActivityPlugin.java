/*
 * Opens another installed app on request from the hybrid web layer. It reads a package name and an
 * optional parameter string, looks up the locally stored app history record for that package, and
 * asks the server for the current app details. The app is launched through AppLauncher only when
 * the server's latest history id equals the local record's id, with the text before '?' and the
 * query after it passed along. In every other case a toast is shown instead. If the parameter is
 * missing or empty, the method does nothing at all.
 */
package com.dorlaria.sie.plugin;

import android.text.TextUtils;
import android.widget.Toast;

import com.android.volley.NoConnectionError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.chinasie.vchatplus.project022.R;
import com.google.gson.GsonBuilder;
import com.dorlaria.app.VPClient;
import com.dorlaria.appshop.AppLauncher;
import com.dorlaria.appshop.plugin.ActivityPlugin;
import com.dorlaria.beans.gen.MpAppHisV;
import com.dorlaria.db.DAOUtils;
import com.dorlaria.request.RequestUtils;
import com.dorlaria.request.UrlConstants;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class HYWActivityPlugin extends ActivityPlugin {
    @Override
    protected void openApp(JSONObject args) throws JSONException {
        // Returns silently when packagename is absent.
        if (!(args.has("packagename") && args.get("packagename") != null)) {
            return;
        }
        // If packagename is not a string, this cast throws ClassCastException out of openApp.
        final String pkgName = (String) args.get("packagename");
        String param = "";
        if(args.has("parameter") && args.get("parameter") != null){
            param = args.getString("parameter");
        }
        if(!TextUtils.isEmpty(param)) {
            // Splits on a literal question mark, which the regex has to escape: "page/x?id=5"
            // gives "page/x" and "id=5", "a?b?c" keeps only "b" as the value, and input with no
            // '?' gives an empty value.
            final String[] paramS = param.split("\\?");
            final String val = paramS.length > 1 ? paramS[1] : "";
            final HashMap map = new HashMap<>();
            map.put("parameter", val);
            // This lookup is outside the try block; if no record exists, appHisV is null and the
            // dereference below throws inside the try, which ends in the generic error toast.
            final MpAppHisV appHisV = DAOUtils.queryDataSimple4First(MpAppHisV.class, "PACKAGE_NAME", pkgName);
            String urlStr = UrlConstants.MP_HOST + "com.dorlaria.appmgr.svr.getAppDetail.biz.ext";
            try {
                JSONObject data = new JSONObject();
                data.put("appHisId", appHisV.appHisId);
                data.put("userId", VPClient.getUserId());
                // The request runs asynchronously and both listeners run later, so the surrounding
                // try covers only building and sending it.
                RequestUtils.rest(urlStr, data, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject body) {

                        MpAppHisV appHisVNew = null;
                        try{
                            // Parses the app object with Gson using the server's date format; a
                            // parse failure leaves appHisVNew null, which leads to the generic
                            // error toast.
                            if(body.has("app") && body.get("app") != null){
                                appHisVNew = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create().fromJson(body.getJSONObject("app").toString(), MpAppHisV.class);
                            }
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                        if(appHisVNew != null) {
                            // The launch goes ahead only when the server's latest history id
                            // equals the locally stored id; a mismatch shows the version error
                            // toast.
                            if(appHisVNew.lastHisId == appHisV.appHisId) {
                                AppLauncher.getInstance().callApp(cordova.getActivity(), pkgName, map, paramS[0]);
                            }else{
                                Toast.makeText(VPClient.getInstance().getApplicationContext(), VPClient.getInstance().getApplicationContext().getResources().getString(R.string.plugin_activity_openapp_error_version),Toast.LENGTH_SHORT).show();
                            }
                        }else{
                            String errortip = VPClient.getInstance().getApplicationContext().getResources().getString(R.string.plugin_activity_openapp_error);
                            Toast.makeText(VPClient.getInstance().getApplicationContext(), errortip, Toast.LENGTH_SHORT).show();
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        String errortip = VPClient.getInstance().getApplicationContext().getResources().getString(R.string.plugin_activity_openapp_error);
                        // A missing network connection gets its own message; every other Volley
                        // error shows the generic one.
                        if (volleyError instanceof NoConnectionError) {
                            errortip = VPClient.getInstance().getApplicationContext().getResources().getString(R.string.request_nonetwork);
                        }
                        Toast.makeText(VPClient.getInstance().getApplicationContext(), errortip, Toast.LENGTH_SHORT).show();

                    }
                });
            }catch (Exception e){
                Toast.makeText(VPClient.getInstance().getApplicationContext(), VPClient.getInstance().getApplicationContext().getResources().getString(R.string.plugin_activity_openapp_error), Toast.LENGTH_SHORT).show();
            }
        }
    }
}
