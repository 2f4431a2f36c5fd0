// Plain stand-in for the Baidu map SDK's MapView (com.baidu.mapapi.map), which can't be had here: a plain view
// with no tiles, showing each marker as a label (its icon and title) placed by its offset from the map's centre
// at the map's zoom (256 * 2^zoom pixels around the world).
package com.baidu.mapapi.map;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

public class MapView extends FrameLayout {
    private final BaiduMap map = new BaiduMap(this);
    private boolean scaleControl = true;
    private boolean zoomControls = true;

    public MapView(Context context) {
        super(context);
        setBackgroundColor(Color.rgb(0xE8, 0xF0, 0xE0));
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.rgb(0xE8, 0xF0, 0xE0));
    }

    public BaiduMap getMap() {
        return map;
    }

    public void showScaleControl(boolean show) {
        scaleControl = show;
    }

    public void showZoomControls(boolean show) {
        zoomControls = show;
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
        removeAllViews();
    }

    void addMarker(Marker marker, BitmapDescriptor icon) {
        TextView label = new TextView(getContext());
        label.setTag(marker);
        label.setText(marker.getTitle());
        label.setTextSize(12);
        if (icon != null) {
            label.setCompoundDrawablesWithIntrinsicBounds(icon.resourceId, 0, 0, 0);
        }
        addView(label, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        placeMarkers();
    }

    void removeMarkers() {
        for (int i = getChildCount() - 1; i >= 0; i--) {
            if (getChildAt(i).getTag() instanceof Marker) {
                removeViewAt(i);
            }
        }
    }

    void placeMarkers() {
        MapStatus status = map.getMapStatus();
        double pixelsPerDegree = 256 * Math.pow(2, status.zoom) / 360;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getTag() instanceof Marker) {
                Marker marker = (Marker) child.getTag();
                child.setTranslationX((float) ((marker.getPosition().longitude - status.target.longitude) * pixelsPerDegree));
                child.setTranslationY((float) ((status.target.latitude - marker.getPosition().latitude) * pixelsPerDegree));
            }
        }
    }
}
