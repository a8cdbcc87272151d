/*
 * Static checks of device state made before network or location work: whether an active network is
 * available, and whether any location source exists.
 */
package com.manager;

import android.content.Context;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

public class Dection {
static final String TAG="Dection";
	public static boolean isConnected(Context context){

		ConnectivityManager cManager=(ConnectivityManager)context.
		getSystemService(Context.CONNECTIVITY_SERVICE);
		// No active network gives null, which counts as disconnected.
		NetworkInfo info=cManager.getActiveNetworkInfo();
		if(info!=null&&info.isAvailable()){
			return true;
		}
		else return false;
	}
	
	public static boolean isLoc(Context context){
		//检测系统定位设置是否成功开启
		LocationManager locationManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
		boolean gps = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean network = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        //还需要查看是否存在sim卡
        TelephonyManager mTManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE); 
        boolean isSim = mTManager.hasIccCard();
       
        // The non-short-circuit | evaluates all three checks; any one true yields true, even a SIM
        // card alone with both providers off.
        return gps|network|isSim;
	}
}
