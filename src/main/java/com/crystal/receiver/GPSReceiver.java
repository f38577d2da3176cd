/*
 * Handles a broadcast by building a LocationUtil from the receiving context and the handler given
 * at construction, then calls StartLocation when IsOpenGps reports true and otherwise shows a
 * short toast.
 */
package com.crystal.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.widget.Toast;

import com.crystal.util.LocationUtil;

public class GPSReceiver extends BroadcastReceiver {
	private Handler mHandler;
	
	public GPSReceiver(Handler myHandler){
		mHandler = myHandler;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		
		LocationUtil locationUtil = new LocationUtil(context, mHandler);
		if (locationUtil.IsOpenGps()){
			locationUtil.StartLocation();
		}
		else{
			Toast.makeText(context, "GPS不可用！", Toast.LENGTH_SHORT).show();
		}
		
	}
	
	
}
