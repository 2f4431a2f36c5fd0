// Plain stand-in for the Baidu map SDK's MapStatusUpdate (com.baidu.mapapi.map), which can't be had here: a change
// of the map's centre and/or zoom (a null part is kept).
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

public class MapStatusUpdate {
    final LatLng target;
    final Float zoom;

    MapStatusUpdate(LatLng target, Float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}
