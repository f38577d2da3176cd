/*
 * Wraps LocationManager to deliver GPS fixes to a Handler that the caller supplies. StartLocation
 * acts only when the GPS provider is enabled. It drops any earlier registration and subscribes the
 * inner listener, which forwards each non-null fix through SendLocation as a Message. StopLocation
 * unregisters that same listener, and the caller must invoke it to end updates.
 */
package com.crystal.util;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.crystal.constant.Constant;

public class LocationUtil {
	private Context _context;
	private LocationManager locationManager;
	private Handler _myHandler;
	private LocationListener gpsListener;

	/**
	 * @param context
	 *            上下文
	 */
	public LocationUtil(Context context, Handler mHandler) {
		_context = context;
		_myHandler = mHandler;
		// One listener instance for the object's life, so StopLocation removes exactly what
		// StartLocation registered.
		gpsListener = new GPSLocationListener();
		locationManager = (LocationManager) _context
				.getSystemService(Context.LOCATION_SERVICE);
	}

	/**
	 * Procedure:开始定位
	 */
	public void StartLocation() {
		if(IsOpenGps()){
			locationManager.getBestProvider(getCriteria(), true);
			// Clears any earlier registration of gpsListener before subscribing again.
			StopLocation();
			// Zero minimum time and zero minimum distance ask for every fix the GPS provider
			// produces.
			locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0,
					0, gpsListener);
		}
	}

	/**
	 * Procedure:停止定位
	 */
	public void StopLocation() {
		if (locationManager != null) {
			locationManager.removeUpdates(gpsListener);
		}
	}

	/**
	 * Procedure:是否已经打开GPS
	 * @return
	 */
	public boolean IsOpenGps() {
		// Reports only whether the GPS provider is switched on, not whether a fix is available
		// yet.
		return locationManager
				.isProviderEnabled(LocationManager.GPS_PROVIDER);
	}

	private void SendLocation(Location location) {
		Message message = new Message();
		Bundle data = new Bundle();
		// Longitude comes first: a fix at 121.4 east, 37.5 north is stored as "121.4,37.5" under
		// the key "location".
		data.putString("location", location.getLongitude() + ","
				+ location.getLatitude());
		message.setData(data);
		message.what = Constant.LOCATIONRESULT;
		// The Handler runs its handleMessage on its own looper's thread, not on the location
		// callback's thread.
		_myHandler.sendMessage(message);
	}

	private Criteria getCriteria() {
		Criteria criteria = new Criteria();
		/* 设置定位精确度 Criteria.ACCRACY_COARSE比较粗略，Criteria.ACCURACY_FINE则比较精细 */
		criteria.setAccuracy(Criteria.ACCURACY_FINE);
		/* 设置是否要求速度 */
		criteria.setSpeedRequired(false);
		/* 设置是否允许运营商收费 */
		criteria.setCostAllowed(false);
		/* 设置是否需要方位信息 */
		criteria.setBearingRequired(false);
		/* 设置是否需要海拔信息 */
		criteria.setAltitudeRequired(false);
		/* 设置对电源的需求 */
		criteria.setPowerRequirement(Criteria.POWER_LOW);
		return criteria;
	}

	/**
	 * 
	 * 
	 *         位置变化监听
	 */
	private class GPSLocationListener implements LocationListener {

		@Override
		public void onLocationChanged(Location location) {
			/** 当位置发生变化回调这个方法 **/
			if (location != null) {
				SendLocation(location);
			}
		}

		@Override
		/** 当GPS禁用时 **/
		public void onProviderDisabled(String provider) {

		}

		@Override
		/** GPS开启时 **/
		public void onProviderEnabled(String provider) {

		}

		@Override
		/** GPS的活动状态改变时 **/
		public void onStatusChanged(String provider, int status, Bundle extras) {

		}

	}

}
