package com.dorlaria.activity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.model.LatLng;
import com.dorlaria.R;

/**
 * Shows one place on the map (a chat's location message, an H5 page's navigation): extras longitude, latitude
 * (double), address and, from the page, the zoom level precistion (float). "导航" hands the place to a map app
 * on the phone (geo: URI); without one it says so.
 */
public class LocationInfoActivity extends BaseActivity {
    /** The zoom level when the caller gives none: a street. */
    private static final float DEFAULT_PRECISION = 17;

    private MapView mapView;
    private double longitude;
    private double latitude;
    private String address;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_location_info);
        createCenterTitle(getString(R.string.location_info_title));

        longitude = getIntent().getDoubleExtra("longitude", 0);
        latitude = getIntent().getDoubleExtra("latitude", 0);
        address = getIntent().getStringExtra("address");
        float precision = getIntent().getFloatExtra("precistion", DEFAULT_PRECISION);

        ((TextView) findViewById(R.id.tv_location_info_address)).setText(address);
        mapView = (MapView) findViewById(R.id.map_location_info);
        mapView.showZoomControls(false);
        BaiduMap map = mapView.getMap();
        LatLng point = new LatLng(latitude, longitude);
        map.setMapStatus(MapStatusUpdateFactory.newLatLngZoom(point, precision));
        map.addOverlay(new MarkerOptions().position(point).title(address)
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.location_marker)));

        findViewById(R.id.btn_location_info_navigation).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                navigate();
            }
        });
    }

    /** Opens the place in a map app: geo:lat,lng?q=lat,lng(address). */
    private void navigate() {
        String label = TextUtils.isEmpty(address) ? "" : "(" + Uri.encode(address) + ")";
        Uri uri = Uri.parse("geo:" + latitude + "," + longitude + "?q=" + latitude + "," + longitude + label);
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, uri));
        } catch (ActivityNotFoundException e) {
            toast(getString(R.string.location_no_map_app));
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
