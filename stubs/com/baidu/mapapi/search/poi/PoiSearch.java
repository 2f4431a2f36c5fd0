// Plain stand-in for the Baidu map SDK's PoiSearch (com.baidu.mapapi.search.poi), which can't be had here. Its
// places are a small configured list: the JSON file named by the system property baidu.poi.file (default
// stubs/com/baidu/mapapi/search/poi/pois.json: uid, name, address, city, latitude, longitude). A nearby search
// answers the places within the radius of the point whose name or address holds the keyword, nearest first, to
// the listener on the main thread.
package com.baidu.mapapi.search.poi;

import android.os.Handler;
import android.os.Looper;

import com.baidu.StandInFiles;
import com.baidu.mapapi.model.LatLng;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class PoiSearch {
    private OnGetPoiSearchResultListener listener;

    private PoiSearch() {
    }

    public static PoiSearch newInstance() {
        return new PoiSearch();
    }

    public void setOnGetPoiSearchResultListener(OnGetPoiSearchResultListener listener) {
        this.listener = listener;
    }

    public boolean searchNearby(final PoiNearbySearchOption option) {
        if (option.location == null) {
            return false;
        }
        final List<PoiInfo> found = new ArrayList<>();
        for (PoiInfo poi : places()) {
            boolean near = poi.location.distanceTo(option.location) <= option.radius;
            boolean named = option.keyword.isEmpty() || poi.name.contains(option.keyword)
                    || (poi.address != null && poi.address.contains(option.keyword));
            if (near && named) {
                found.add(poi);
            }
        }
        Collections.sort(found, new Comparator<PoiInfo>() {
            @Override
            public int compare(PoiInfo a, PoiInfo b) {
                return Double.compare(a.location.distanceTo(option.location), b.location.distanceTo(option.location));
            }
        });
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onGetPoiResult(new PoiResult(found));
                }
            }
        });
        return true;
    }

    public void destroy() {
        listener = null;
    }

    private static List<PoiInfo> places() {
        List<PoiInfo> places = new ArrayList<>();
        String text = StandInFiles.read("baidu.poi.file", "stubs/com/baidu/mapapi/search/poi/pois.json");
        if (text == null) {
            return places;
        }
        try {
            JSONArray list = new JSONArray(text);
            for (int i = 0; i < list.length(); i++) {
                JSONObject item = list.getJSONObject(i);
                PoiInfo poi = new PoiInfo();
                poi.uid = item.optString("uid");
                poi.name = item.getString("name");
                poi.address = item.optString("address", null);
                poi.city = item.optString("city", null);
                poi.location = new LatLng(item.getDouble("latitude"), item.getDouble("longitude"));
                places.add(poi);
            }
        } catch (Exception e) {
            places.clear();
        }
        return places;
    }
}
