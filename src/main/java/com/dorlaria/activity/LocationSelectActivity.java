/*
 * Picks a place and returns it in one of two result forms. onCreate starts a single location fix;
 * its listener builds current and calls search(""), the nearby listing within NEARBY_RADIUS. Every
 * search result goes to showPlaces, which rebuilds places with current as row 0 and calls choose.
 * choose marks the row, enables OK and moves the single marker there. returnChosen then finishes
 * with plain extras for an H5 caller, or first saves a map snapshot for a chat caller. search
 * needs current, so a search made before the fix only toasts.
 */
package com.dorlaria.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.location.BDAbstractLocationListener;
import com.baidu.location.BDLocation;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.poi.OnGetPoiSearchResultListener;
import com.baidu.mapapi.search.poi.PoiInfo;
import com.baidu.mapapi.search.poi.PoiNearbySearchOption;
import com.baidu.mapapi.search.poi.PoiResult;
import com.baidu.mapapi.search.poi.PoiSearch;
import com.dorlaria.R;
import com.dorlaria.file.FilePathConstants;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Picks a place: the phone's position (first row) and the places around it, or those a search names. "确定"
 * returns the chosen one. For an H5 page (extra isUseForH5, LocInfoPlugin's selectPOI): address, city, longitude,
 * latitude. For a chat (ITBLocationAppType): latitude, longitude, locAddress, locName and locImage, a picture of
 * the map at the place that the location message shows.
 */
public class LocationSelectActivity extends BaseActivity {
    /** Around the position: the places within this many metres; a search looks further. */
    private static final int NEARBY_RADIUS = 1000;
    /**
     * Radius in metres used whenever the keyword is non-empty.
     */
    private static final int SEARCH_RADIUS = 5000;
    /**
     * Zoom level applied each time a row is chosen.
     */
    private static final float ZOOM = 17;

    /**
     * Chooses the result form in returnChosen: plain extras, or extras plus a snapshot file.
     */
    private boolean isUseForH5;
    private MapView mapView;
    private BaiduMap map;
    private ListView listView;
    private TextView emptyView;
    private View okButton;
    private EditText searchText;

    private LocationClient locationClient;
    private PoiSearch poiSearch;
    /** The phone's position as a row (null until the first fix). */
    private PoiInfo current;
    /**
     * After each showPlaces, row 0 is current and the search results follow in the order they
     * came.
     */
    private final List<PoiInfo> places = new ArrayList<>();
    /**
     * Index into places; -1 until the first choose, and returnChosen ignores OK while it is -1.
     */
    private int chosen = -1;
    private final PoiAdapter adapter = new PoiAdapter();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_location_select);
        createCenterTitle(getString(R.string.location_select_title));
        isUseForH5 = getIntent().getBooleanExtra("isUseForH5", false);

        mapView = (MapView) findViewById(R.id.map_location_select);
        mapView.showZoomControls(false);
        map = mapView.getMap();
        map.setMyLocationEnabled(true);
        listView = (ListView) findViewById(R.id.lv_location_select_poi);
        emptyView = (TextView) findViewById(R.id.tv_location_select_empty);
        okButton = findViewById(R.id.btn_location_select_ok);
        searchText = (EditText) findViewById(R.id.et_location_select_search);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                choose(position);
            }
        });
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                returnChosen();
            }
        });
        findViewById(R.id.btn_location_select_search).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The keyword is trimmed, so a blank entry reruns the 1000 m nearby listing.
                search(searchText.getText().toString().trim());
            }
        });
        searchText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    search(searchText.getText().toString().trim());
                    return true;
                }
                return false;
            }
        });

        poiSearch = PoiSearch.newInstance();
        poiSearch.setOnGetPoiSearchResultListener(new OnGetPoiSearchResultListener() {
            @Override
            public void onGetPoiResult(PoiResult result) {
                // getAllPoi can be null when the search finds nothing; showPlaces handles that
                // case.
                showPlaces(result.getAllPoi());
            }
        });

        LocationClientOption option = new LocationClientOption();
        option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);
        // The fix's latitude and longitude are passed to the map and the search without
        // conversion.
        option.setCoorType("bd09ll");
        option.setScanSpan(0);
        option.setIsNeedAddress(true);
        option.setOpenGps(true);
        locationClient = new LocationClient(getApplicationContext());
        locationClient.setLocOption(option);
        locationClient.registerLocationListener(new BDAbstractLocationListener() {
            @Override
            public void onReceiveLocation(BDLocation location) {
                // Stopped on the first callback whatever its outcome, so only one fix is ever
                // used.
                locationClient.stop();
                int type = location.getLocType();
                // Only these four fix types count as a position; any other leaves current null, so
                // later searches only toast.
                if (type != BDLocation.TypeGpsLocation && type != BDLocation.TypeNetWorkLocation
                        && type != BDLocation.TypeOffLineLocation && type != BDLocation.TypeCacheLocation) {
                    toast(getString(R.string.location_no_fix));
                    return;
                }
                // The position is wrapped as a PoiInfo so it can share the list, adapter and
                // marker code with the search results.
                current = new PoiInfo();
                current.name = getString(R.string.location_current);
                current.address = location.getAddrStr();
                current.city = location.getCity();
                current.location = new LatLng(location.getLatitude(), location.getLongitude());
                // The empty keyword lists the nearby places once the fix is in.
                search("");
            }
        });
        locationClient.start();
    }

    /** The places around the position whose name or address holds the keyword (all of them for ""). */
    private void search(String keyword) {
        if (current == null) {
            toast(getString(R.string.location_no_fix));
            return;
        }
        // The radius grows with a keyword: "" searches 1000 m, "cafe" 5000 m, both around the fix.
        poiSearch.searchNearby(new PoiNearbySearchOption().location(current.location)
                .radius(keyword.isEmpty() ? NEARBY_RADIUS : SEARCH_RADIUS).keyword(keyword));
    }

    private void showPlaces(List<PoiInfo> found) {
        places.clear();
        places.add(current);
        if (found != null) {
            places.addAll(found);
        }
        // The empty view shows only when the search found nothing; row 0 still lists current.
        emptyView.setVisibility(found == null ? View.VISIBLE : View.GONE);
        adapter.notifyDataSetChanged();
        // The box is read when the results arrive. With "cafe" typed and 3 results, places holds 4
        // rows and row 1 is chosen; without a keyword or results, row 0 (current) is chosen.
        boolean searched = !searchText.getText().toString().trim().isEmpty();
        choose(searched && found != null ? 1 : 0);
    }

    private void choose(int position) {
        chosen = position;
        listView.setItemChecked(position, true);
        okButton.setEnabled(true);
        PoiInfo place = places.get(position);
        // Clearing first keeps exactly one marker on the map.
        map.clear();
        map.addOverlay(new MarkerOptions().position(place.location).title(place.name)
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.location_marker)));
        map.setMapStatus(MapStatusUpdateFactory.newLatLngZoom(place.location, ZOOM));
    }

    private void returnChosen() {
        if (chosen < 0) {
            return;
        }
        final PoiInfo place = places.get(chosen);
        // H5 callers get plain extras without a snapshot.
        if (isUseForH5) {
            Intent data = new Intent();
            data.putExtra("address", place.address);
            data.putExtra("city", place.city);
            data.putExtra("longitude", place.location.longitude);
            data.putExtra("latitude", place.location.latitude);
            setResult(Activity.RESULT_OK, data);
            finish();
            return;
        }
        // The snapshot arrives in a callback, so the result is set and the screen closed only
        // there.
        map.snapshot(new BaiduMap.SnapshotReadyCallback() {
            @Override
            public void onSnapshotReady(Bitmap snapshot) {
                // Named from the current time in milliseconds inside the image cache folder.
                File file = new File(FilePathConstants.APP_IMAGE_CACHE_PATH, "loc_" + System.currentTimeMillis() + ".png");
                try (FileOutputStream out = new FileOutputStream(file)) {
                    snapshot.compress(Bitmap.CompressFormat.PNG, 100, out);
                } catch (Exception e) {
                    e.printStackTrace();
                    toast(getString(R.string.location_snapshot_error));
                    return;
                }
                Intent data = new Intent();
                data.putExtra("latitude", place.location.latitude);
                data.putExtra("longitude", place.location.longitude);
                data.putExtra("locAddress", place.address);
                // The current-position row's name is the generic label, so its address stands in
                // as the name.
                data.putExtra("locName", place == current ? place.address : place.name);
                data.putExtra("locImage", file.getAbsolutePath());
                setResult(Activity.RESULT_OK, data);
                finish();
            }
        });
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
        // The fix and the search are stopped before the map is torn down.
        locationClient.stop();
        poiSearch.destroy();
        mapView.onDestroy();
        super.onDestroy();
    }

    @Override
    protected void registerRequestHandler() {
    }

    private class PoiAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return places.size();
        }

        @Override
        public Object getItem(int position) {
            return places.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row is reused, and both of its texts are set again below.
            View view = convertView != null ? convertView
                    : getLayoutInflater().inflate(R.layout.item_location_poi, parent, false);
            PoiInfo place = places.get(position);
            ((TextView) view.findViewById(R.id.tv_location_poi_name)).setText(place.name);
            ((TextView) view.findViewById(R.id.tv_location_poi_address)).setText(place.address);
            return view;
        }
    }
}
