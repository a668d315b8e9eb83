/*
 * Byte counters that a running download updates in place.
 */
package app.wifi.booster;

/**
 * 下载进度
 */
public class DownloadProgress {

	public long finishedBytes;

	public long totalBytes;
}
