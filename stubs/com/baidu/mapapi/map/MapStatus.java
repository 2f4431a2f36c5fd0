// Plain stand-in for the Baidu map SDK's MapStatus (com.baidu.mapapi.map), which can't be had here: the map's
// centre and zoom level.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

public class MapStatus {
    public final LatLng target;
    public final float zoom;

    MapStatus(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}
