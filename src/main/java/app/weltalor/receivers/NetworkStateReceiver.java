/*
 * Decides whether the device counts as connected: active Wi-Fi, else active Ethernet, else an
 * enabled Wi-Fi hotspot as reported by a hidden WifiManager method. The result goes into the
 * static connected, and a Wi-Fi-state-changed action is broadcast only when it differs from the
 * previous value. isNetworkConnected reads that cached value and, while it is still null, sends
 * the force-check broadcast this receiver listens for.
 */
package app.weltalor.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import app.weltalor.WeltaLorApplication;
import app.weltalor.util.CommonUtils;

import java.lang.reflect.Method;

public final class NetworkStateReceiver extends BroadcastReceiver {
    /**
     * null means no check has run yet.
     */
    public static Boolean connected = null;

    @Override
    public void onReceive(Context context, Intent intent) {
        // The force-check action only adds a log line; every action runs the same check.
        if ("app.weltalor.BROADCAST_ACTION_FORCE_NETWORK_CHECK".equals(intent.getAction())) {
            CommonUtils.log(Log.DEBUG, "Forced check of network-connectivity!", null);
        }
        Boolean oldConnected = connected;
        boolean networkConnected = false;
        NetworkInfo networkInfo = ((ConnectivityManager) WeltaLorApplication.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        if (networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_WIFI && networkInfo.isConnected()) {
            networkConnected = true;
        }
        CommonUtils.log(Log.DEBUG, "Wifi connected: " + networkConnected, null);
        if (!networkConnected) {
            networkInfo = ((ConnectivityManager) WeltaLorApplication.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
            if (networkInfo == null || networkInfo.getType() != ConnectivityManager.TYPE_ETHERNET || !networkInfo.isConnected()) {
                networkConnected = false;
            } else {
                networkConnected = true;
            }
            CommonUtils.log(Log.DEBUG, "Ethernet connected: " + networkConnected, null);
            if (!networkConnected) {
                WifiManager wifiManager = (WifiManager) WeltaLorApplication.getAppContext().getSystemService(Context.WIFI_SERVICE);
                if (wifiManager != null) {
                    try {
                        // Reflection reaches the hidden isWifiApEnabled; any failure, such as a
                        // missing method or denied access, counts as not connected.
                        Method method = wifiManager.getClass().getDeclaredMethod("isWifiApEnabled");
                        method.setAccessible(true);
                        networkConnected = (Boolean) method.invoke(wifiManager);
                    } catch (Throwable ignored) {
                        networkConnected = false;
                    }
                } else {
                    networkConnected = false;
                }
                CommonUtils.log(Log.DEBUG, "Wifi-AP enabled: " + networkConnected, null);
            }
        }
        connected = networkConnected;
        // Autoboxing gives Boolean.TRUE or Boolean.FALSE, so this reference comparison acts as a
        // value comparison; the first check, with an old value of null, always broadcasts.
        if (oldConnected != connected) {
            CommonUtils.log(Log.DEBUG, "Network state has changed (isNetworkConnected:" + connected + ")!", null);
            Intent intent2 = new Intent("app.weltalor.BROADCAST_ACTION_WIFI_STATE_CHANGED");
            android.support.v4.media.MediaUtils.sendPackageBroadcast(intent2, intent2);
        }
    }

    public static boolean isNetworkConnected() {
        if (connected == null) {
            Intent intent = new Intent("app.weltalor.BROADCAST_ACTION_FORCE_NETWORK_CHECK");
            android.support.v4.media.MediaUtils.sendPackageBroadcast(intent, intent);
        }
        // A value still null after the request is reported as false.
        Boolean current = connected;
        return current != null && current;
    }
}
