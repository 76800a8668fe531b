/*
 * Started service that samples wifi signal strength and broadcasts once the signal is strong
 * enough. On each start with wifi connected, it replaces any running Timer with one that reads
 * RSSI after 1 second and then every 60 seconds. Each reading is sorted into one of five bands and
 * posted to a Handler built later in the same onStartCommand call. Bands 1-3 (RSSI from 0 down to
 * -80) cancel the timer and send one broadcast. Bands 4 and 5 leave polling running. Binding is
 * not supported, since onBind returns null.
 */
package com.soltevio.myshare.utils;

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

public class WiFiDetectService extends Service {

    /**
     * Created only when wifi is connected at start. It is cancelled on destroy, on a later start,
     * or after a band 1-3 reading.
     */
    private Timer timer;
    private Handler handler;
    private WifiInfo wifiInfo = null;
    private WifiManager wifiManager = null;

    /**
     * Latest RSSI in dBm, written from the Timer's background thread.
     */
    private int level;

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
        // The timer may never have been created if wifi was not connected at start.
        if (timer != null) {
            timer.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        boolean bisWifiEnabled = IsWifiConnected();
        Log.i("WiFiDetectService:onStartCommand: ", "onCreate , bisWifiEnabled = " + (bisWifiEnabled ? 1 : 0));
        if (bisWifiEnabled) {
            wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
            // Cancels the previous timer so repeated starts do not stack polling tasks.
            if (timer != null) {
                timer.cancel();
            }
            timer = new Timer();
            // Runs on the Timer's own thread and hands each band to the handler, whose
            // handleMessage runs on the thread that created it in onStartCommand.
            timer.scheduleAtFixedRate(new TimerTask() {
                                          @Override
                                          public void run() {
                                              wifiInfo = wifiManager
                                                      .getConnectionInfo();
                                              // Bands: -40 gives 1, -65 gives 2, -75 gives 3, and
                                              // -90 gives 4. Values above 0 or below -100 fall to
                                              // band 5.
                                              level = wifiInfo.getRssi();
                                              // 按RSSI信号强度分为5级，发送对应消息

                                              if (level <= 0 && level >= -50) {

                                                  Message msg = new Message();
                                                  msg.what = 1;
                                                  handler.sendMessage(msg);
                                                  Log.i("WiFiDetectService:onStartCommand: ",
                                                          " level = " + level);
                                              } else if (level < -50 && level >= -70) {

                                                  Message msg = new Message();
                                                  msg.what = 2;
                                                  handler.sendMessage(msg);
                                                  Log.i("WiFiDetectService:onStartCommand: ",
                                                          " level = " + level);
                                              } else if (level < -70 && level >= -80) {

                                                  Message msg = new Message();
                                                  msg.what = 3;
                                                  handler.sendMessage(msg);
                                                  Log.i("WiFiDetectService:onStartCommand: ",
                                                          " level = " + level);
                                              } else if (level < -80 && level >= -100) {

                                                  Message msg = new Message();
                                                  msg.what = 4;
                                                  handler.sendMessage(msg);
                                                  Log.i("WiFiDetectService:onStartCommand: ",
                                                          " level = " + level);

                                              } else {
                                                  Message msg = new Message();
                                                  msg.what = 5;
                                                  handler.sendMessage(msg);
                                                  Log.i("WiFiDetectService:onStartCommand: ",
                                                          " level = " + level);

                                              }

                                          }
                                      }, 1000,       //延迟1秒启动，每1分钟执行一次
                    60000);
            System.out.println("zhangsan");
        } else {
            System.out.println("wangwu");
        }
        // Assigned after scheduling. This works because the first task runs only after the 1000 ms
        // delay.
        handler = new Handler() {
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    // Bands 1-3 share one path: cancelling stops later runs, so one start yields
                    // at most one broadcast.
                    case 1:
                        timer.cancel();
                        Log.i("WiFiDetectService:handleMessage: ", "sendBroadcast");
                        sendBroadcast(new Intent("com.soltevio.myshare.service.MsgReceiver"));
                        break;

                    case 2:
                        timer.cancel();
                        Log.i("WiFiDetectService:handleMessage: ", "sendBroadcast");
                        sendBroadcast(new Intent("com.soltevio.myshare.service.MsgReceiver"));
                        break;

                    case 3:
                        timer.cancel();
                        Log.i("WiFiDetectService:handleMessage: ", "sendBroadcast");
                        sendBroadcast(new Intent("com.soltevio.myshare.service.MsgReceiver"));
                        break;

                    // Bands 4 and 5 leave the timer running, so it samples again 60 seconds later.
                    default:
                        break;
                }
            }
        };

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns true for any connected active network, wifi or not, or when the telephony network
     * type is UMTS.
     */
    public boolean isWifiEnabled() {
        ConnectivityManager mgrConn = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        TelephonyManager mgrTel = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return ((mgrConn.getActiveNetworkInfo() != null && mgrConn.getActiveNetworkInfo()
                .getState() == NetworkInfo.State.CONNECTED) || mgrTel.getNetworkType() == TelephonyManager.NETWORK_TYPE_UMTS);
    }


    public boolean IsWifiConnected() {
        WifiManager wifiMng = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = null;
        if (wifiMng != null) {
            info = wifiMng.getConnectionInfo();
        }
        // Requires a WifiManager, wifi enabled and a non-zero IP address in the current connection
        // info.
        if (wifiMng != null && wifiMng.isWifiEnabled() && info.getIpAddress() != 0) {
            return true;
        } else {
            return false;
        }
    }

}
