/*
 * Reads the wifi signal strength through a stored context. DetectPhysicalNetState asks
 * IsWifiConnected first and, only when that passes, refreshes the cached RSSI from WifiManager's
 * current connection info.
 */
package com.soltevio.myshare.utils;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;

public class PhysicalNetState {
	public Context myContext = null;

	private Handler handler;
	private WifiInfo wifiInfo = null;
	private WifiManager wifiManager = null;
	private int level;

	public PhysicalNetState(Context context) {
		myContext = context;
		// -200 marks "no reading". It is returned until wifi is first found connected; after that,
		// the last RSSI read is kept when wifi drops.
		level = -200;

	}

	private int DetectPhysicalNetState() {
		boolean bisWifiEnabled = IsWifiConnected();

		if (bisWifiEnabled) 
		{
			
			wifiManager = (WifiManager) myContext
			.getSystemService(Context.WIFI_SERVICE);

				wifiInfo = wifiManager.getConnectionInfo();
				
				level = wifiInfo.getRssi();

		        
		}
	
		return level;

	}

	
    /**
     * Counts as connected only when wifi is enabled and the connection info reports a non-zero IP
     * address.
     */
    private boolean IsWifiConnected() {
        WifiManager wifiMng = (WifiManager) myContext
                .getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = null;
        if (wifiMng != null) {
            info = wifiMng.getConnectionInfo();
        }
        if (wifiMng.isWifiEnabled() && info.getIpAddress() != 0) {
            return true;
        } else {
            return false;
        }
    }

}
