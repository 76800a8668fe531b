/*
 * Waits for a usable WiFi signal and then broadcasts. onStartCommand checks that WiFi has an
 * address and schedules a Timer; each tick reads the RSSI, maps it to a code from 1 to 5 and sends
 * it to a Handler. The Handler runs on the thread that called onStartCommand. For codes 1 to 3 it
 * cancels the timer and sends the broadcast, while codes 4 and 5 leave the timer to sample again.
 * The timer thread and the Handler share the timer, handler and level fields.
 */
package com.soltevio.myshare.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.util.Timer;
import java.util.TimerTask;

/**
 * While WiFi is connected, samples RSSI every minute and broadcasts
 * com.soltevio.myshare.service.MsgReceiver once the signal is at least -80 dBm.
 */
public class WiFiDetectService extends Service{

	private WifiInfo wifiInfo = null;
	private WifiManager wifiManager= null;
	private int level;
	private Timer timer;
	private Handler handler ;
	@Override
	public IBinder onBind(Intent intent) {
		
		return null;
	}

	@Override
	public void onCreate() {
		Log.i("WiFiDetectService:onCreate: ", "onCreate");
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		Log.i("WiFiDetectService:onDestroy: ", "onCreate");
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
	   
		boolean bisWifiEnabled = IsWifiConnected(); 
		Log.i("WiFiDetectService:onStartCommand: ", "onCreate , bisWifiEnabled = " + (bisWifiEnabled?1:0));
		
		if(bisWifiEnabled)
		{
			
			wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
			timer = new Timer();
			// The handler field is assigned after this call, so the task relies on the first 1000
			// ms delay to find it set; later samples come every 60000 ms.
			timer.scheduleAtFixedRate(new TimerTask(){
				
				@Override
				public void run() {
					
					wifiInfo = wifiManager.getConnectionInfo();
					level = wifiInfo.getRssi();
					
					// Bands are checked from strongest down: -45 gives code 1, -65 gives 2, -75
					// gives 3 and -90 gives 4.
					if (level <=0 && level >= -50) { 
						Message msg =new Message();
						msg.what=1;
						handler.sendMessage(msg);
						Log.i("WiFiDetectService:onStartCommand: ", " level = " + level);

					} 
					else if (level < -50 && level >= -70) {  
						Message msg =new Message();
						msg.what=2;
						handler.sendMessage(msg);
						Log.i("WiFiDetectService:onStartCommand: ", " level = " + level);
					} 
					else if (level < -70 && level >= -80) { 
						Message msg =new Message();
						msg.what=3;
						handler.sendMessage(msg);
						Log.i("WiFiDetectService:onStartCommand: ", " level = " + level);
					} 
					else if (level < -80 && level >= -100) { 
						Message msg =new Message();
						msg.what=4;
						handler.sendMessage(msg);
						Log.i("WiFiDetectService:onStartCommand: ", " level = " + level);
					} 
					else { 
						Message msg =new Message();
						msg.what=5;
						handler.sendMessage(msg);
						Log.i("WiFiDetectService:onStartCommand: ", " level = " + level);
					}
				}
		}, 1000, 60000);
		System.out.println("taylorreed");
		}
		
		else{System.out.println("caseyblake");}
			
		   // only strong or medium signal levels trigger the broadcast
		   handler = new Handler()
		   { public void handleMessage(Message msg) 
		   { 
		   // Codes 4, 5 and any other value fall to default and do nothing, so the timer keeps
		   // sampling.
		   switch (msg.what) { 
		   case 1:
		   { timer.cancel(); Log.i("WiFiDetectService:handleMessage: ","sendBroadcast"); sendBroadcast(new Intent("com.soltevio.myshare.service.MsgReceiver")); break; 
		   } case 2:
		   { timer.cancel(); Log.i("WiFiDetectService:handleMessage: ","sendBroadcast"); sendBroadcast(new Intent("com.soltevio.myshare.service.MsgReceiver")); break; 
		   } case 3:
		   { 
		   // Cancelling stops further ticks, so one usable reading broadcasts once for this timer.
		   timer.cancel(); 
		   Log.i("WiFiDetectService:handleMessage: ","sendBroadcast"); 
		   sendBroadcast(new Intent("com.soltevio.myshare.service.MsgReceiver")); break; 
		   } default: { break;
		   } 
		   }
		   } 
		   };
		 return super.onStartCommand(intent, flags, startId);
		
	}

	/**
	 * True when any active network is connected or the telephony network type is UMTS, so it can
	 * be true with WiFi off.
	 */
	public boolean isWifiEnabled() { 
	    ConnectivityManager mgrConn = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE); 
	    TelephonyManager mgrTel = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE); 
	    return ((mgrConn.getActiveNetworkInfo() != null && mgrConn.getActiveNetworkInfo().getState() == NetworkInfo.State.CONNECTED) || mgrTel.getNetworkType() == TelephonyManager.NETWORK_TYPE_UMTS); 
	  } 
	
	
	 public boolean IsWifiConnected()  
	 {  
		 boolean bIsWifiConnected = false;
		 WifiManager wifiMng = (WifiManager) this.getSystemService(WIFI_SERVICE);  
		 WifiInfo info = wifiMng == null ? null : wifiMng.getConnectionInfo();  
		 
		
	  // An IP address of 0 means the WiFi connection has no address yet, so it counts as not
	  // connected.
	  if (wifiMng.isWifiEnabled()&&info.getIpAddress() != 0)  
	     {  
		  bIsWifiConnected = true;
	     }  
	     else  
	     {  
	    	 bIsWifiConnected = false;
	     }  
		 
		 
	     return bIsWifiConnected;  
	 }  
	
}
