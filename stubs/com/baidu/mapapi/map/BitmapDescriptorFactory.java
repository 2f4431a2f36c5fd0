// Plain stand-in for the Baidu map SDK's BitmapDescriptorFactory (com.baidu.mapapi.map), which can't be had here.
package com.baidu.mapapi.map;

public class BitmapDescriptorFactory {
    public static BitmapDescriptor fromResource(int resourceId) {
        return new BitmapDescriptor(resourceId);
    }
}
