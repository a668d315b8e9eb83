/*
 * Reads Wi-Fi status through system services that the constructor looks up once. getWifiState
 * reports the radio's state. isConnected reports whether a Wi-Fi network is connected.
 */
package app.wifi.booster;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

/**
 * WiFi 状态
 */
public class WifiHelper {

	public WifiManager wifiManager;
	public ConnectivityManager connectivityManager;

	public WifiHelper(Context context) {
		wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
	}

	/**
	 * One of WifiManager.WIFI_STATE_*.
	 */
	public int getWifiState() {
		return wifiManager.getWifiState();
	}

	public boolean isConnected() {
		NetworkInfo info = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		// No Wi-Fi network info counts as not connected.
		return info != null && info.isConnected();
	}
}
