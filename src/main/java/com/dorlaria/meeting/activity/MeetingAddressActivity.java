/*
 * Shows a map centred on the meeting room passed as the serialized "room" extra and marks it with
 * the meeting_pos_bg icon. onCreate reads the room, then initLocView sets up the map view and
 * creates and configures a location client with MyLocationListener. It then centres on the room's
 * stored coordinates when both are present. Fixes delivered to the listener go through the same
 * setLocation path.
 */
package com.dorlaria.meeting.activity;

import android.os.Bundle;
import android.text.TextUtils;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.model.LatLng;
import com.dorlaria.R;
import com.dorlaria.activity.BaseActivity;
import com.dorlaria.plugin.beans.gen.MpMeetingroom;

public class MeetingAddressActivity extends BaseActivity {

	private MpMeetingroom meetingroom;
	private LatLng mLatlng;
	// 定位相关
	public LocationClient mLocationClient = null;
	public BDLocationListener myListener = new MyLocationListener();
	private MapView mMapView;
	private BaiduMap mBaiduMap;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.meeting_location_map);
		
		this.meetingroom = (MpMeetingroom) getIntent().getSerializableExtra("room");

		initLocView();
	}

	/**
	 *  地图定位
	 */
	private void initLocView() {
		initView();
		mLocationClient = new LocationClient(getApplicationContext()); // 声明LocationClient类
		mLocationClient.registerLocationListener(myListener); // 注册监听函数
		initLocation();
		// Coordinates arrive as strings; both must be non-empty, and Double.parseDouble throws
		// NumberFormatException if either is not a number.
		if (meetingroom != null && !TextUtils.isEmpty(meetingroom.roomLatitude)
				&& !TextUtils.isEmpty(meetingroom.roomLongitude)) {
			double lat = Double.parseDouble(meetingroom.roomLatitude);
			double lng = Double.parseDouble(meetingroom.roomLongitude);
			setLocation(lat, lng);
		}
	}
	
	private void initView() {
		mMapView = (MapView) findViewById(R.id.bmapView);
		mMapView.showScaleControl(false);
		mMapView.showZoomControls(false);
		mBaiduMap = mMapView.getMap();
		mBaiduMap.setMyLocationEnabled(true);
	}

	private void initLocation() {
		LocationClientOption option = new LocationClientOption();
		option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);// 设置定位模式为高精度
		option.setCoorType("bd09ll");// 设置返回的定位结果坐标系
		int span = 0;
		option.setScanSpan(span);// 设置发起定位请求的间隔
		option.setIsNeedAddress(true);// 需要地址信息
		option.setOpenGps(true);// 使用gps
		option.setLocationNotify(false);// 不按gps频率输出结果
		option.setIsNeedLocationDescribe(true);// 需要位置语义化结果
		option.setIsNeedLocationPoiList(true);// 需要POI结果
		option.setIgnoreKillProcess(true);// stop时不杀死定位进程
		option.SetIgnoreCacheException(false);
		option.setEnableSimulateGps(false);// 过滤gps仿真结果
		mLocationClient.setLocOption(option);
	}
	
	@Override
	protected void registerRequestHandler() {
		
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// mMapView is only set in initView, so the check guards the map teardown when that never
		// ran.
		if (mMapView != null) {
			mMapView.onDestroy();
		}
	}

	public class MyLocationListener implements BDLocationListener {

		@Override
		public void onReceiveLocation(BDLocation location) {
			int locType = location.getLocType();
			// Only GPS, network, offline and cached fixes move the map; any other result type is
			// dropped.
			if (locType != BDLocation.TypeGpsLocation && locType != BDLocation.TypeNetWorkLocation
					&& locType != BDLocation.TypeOffLineLocation && locType != BDLocation.TypeCacheLocation) {
				return;
			}
			setLocation(location.getLatitude(), location.getLongitude());
		}
	}

	/**
	 * A coordinate of exactly 0 on either axis is treated as absent and ignored. Otherwise the
	 * camera moves to zoom level 18 on the point and a new marker overlay is added. Earlier
	 * markers are not removed, so each call adds one more.
	 */
	private void setLocation(double lat, double lng) {
		if (lat == 0 || lng == 0) {
			return;
		}
		mLatlng = new LatLng(lat, lng);
		MapStatusUpdate msu = MapStatusUpdateFactory.newLatLngZoom(mLatlng, 18);
		if (msu != null) {
			mBaiduMap.setMapStatus(msu);
		}

		BitmapDescriptor bitmap = BitmapDescriptorFactory
				.fromResource(R.drawable.meeting_pos_bg);
		MarkerOptions option = new MarkerOptions().position(mLatlng)
				.icon(bitmap);
		mBaiduMap.addOverlay(option);

	}
}
