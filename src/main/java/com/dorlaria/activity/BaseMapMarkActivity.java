/*
 * Reads the points extra and adds a marker for each usable point while widening a bounding box
 * around it. It then centres the map on the box's midpoint at the requested zoom, or shows a toast
 * when nothing was marked. The activity's resume, pause and destroy calls are forwarded to the
 * MapView.
 */
package com.dorlaria.activity;

import android.os.Bundle;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.model.LatLng;
import com.dorlaria.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Marks an H5 page's points on the map (LocInfoPlugin's setPoints): extras titleName, mapPrecision (the zoom
 * level) and points, a JSON array of {longitude, latitude, title}. The map is centred on the middle of the points.
 * A point without coordinates is skipped.
 */
public class BaseMapMarkActivity extends BaseActivity {
    private MapView mapView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map_mark);
        createCenterTitle(getIntent().getStringExtra("titleName"));

        mapView = (MapView) findViewById(R.id.map_mark);
        BaiduMap map = mapView.getMap();
        // 15 is the zoom used when the caller passes none.
        int precision = getIntent().getIntExtra("mapPrecision", 15);
        // The box starts inverted, each minimum at its largest value and each maximum at its
        // smallest, so the first point sets all four ends.
        double minLat = 90, maxLat = -90, minLng = 180, maxLng = -180;
        int marked = 0;
        try {
            String text = getIntent().getStringExtra("points");
            // A missing extra parses as an empty array and leaves marked at 0.
            JSONArray points = new JSONArray(text == null ? "[]" : text);
            for (int i = 0; i < points.length(); i++) {
                JSONObject point = points.getJSONObject(i);
                if (!point.has("longitude") || !point.has("latitude")) {
                    continue;
                }
                // has() only proves the keys exist; a value that is not a number, such as "abc",
                // yields NaN, and that point is skipped too.
                double lat = point.optDouble("latitude", Double.NaN);
                double lng = point.optDouble("longitude", Double.NaN);
                if (Double.isNaN(lat) || Double.isNaN(lng)) {
                    continue;
                }
                map.addOverlay(new MarkerOptions().position(new LatLng(lat, lng)).title(point.optString("title"))
                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.location_marker)));
                minLat = Math.min(minLat, lat);
                maxLat = Math.max(maxLat, lat);
                minLng = Math.min(minLng, lng);
                maxLng = Math.max(maxLng, lng);
                marked++;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (marked > 0) {
            // The centre is the box's midpoint, not the mean: points (30, 120), (31, 120) and (32,
            // 122) give (31, 121).
            map.setMapStatus(MapStatusUpdateFactory.newLatLngZoom(
                    new LatLng((minLat + maxLat) / 2, (minLng + maxLng) / 2), precision));
        } else {
            toast(getString(R.string.location_no_points));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        mapView.onResume();
    }

    @Override
    protected void onPause() {
        mapView.onPause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        mapView.onDestroy();
        super.onDestroy();
    }

    @Override
    protected void registerRequestHandler() {
    }
}
