// Plain stand-in for the Baidu map SDK's BitmapDescriptor (com.baidu.mapapi.map), which can't be had here: the
// drawable a marker shows.
package com.baidu.mapapi.map;

public class BitmapDescriptor {
    final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }
}
