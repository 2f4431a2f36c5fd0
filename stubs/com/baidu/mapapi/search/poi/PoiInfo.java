// Plain stand-in for the Baidu map SDK's PoiInfo (com.baidu.mapapi.search.core in the SDK), which can't be had
// here: one place of a POI search.
package com.baidu.mapapi.search.poi;

import com.baidu.mapapi.model.LatLng;

public class PoiInfo {
    public String uid;
    public String name;
    public String address;
    public String city;
    public LatLng location;
}
