// Plain stand-in for the Baidu map SDK's PoiResult (com.baidu.mapapi.search.poi), which can't be had here: the
// places a search found, nearest first.
package com.baidu.mapapi.search.poi;

import java.util.List;

public class PoiResult {
    private final List<PoiInfo> pois;

    PoiResult(List<PoiInfo> pois) {
        this.pois = pois;
    }

    /** The places found, or null when none matched (as in the SDK). */
    public List<PoiInfo> getAllPoi() {
        return pois.isEmpty() ? null : pois;
    }
}
