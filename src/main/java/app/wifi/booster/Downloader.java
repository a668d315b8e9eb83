package app.wifi.booster;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 下载测速文件
 */
public class Downloader {

	public static String TAG = "Downloader";

	// Set false to stop a running download early.
	public static volatile boolean running;

	/**
	 * Fetches url, counting each chunk in progress; returns the bytes read, or null when the download fails.
	 */
	public static byte[] download(String url, DownloadProgress progress) {
		running = true;
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			try (InputStream in = connection.getInputStream()) {
				progress.totalBytes = connection.getContentLengthLong();
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buffer = new byte[8192];
				int count;
				while (running && (count = in.read(buffer)) != -1) {
					out.write(buffer, 0, count);
					progress.finishedBytes += count;
				}
				return out.toByteArray();
			} finally {
				connection.disconnect();
			}
		} catch (Exception e) {
			DebugLog.log(TAG, "download failed: " + e);
			return null;
		}
	}
}
