// Plain stand-in for the Baidu location SDK's LocationClient (com.baidu.location), which can't be had here. The
// device's position is a configured point: the JSON file named by the system property baidu.location.file (default
// stubs/com/baidu/location/location.json: longitude, latitude (bd09ll) and the address parts). start() reports it
// to the registered listeners on the main thread, once, or again every scan span (1000 ms or more) until stop().
// With no configured point nothing is reported, as when the SDK gets no fix.
package com.baidu.location;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.baidu.StandInFiles;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class LocationClient {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<Object> listeners = new ArrayList<>();
    private LocationClientOption option = new LocationClientOption();
    private boolean started;

    private final Runnable report = new Runnable() {
        @Override
        public void run() {
            if (!started) {
                return;
            }
            BDLocation location = readPoint(option.isNeedAddress);
            if (location != null) {
                for (Object listener : new ArrayList<>(listeners)) {
                    if (listener instanceof BDAbstractLocationListener) {
                        ((BDAbstractLocationListener) listener).onReceiveLocation(location);
                    } else {
                        ((BDLocationListener) listener).onReceiveLocation(location);
                    }
                }
            }
            if (started && option.scanSpan >= 1000) {
                handler.postDelayed(this, option.scanSpan);
            }
        }
    };

    public LocationClient(Context context) {
    }

    public void setLocOption(LocationClientOption option) {
        this.option = option;
    }

    public LocationClientOption getLocOption() {
        return option;
    }

    public void registerLocationListener(BDAbstractLocationListener listener) {
        listeners.add(listener);
    }

    public void registerLocationListener(BDLocationListener listener) {
        listeners.add(listener);
    }

    public boolean isStarted() {
        return started;
    }

    public void start() {
        if (!started) {
            started = true;
            handler.post(report);
        }
    }

    public void restart() {
        handler.removeCallbacks(report);
        started = true;
        handler.post(report);
    }

    public void stop() {
        started = false;
        handler.removeCallbacks(report);
    }

    private static BDLocation readPoint(boolean withAddress) {
        String text = StandInFiles.read("baidu.location.file", "stubs/com/baidu/location/location.json");
        if (text == null) {
            return null;
        }
        try {
            JSONObject point = new JSONObject(text);
            Address address = withAddress ? new Address(point.optString("address", null), point.optString("province", null),
                    point.optString("city", null), point.optString("district", null), point.optString("street", null)) : null;
            return new BDLocation(point.getDouble("longitude"), point.getDouble("latitude"), address);
        } catch (Exception e) {
            return null;
        }
    }
}
