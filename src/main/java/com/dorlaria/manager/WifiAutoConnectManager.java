/*
 * Fetches a list of Wi-Fi credentials from the server and saves them as device network
 * configurations, offering to connect when a listed network is in range. queryAllWifiInfo sends
 * request 1241, and the EventBus handler passes the returned MpWifi list to toParseWifiData. That
 * method turns Wi-Fi on if needed, waits DELAY_TIME_OPEN_WIFI, then hands the list to
 * checkAvailableWifiConfig. There the credentials are either saved directly, or the visible
 * networks are scanned, deduped, filtered and sorted, and the user is asked before the strongest
 * match is enabled. release() unregisters from EventBus and clears the shared instance.
 */
package com.dorlaria.manager;

import android.content.Context;
import android.content.DialogInterface;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.support.v7.app.AlertDialog;

import com.dorlaria.R;
import com.dorlaria.app.VPClient;
import com.dorlaria.plugin.beans.gen.MpWifi;
import com.dorlaria.request.RequestCompleteEvent;
import com.dorlaria.utils.NetworkUtils;
import com.dorlaria.utils.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class WifiAutoConnectManager {
	
	/**
	 * Shared instance handed out by getInstance(); release() sets it back to null, so the next
	 * getInstance() call fetches it from VPClient again.
	 */
	static private volatile WifiAutoConnectManager wifiAutoConnectManager = null;
	protected WifiManager mWifiManager;
	/**
	 * Delay in milliseconds before Wi-Fi state is read again after setWifiEnabled(true), which
	 * returns before the radio is actually on.
	 */
	protected final int DELAY_TIME_OPEN_WIFI = 3000; 

	/**
	 * The isRegistered check matters because EventBus throws if the same subscriber registers
	 * twice.
	 */
	public WifiAutoConnectManager() {
		if(!EventBus.getDefault().isRegistered(this)){
			EventBus.getDefault().register(this);
		}
		mWifiManager = (WifiManager) VPClient.getInstance().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
	}
	
	/**
	 * The unlocked null test skips the lock once the field is set; the second test inside the lock
	 * keeps concurrent callers from assigning twice.
	 */
	static public WifiAutoConnectManager getInstance() {
		if (wifiAutoConnectManager == null) {
			synchronized (AppUpgradeManager.class) {
				if (wifiAutoConnectManager == null) {
					wifiAutoConnectManager = VPClient.getInstance().getWifiAutoConnectManager();
				}
			}
		}
		return wifiAutoConnectManager;
	}
	
	public void queryAllWifiInfo(){
		VPClient.sendRequest(1241);
	}
	
	/**
	 * All posted objects arrive here on the main thread; only a RequestCompleteEvent with what
	 * 1241 and a non-empty response map is acted on.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventQueryAllWifiInfo(Object object) {
       if(object instanceof  RequestCompleteEvent) {
    	   RequestCompleteEvent event = (RequestCompleteEvent) object;
			switch (event.what) {
			case 1241:
				HashMap<String, Object> resMap = (HashMap<String, Object>) event.response;
				if (resMap != null && resMap.size() > 0) {
					List<MpWifi> mpWifiList = (List<MpWifi>) resMap.get("wifiInfo");
					toParseWifiData(mpWifiList);
				}
				break;
			}
       }
    }
	
	/**
	 * A null or empty list does nothing. The Handler needs a thread with a Looper, which the
	 * main-thread subscriber provides. If Wi-Fi is still off after the delay, the credentials are
	 * only saved, with no scan or prompt.
	 */
	protected void toParseWifiData(final List<MpWifi> mpWifiList){
		if(mpWifiList != null && mpWifiList.size() > 0){
			if (!mWifiManager.isWifiEnabled()) {
				mWifiManager.setWifiEnabled(true);
				Handler mHandler = new Handler();
				mHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						if (!mWifiManager.isWifiEnabled()) {
							for (MpWifi info : mpWifiList) {
								createWifiInfo(info.wifiName, info.password,
										info.wifiCipherType);
							}
						} else {
							checkAvailableWifiConfig(mpWifiList);
						}
					}
				}, DELAY_TIME_OPEN_WIFI);
			} else {
				checkAvailableWifiConfig(mpWifiList);
			}
		}
	}
	

	/**
	 * Chooses the branch by substring of the lower-cased cipherType, testing WEP before WPA.
	 * Example: "WPA2-PSK" becomes "wpa2-psk", which contains "wpa", so the PSK branch runs. Null
	 * or "" gives an open network.
	 */
	public WifiConfiguration createWifiInfo(String SSID, String Password, String cipherType) {
		WifiConfiguration mConfiguration = new WifiConfiguration();
		mConfiguration.allowedAuthAlgorithms.clear();
		mConfiguration.allowedGroupCiphers.clear();
		mConfiguration.allowedKeyManagement.clear();
		mConfiguration.allowedPairwiseCiphers.clear();
		mConfiguration.allowedProtocols.clear();

		// Configured SSIDs are stored in double quotes, so Lab becomes "Lab";
		// isExsitsWifiConfiguration compares against the same quoted form.
		mConfiguration.SSID = "\"" + SSID + "\"";

		WifiConfiguration tempConfig = isExsitsWifiConfiguration(SSID);
		if(StringUtils.isNullOrEmpty(cipherType)){
		    mConfiguration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
		    mWifiManager.addNetwork(mConfiguration);
		}else if (cipherType.toLowerCase().contains("wep")) {
			if (tempConfig != null) {
			     // An existing entry that already has a key is returned unchanged and nothing is
			     // added; one without a key is removed and rebuilt.
			     if(!StringUtils.isNullOrEmpty(tempConfig.wepKeys[0])){
			    	 return tempConfig;
			     }
			     mWifiManager.removeNetwork(tempConfig.networkId); 
			} 
			 mConfiguration.hiddenSSID = true;
			 mConfiguration.wepKeys[0] = "\"" + Password + "\"";
			 mConfiguration.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
			 mConfiguration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
			 mConfiguration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
			 mConfiguration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
			 mConfiguration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104); 
			 mConfiguration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
			 mConfiguration.wepTxKeyIndex = 0;
			 mWifiManager.addNetwork(mConfiguration);
		}else if (cipherType.toLowerCase().contains("wpa")) {
			if (tempConfig != null) {  
				if(!StringUtils.isNullOrEmpty(tempConfig.preSharedKey)){
					return tempConfig;
				}
				mWifiManager.removeNetwork(tempConfig.networkId); 
			}
		    mConfiguration.preSharedKey = "\"" + Password + "\"";
		    mConfiguration.hiddenSSID = true;
	        mConfiguration.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
	        mConfiguration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
	        mConfiguration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
	        mConfiguration.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
	        mConfiguration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
	        mConfiguration.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
	        mConfiguration.status = WifiConfiguration.Status.ENABLED;
	        mWifiManager.addNetwork(mConfiguration);
	        mWifiManager.saveConfiguration();
		}
		// For a cipherType matching no branch, such as "eap", nothing is added and the returned
		// object was never passed to addNetwork. Only the WPA branch calls saveConfiguration().
		return mConfiguration;
	}
	
	/**
	 * Returns the first saved configuration whose SSID equals the quoted SSID, or null when none
	 * matches or no list is returned.
	 */
	private WifiConfiguration isExsitsWifiConfiguration(String SSID){
		List<WifiConfiguration> wifiConfiguration = mWifiManager.getConfiguredNetworks();
		if (wifiConfiguration == null)
            return null;
		for (WifiConfiguration existingConfig : wifiConfiguration) { 
            if (existingConfig.SSID.equals("\"" + SSID + "\"")) { 
            	return existingConfig; 
            } 
        }
		return null;
	}
	
	public void release(){
		if(EventBus.getDefault().isRegistered(this)){
			EventBus.getDefault().unregister(this);
		}
		wifiAutoConnectManager = null;
	}
	
	
    /**
     * When checkWifiNet is false, in-range matches are offered in a dialog on the current
     * activity. When it is true, all credentials are saved and release() runs without prompting.
     */
    protected void checkAvailableWifiConfig(final List<MpWifi> mpWifiList){
    	if(!NetworkUtils.checkWifiNet(VPClient.getInstance().getApplicationContext())){
    		final List<ScanResult> list = getAvailableWifiList(mpWifiList);
			// With no in-range match, no dialog appears and release() is not called, so the
			// instance stays subscribed.
			if (list != null && list.size() > 0) {
				AlertDialog.Builder builder = new AlertDialog.Builder(MyActivityManager.getInstance().getCurrentActivity());
				builder.setMessage(R.string.dialolg_wifi_auto_connect).setPositiveButton(R.string.sure,new DialogInterface.OnClickListener() {
							@Override
							public void onClick(
									DialogInterface dialog,int which) {
								if (!mWifiManager.isWifiEnabled()) {
									mWifiManager.setWifiEnabled(true);
									Handler mHandler = new Handler();
									mHandler.postDelayed(new Runnable() {
										@Override
										public void run() {
											for (MpWifi info : mpWifiList) {
												createWifiInfo(info.wifiName,info.password,info.wifiCipherType);
											}
											// After the descending sort, list.get(0) is the
											// in-range match with the highest signal level.
											// enableNetwork with true also disables the other
											// networks.
											WifiConfiguration configuration = isExsitsWifiConfiguration(list.get(0).SSID);
											if (configuration != null) {
												int netId = configuration.networkId;
												mWifiManager.enableNetwork(netId, true);
												mWifiManager.reconnect();
												// In this delayed path release() runs only when a
												// configuration for the first match was found,
												// unlike the immediate path below.
												release();
											}
										}
									}, DELAY_TIME_OPEN_WIFI);
								} else {
									for (MpWifi info : mpWifiList) {
										createWifiInfo(info.wifiName,info.password,info.wifiCipherType);
									}
									WifiConfiguration configuration = isExsitsWifiConfiguration(list.get(0).SSID);
									if (configuration != null) {
										int netId = configuration.networkId;
										mWifiManager.enableNetwork(netId, true);
										mWifiManager.reconnect();
									}
									release();
								}
							}
						}).setNegativeButton(R.string.cancle, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,int which) {
								release();
							}
						}).create().show();
			}
    	}else{
    		for (MpWifi info : mpWifiList) {
				createWifiInfo(info.wifiName,info.password,info.wifiCipherType);
			}
			release();
    	}
    }
    
    /**
     * Dedupes by SSID, keeps the networks named in mpWifiList, then sorts them strongest first.
     * getScanResults() is read right after startScan(), so it holds the results available at that
     * moment.
     */
    protected List<ScanResult> getAvailableWifiList(List<MpWifi> mpWifiList){
    	mWifiManager.startScan();
		List<ScanResult> scanResults = mWifiManager.getScanResults();
		List<ScanResult> removalRepetitionScanResult = removalRepetitionScanResult(scanResults);
		List<ScanResult> availableList = getWifiListInScanResult(mpWifiList,removalRepetitionScanResult);
		sortScanResultList(availableList);
		return availableList;
    }
	
	/**
	 * Mutates and returns the given list, keeping the first result seen for each SSID; null or
	 * empty input gives null.
	 */
	private List<ScanResult> removalRepetitionScanResult(List<ScanResult> list) {
		if (list == null || list.size() == 0) {
			return null;
		}
		HashMap<String, ScanResult> hashMap = new HashMap<String, ScanResult>();
		for (int i = 0; i < list.size(); i++) {
			ScanResult result = list.get(i);
			if (hashMap.containsKey(result.SSID)) {
				list.remove(i);
				// Steps back so the element shifted into slot i is checked next. Example: [A, B,
				// A] removes the A at index 2, leaving [A, B].
				i--;
				continue;
			} else {
				hashMap.put(result.SSID, result);
			}
		}
		return list;
	}

	/**
	 * Sorts in place by level in dBm, strongest first. For example, -45 comes before -80. The caller
	 * ignores the return value.
	 */
	private List<ScanResult> sortScanResultList(List<ScanResult> list) {
		if (list == null || list.size() == 0) {
			return null;
		}
		// 按信号强度降序排列
        Collections.sort(list, new Comparator<ScanResult>() {  
            @Override  
            public int compare(ScanResult o1, ScanResult o2) {  
                int lhsS = o1.level;  
                int rhsS = o2.level;  
                // Subtracting o1 from o2 puts higher, less negative levels first; dBm values are
                // small, so the difference cannot overflow.
                return rhsS - lhsS;  
            }  
        });
		return list;
	}
	
	/**
	 * Matches SSIDs to credential names ignoring case, in credential order; returns null if either
	 * list is null or empty.
	 */
	protected List<ScanResult> getWifiListInScanResult(List<MpWifi> mpWifiList,List<ScanResult> scanResultList){
		if (mpWifiList == null || mpWifiList.size() == 0 || scanResultList == null || scanResultList.size() == 0) {
			return null;
		}
		List<ScanResult> availableWifiList = new ArrayList<>();
		for (int i = 0; i < mpWifiList.size(); i++) {
			for (int j = 0; j < scanResultList.size(); j++) {
				if(scanResultList.get(j).SSID.equalsIgnoreCase(mpWifiList.get(i).wifiName)){
					availableWifiList.add(scanResultList.get(j));
					// Removing the match from the caller's list lets each scan result be claimed
					// by one credential at most.
					scanResultList.remove(j);
					break;
				}
			}
		}
		return availableWifiList;
	}
	
}
