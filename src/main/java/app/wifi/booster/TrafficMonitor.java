package app.wifi.booster;

import android.net.TrafficStats;

/**
 * 流量监控：两次调用之间设备收到的流量 (KB)
 */
public class TrafficMonitor {

	public static long lastRxBytes = -1;

	public static synchronized long getTrafficBytes() {
		long rxBytes = TrafficStats.getTotalRxBytes();
		// The first call only takes the base.
		long receivedKb = lastRxBytes < 0 ? 0 : (rxBytes - lastRxBytes) / 1024;
		lastRxBytes = rxBytes;
		return receivedKb;
	}
}
