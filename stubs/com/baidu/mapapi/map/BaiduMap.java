// Plain stand-in for the Baidu map SDK's BaiduMap (com.baidu.mapapi.map), which can't be had here: the state of a
// MapView (centre, zoom, markers). It draws no tiles: the MapView shows each marker as a label at its place
// relative to the centre.
package com.baidu.mapapi.map;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.baidu.mapapi.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public class BaiduMap {
    /** Told the picture of the map when it is ready. */
    public interface SnapshotReadyCallback {
        void onSnapshotReady(Bitmap snapshot);
    }

    private final MapView view;
    private MapStatus status = new MapStatus(new LatLng(39.914935, 116.403119), 12);
    private final List<Marker> markers = new ArrayList<>();
    private boolean myLocationEnabled;

    BaiduMap(MapView view) {
        this.view = view;
    }

    public void setMyLocationEnabled(boolean enabled) {
        this.myLocationEnabled = enabled;
    }

    public boolean isMyLocationEnabled() {
        return myLocationEnabled;
    }

    public MapStatus getMapStatus() {
        return status;
    }

    public void setMapStatus(MapStatusUpdate update) {
        status = new MapStatus(update.target != null ? update.target : status.target,
                update.zoom != null ? update.zoom : status.zoom);
        view.placeMarkers();
    }

    public Overlay addOverlay(OverlayOptions options) {
        if (!(options instanceof MarkerOptions)) {
            return null;
        }
        MarkerOptions marker = (MarkerOptions) options;
        Marker added = new Marker(marker.position, marker.title);
        markers.add(added);
        view.addMarker(added, marker.icon);
        return added;
    }

    /** Removes every marker. */
    public void clear() {
        markers.clear();
        view.removeMarkers();
    }

    /** Draws the map view as it is into a bitmap. */
    public void snapshot(SnapshotReadyCallback callback) {
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()),
                Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        callback.onSnapshotReady(bitmap);
    }
}
