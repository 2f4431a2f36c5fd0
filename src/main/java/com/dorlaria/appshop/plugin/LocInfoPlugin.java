/*
 * Bridges location requests from the web page to native screens and the location SDK. execute
 * matches action names case-insensitively. For queryLoc it reads the optional flags, checks the
 * system providers and may show a settings prompt, then starts a LocationClient. The client's
 * listener answers the saved locCallbackContext and stops the client after each accepted fix.
 * setPoints and navigation open map activities with extras. selectPOI opens a picker for a result,
 * which onActivityResult relays back through completePOI. callbackContext is replaced on every
 * execute, so deferred replies go to the most recent call.
 */
package com.dorlaria.appshop.plugin;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;
import android.widget.Toast;

import com.baidu.location.BDAbstractLocationListener;
import com.baidu.location.BDLocation;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.dorlaria.R;
import com.dorlaria.activity.BaseMapMarkActivity;
import com.dorlaria.activity.LocationInfoActivity;
import com.dorlaria.activity.LocationSelectActivity;
import com.dorlaria.appshop.H5Activity;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 位置相关插件功能。
 *
 */
public class LocInfoPlugin extends CordovaPlugin {


    /**
     * Action names are compared case-insensitively in execute, so "QueryLoc" also matches; the web
     * side must use these spellings.
     */
    public static final String PLUGIN_ACTION_MARK = "setPoints";
    public static final String PLUGIN_ACTION_PATH = "showPath";
    public static final String PLUGIN_ACTION_POI = "selectPOI";
    public static final String PLUGIN_ACTION_LOCATION = "queryLoc";
    public static final String PLUGIN_ACTION_NAVIGATION = "navigation";

    /**
     * Request codes passed to startActivityForResult; onActivityResult acts only on
     * MODAL_RESULT_POI.
     */
    public static final int MODAL_RESULT_SETTING = 1000;
    public static final int MODAL_RESULT_POI = 1001;

    /**
     * Overwritten by every execute, so completePOI and mark errors answer whichever call came
     * last, not necessarily the one that started the work.
     */
    CallbackContext callbackContext = null;

    /**
     * Assigned only for queryLoc, before doLoc starts the client; the listener and completeLoc
     * reply through it.
     */
    CallbackContext locCallbackContext = null;

    /**
     * Created lazily on the first query and reused afterwards; null until then.
     */
    private LocationClient mLocClient;
    private PluginLocationListenner myListener;
	/**
	 * Filled by init() just before the client is first built; later queries adjust the client's
	 * own option instead.
	 */
	private LocationClientOption locationOption = new LocationClientOption();


	/**
     * 是否需要GPS定位
     */
    private boolean needGps;

    /**
     * 是否需要逆地址查询反馈信息(address)
     */
    private boolean needAddress;

	/**
	 * The listener is built once so the same instance is the one registered with the client.
	 */
	public LocInfoPlugin() {
        myListener = new PluginLocationListenner();
    }

	@Override
	public boolean execute(final String action, JSONArray data, final CallbackContext callbackContext) {

        this.callbackContext = callbackContext;

        try {
            if (action.equalsIgnoreCase(PLUGIN_ACTION_LOCATION)) {
                locCallbackContext = callbackContext;
                // The argument is optional; with none, location() runs with needGps and
                // needAddress both false.
                JSONObject json = data.length() > 0 ? data.getJSONObject(0) : null;
                location(json);
            } else if (action.equalsIgnoreCase(PLUGIN_ACTION_MARK)) {//标记地图工具
                mark(data);
            } else if (action.equalsIgnoreCase(PLUGIN_ACTION_POI)) {
                selectPOI(data);
            }else if (action.equalsIgnoreCase(PLUGIN_ACTION_PATH)) {
                showPath(data);
            }else if(action.equalsIgnoreCase(PLUGIN_ACTION_NAVIGATION)){
                navigation(data);
            } else if (action.equalsIgnoreCase(PLUGIN_ACTION_NAVIGATION)) {
                navigation(data);
            } else {
                return false;
            }
        } catch (JSONException ex) {
            // Returning false makes Cordova report the action as not handled, so malformed
            // arguments and unknown actions look the same to the page.
            return false;
        }

        return true;
    }

    // 传递位置，导航
    public void navigation(JSONArray data) throws JSONException {
        // 0 longitude 1latitude 2address 3mapPrecision
        double posX = data.getDouble(0);
        // Positional array [longitude, latitude, address, precision]; a missing or non-numeric
        // entry throws JSONException, which execute turns into false. For example, [116.4, 39.9,
        // "addr", 15] sends precision as 15.0f.
        double posY = data.getDouble(1);
        String address = data.getString(2);
        int precision = data.getInt(3);
        Intent intent = new Intent();
		intent.setClass(cordova.getActivity(), LocationInfoActivity.class);
        intent.putExtra("longitude", posX);
		intent.putExtra("latitude", posY);

        intent.putExtra("address", address);
        // Sent as a float under the key spelled exactly as here; the receiving activity must read
        // the same key and type.
        intent.putExtra("precistion", (float) precision);
		cordova.getActivity().startActivity(intent);
    }

    /**
     * 查询当前所在位置
     *
     * @param jsonObject{"needGps": false, "needAddress": false}
     */
    public void location(JSONObject jsonObject) throws JSONException {
        // Reset on each query so flags from an earlier call do not carry over.
        needGps = false;
        needAddress = false;
        if (jsonObject != null) {
            if (jsonObject.has("needGps")) {
                needGps = jsonObject.getBoolean("needGps");
            }
            if (jsonObject.has("needAddress")) {
                needAddress = jsonObject.getBoolean("needAddress");
            }
        }
        // Provider state comes from the system LocationManager, independent of the SDK's own
        // settings.
        LocationManager locMgr = (LocationManager) cordova.getActivity().getSystemService(Context.LOCATION_SERVICE);
        boolean isOpenGps = locMgr.isProviderEnabled(android.location.LocationManager.GPS_PROVIDER);
        boolean isNetWorkLoc = locMgr.isProviderEnabled(android.location.LocationManager.NETWORK_PROVIDER);

        // The GPS-required case is checked first, so it prompts even when network location is on.
        // The second branch fires only when both providers are off. Example: needGps false, GPS
        // off, network on → no dialog at all.
        if (needGps && !isOpenGps) {
            // Requires the hosting activity to be an H5Activity; any other host fails with
            // ClassCastException here.
            final H5Activity h5Activity = (H5Activity) cordova.getActivity();
            h5Activity.showTipDialog(h5Activity.getResources().getString(R.string.tip_title), h5Activity.getResources().getString(R.string.no_gps_tip), h5Activity.getResources().getString(R.string.shop_confirm_tip), h5Activity.getResources().getString(R.string.shop_cancel_tip), new H5Activity.DialogCallback() {
                @Override
                public void onDialogButtonClick(int which, String msg) {
                    // Button 0 opens settings; any other button shows a toast. The location
                    // request has already been issued by doLoc either way.
                    if (which == 0) {
                        // 去设置
                        openLocSetting();
                    } else {
                        Toast.makeText(cordova.getActivity(), cordova.getActivity().getResources().getString(R.string.no_gps_error), Toast.LENGTH_LONG).show();
                    }
                }
            });
        } else if (!isOpenGps && !isNetWorkLoc) {
            final H5Activity h5Activity = (H5Activity) cordova.getActivity();
            // Same prompt as above, with the "no location provider" texts.
            h5Activity.showTipDialog(h5Activity.getResources().getString(R.string.tip_title), h5Activity.getResources().getString(R.string.no_loc_tip), h5Activity.getResources().getString(R.string.shop_confirm_tip), h5Activity.getResources().getString(R.string.shop_cancel_tip), new H5Activity.DialogCallback() {
                @Override
                public void onDialogButtonClick(int which, String msg) {
                    if (which == 0) {
                        // 去设置
                        openLocSetting();
                    } else {
                        Toast.makeText(cordova.getActivity(), cordova.getActivity().getResources().getString(R.string.no_loc_error), Toast.LENGTH_LONG).show();
                    }
                }
            });
        }
        // Runs on every path, including after a dialog, because showTipDialog returns without
        // waiting for the user.
        doLoc();
    }

    private LocationClientOption getDefaultLocation(int scanSpan, boolean isOpenGps) {
        LocationClientOption option = new LocationClientOption();
        option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);//可选，默认高精度，设置定位模式，高精度，低功耗，仅设备
        option.setCoorType("bd09ll");//可选，默认gcj02，设置返回的定位结果坐标系
        option.setScanSpan(scanSpan);//可选，默认0，即仅定位一次，设置发起定位请求的间隔需要大于等于1000ms才是有效的
        option.setIsNeedAddress(true);//可选，设置是否需要地址信息，默认不需要
        option.setOpenGps(isOpenGps);//可选，默认false,设置是否使用gps
        option.setLocationNotify(false);//可选，默认false，设置是否当gps有效时按照1S/1次频率输出GPS结果
        option.setIsNeedLocationDescribe(true);//可选，默认false，设置是否需要位置语义化结果，可以在BDLocation.getLocationDescribe里得到，结果类似于“在北京天安门附近”
        option.setIsNeedLocationPoiList(true);//可选，默认false，设置是否需要POI结果，可以在BDLocation.getPoiList里得到
        option.setIgnoreKillProcess(false);//可选，默认true，定位SDK内部是一个SERVICE，并放到了独立进程，设置是否在stop的时候杀死这个进程，默认不杀死
        option.SetIgnoreCacheException(false);//可选，默认false，设置是否收集CRASH信息，默认收集
        option.setEnableSimulateGps(false);//可选，默认false，设置是否需要过滤gps仿真结果，默认需要
        option.setWifiCacheTimeOut(10 * 1000);
        return option;
    }
    private void doLoc() {
        // First query: init fills locationOption, then the client is created, given that option
        // and registered with the listener exactly once. Later queries skip registration and only
        // force GPS on when needGps is set; they never switch it off.
        if (mLocClient == null) {
			init();
			mLocClient = new LocationClient(cordova.getActivity());
        	 mLocClient.setLocOption(locationOption);
        mLocClient.registerLocationListener(myListener);
        } else {
            LocationClientOption option = mLocClient.getLocOption();
            if (needGps) {
                option.setOpenGps(true);
            }
        }

        // start() the first time; restart() if the client is still running from an earlier query,
        // so each query asks for a fresh fix.
        if (!mLocClient.isStarted()) {
            mLocClient.start();
        } else {
            mLocClient.restart();
        }
    }

    /**
     * Accepts only GPS, network, offline and cache fix types. Any other type stops the client and
     * sends the numeric type as the error. An accepted fix is sent through completeLoc and the
     * client is then stopped.
     */
    private class PluginLocationListenner extends BDAbstractLocationListener {
		@Override
		public void onReceiveLocation(BDLocation location) {
            // A null location is ignored and the client keeps running until a usable fix arrives.
            if (location != null) {
                int locType = location.getLocType();
                if (locType != BDLocation.TypeGpsLocation && locType != BDLocation.TypeNetWorkLocation
                        && locType != BDLocation.TypeOffLineLocation && locType != BDLocation.TypeCacheLocation) {
                    mLocClient.stop();
                    if (locCallbackContext != null) {
                        // The error payload is the SDK's integer location-type code.
                        locCallbackContext.error(locType);
                    }
                    return;
                }
				if (needAddress && location.getAddress() != null) {
                    completeLoc(location.getAddrStr(), location.getProvince(), location.getCity(), location.getDistrict(), location.getStreet(), location.getLongitude(),
                            location.getLatitude());
                } else {
                    completeLoc(location.getAddrStr(), location.getProvince(), location.getCity(), location.getDistrict(), location.getStreet(), location.getLongitude(),
                            location.getLatitude());
                }
                // Stopping after the first accepted fix gives one reply per queryLoc, even though
                // init configures repeating scans and auto-notify.
                mLocClient.stop();
            }
        }
	}

	/**
     * 进入系统定位设置
     */
    private void openLocSetting() {
		// Tries the location-source settings screen first and falls back to general settings if no
		// activity handles it. The result comes back with MODAL_RESULT_SETTING, which
		// onActivityResult ignores, so returning from settings does not re-run the query.
		Intent intent = new Intent();
		intent.setAction(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        try {
            cordova.startActivityForResult(this, intent, MODAL_RESULT_SETTING);
        } catch (ActivityNotFoundException e) {// 无法进入定位设置时改为进入系统设置
            // The same intent is reused with only the action changed, so the NEW_TASK flag carries
            // over.
            intent.setAction(Settings.ACTION_SETTINGS);
            try {
                cordova.startActivityForResult(this, intent, MODAL_RESULT_SETTING);
            } catch (Exception e1) {
                // If the fallback also fails it is only logged; the user sees nothing.
                e1.printStackTrace();
            }
        }
    }

 

  
	/**
	 * Builds {address, province, city, district, street, longitude, latitude}. org.json drops a
	 * key whose value is null, so absent address parts are simply missing. Any exception is only
	 * logged, and the page gets no reply.
	 */
	private void completeLoc(String address, String Province, String city, String district, String street, double lng, double lat) {
        JSONObject object = new JSONObject();
        try {
            object.put("address", address);
            object.put("province", Province);
            object.put("city", city);
            object.put("district", district);
            object.put("street", street);
            object.put("longitude", lng);
            object.put("latitude", lat);
            PluginResult result = new PluginResult(PluginResult.Status.OK, object);
            locCallbackContext.sendPluginResult(result);
            locCallbackContext.success(object);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

     /**
      * A zero longitude or latitude counts as "nothing picked", matching the 0 defaults in
      * onActivityResult. In that case the reply carries name and uid set to the no_data string
      * instead of the place. Example: lng 121.5, lat 0 → placeholder reply.
      */
     private void completePOI(String name, String city, double lng, double lat) {
        JSONObject object = new JSONObject();
        try {
            if (lng != 0 && lat != 0) {
                object.put("address", name);
                object.put("city", city);
                object.put("longitude", lng);
                object.put("latitude", lat);
            } else {
                object.put("name", cordova.getActivity().getString(R.string.no_data));
                object.put("uid", cordova.getActivity().getString(R.string.no_data));
            }
            PluginResult result = new PluginResult(PluginResult.Status.OK, object);
            // Replies through callbackContext, the latest execute's context, not
            // locCallbackContext.
            callbackContext.sendPluginResult(result);
            callbackContext.success(object);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    
	/**
	 * Nothing is sent to the page here; the answer arrives later through onActivityResult and
	 * completePOI.
	 */
	public void selectPOI(JSONArray data) {
		Intent intent = new Intent(cordova.getActivity(), LocationSelectActivity.class);
		intent.putExtra("isUseForH5", true);// It means select POI
        cordova.startActivityForResult(this, intent, MODAL_RESULT_POI);

    }

	public void mark(JSONArray data) {

        // Null or empty input returns without any reply, so the page callback never fires.
        if (data == null || data.length() <= 0) {
            return;
        }
        try {
            // The first element must be an object with an integer zoomLevel and a points array;
            // title is optional and defaults to the app name.
            JSONObject mark = data.getJSONObject(0);
            int mapPrecision = mark.getInt("zoomLevel");
            String title = cordova.getActivity().getString(R.string.app_name);
            if (mark.has("title")) {
                title = mark.getString("title");
            }
            JSONArray points = mark.getJSONArray("points");
            Intent intent = new Intent();
            intent.setClass(cordova.getActivity(), BaseMapMarkActivity.class);
            intent.putExtra("titleName", title);
            intent.putExtra("mapPrecision", mapPrecision);
            // Points travel as a JSON string, for the map activity to parse.
            intent.putExtra("points", points.toString());
            cordova.getActivity().startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
            // A missing zoomLevel or points, or any other failure, is reported as an error
            // carrying the exception text.
            PluginResult result = new PluginResult(PluginResult.Status.ERROR, e.toString());
            callbackContext.sendPluginResult(result);
            callbackContext.error(e.toString());
        }
    }
       public void showPath(JSONArray data) {
	}


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled picker or a return from settings sends nothing, leaving a pending selectPOI
        // call unanswered.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == MODAL_RESULT_POI) {
                if (data != null) {
                    String name = data.getStringExtra("address");
                    String city = data.getStringExtra("city");
                    // Missing coordinates default to 0, which completePOI treats as no data.
                    double lng = data.getDoubleExtra("longitude", 0);
                    double lat = data.getDoubleExtra("latitude", 0);
                    completePOI(name, city, lng, lat);
                }
            }
        }
    }

	/**
	 * Configures the shared locationOption: high accuracy, address, description and POI list, GPS
	 * on, 1000 ms scan span, location notify, and auto-notify every 3000 ms or 1 m. It runs only
	 * from doLoc while mLocClient is still null.
	 */
	private void init() {

       

        locationOption.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);//可选，默认高精度，设置定位模式，高精度，低功耗，仅设备
        locationOption.setCoorType("bd09ll");//可选，默认gcj02，设置返回的定位结果坐标系
        locationOption.setScanSpan(1000);//可选，默认0，即仅定位一次，设置发起定位请求的间隔需要大于等于1000ms才是有效的
        locationOption.setIsNeedAddress(true);//可选，设置是否需要地址信息，默认不需要
        locationOption.setIsNeedLocationDescribe(true);//可选，默认false，设置是否需要位置语义化结果，可以在BDLocation.getLocationDescribe里得到，结果类似于“在北京天安门附近”
        //可选，设置是否需要设备方向结果
        locationOption.setNeedDeviceDirect(false);
        //可选，默认false，设置是否当gps有效时按照1S1次频率输出GPS结果
        locationOption.setLocationNotify(true);
        //可选，默认true，定位SDK内部是一个service，并放到了独立进程。
        //设置是否在stop的时候杀死这个进程，默认（建议）不杀死，即setIgnoreKillProcess(true)
        locationOption.setIgnoreKillProcess(true);
       locationOption.setIsNeedLocationDescribe(true);//可选，默认false，设置是否需要位置语义化结果，可以在BDLocation.getLocationDescribe里得到，结果类似于“在北京天安门附近”
        locationOption.setIsNeedLocationPoiList(true);//可选，默认false，设置是否需要POI结果，可以在BDLocation.getPoiList里得到
        locationOption.SetIgnoreCacheException(false);//可选，默认false，设置是否收集CRASH信息，默认收集
        locationOption.setOpenGps(true);//可选，默认false,设置是否使用gps
        locationOption.setIsNeedAltitude(false);//可选，设置是否需要海拔高度信息，默认不需要，除基础定位版本都可用
        /**
         * 开启位置变化时自动回调
         */
        locationOption.setOpenAutoNotifyMode();
        //自动回调：最短间隔3000ms，最小距离1米，灵敏度1（高）
        locationOption.setOpenAutoNotifyMode(3000, 1, 1);

    }
    
}
