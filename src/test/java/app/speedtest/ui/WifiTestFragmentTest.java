/*
 * Robolectric tests of the speed-test page as hosted by MainActivity. launch points the page's
 * ping host and download URL at the local machine. Each test taps the start area, then drives the
 * page's handler and the main looper by hand, polling for work done on other threads. endRun idles
 * the looper for five seconds so that any run a test started reaches its stop before the next
 * test.
 */
package app.speedtest.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;

import app.wifi.booster.Downloader;
import app.wifi.booster.TrafficMonitor;

import com.shtiger.wifizq.R;
import com.shtiger.wifizq.booster.ui.MainActivity;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowTrafficStats;

@RunWith(RobolectricTestRunner.class)
public class WifiTestFragmentTest {

	private MainActivity activity;
	private WifiTestFragment page;
	/**
	 * A running total of received bytes handed to ShadowTrafficStats. sample raises it by one step
	 * at a time, so TrafficMonitor sees exactly that step as its difference.
	 */
	private int rxBytes = 1 << 20;

	@Before
	public void launch() {
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		page = (WifiTestFragment) activity.getSupportFragmentManager().findFragmentById(R.id.page);
		// Neither default host is reachable here: the runs stay on this machine.
		page.pingHost = "127.0.0.1";
		// Nothing listens on port 1, so tests that don't call serve get a failing download.
		page.speedTestUrl = "http://127.0.0.1:1/";
	}

	@After
	public void endRun() {
		// Lets five seconds of delayed messages run, so a run started by the test hits its
		// scheduled stop.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
	}

	@Test
	public void launchShowsResetPage() {
		assertEquals(View.GONE, page.adButton.getVisibility());
		assertEquals("0 kb/s", page.maxSpeedText.getText().toString());
		assertEquals("0 kb/s", page.avgSpeedText.getText().toString());
		assertEquals("0ms", page.delayText.getText().toString());
		assertEquals(View.GONE, page.overLayout.getVisibility());
		assertEquals(0, page.speedView.progress);
	}

	@Test
	public void tapChecksWifiBeforeTesting() {
		WifiManager wifi = activity.getSystemService(WifiManager.class);
		shadowOf(wifi).setWifiState(WifiManager.WIFI_STATE_DISABLED);
		// The checks are tried in order: disabled, enabling, and enabled but disconnected each
		// give their own toast. Only a connected network starts the run and changes the label.
		tapExpectingToast("请先开启WIFI");
		shadowOf(wifi).setWifiState(WifiManager.WIFI_STATE_ENABLING);
		tapExpectingToast("WiFi开启中请稍候");
		shadowOf(wifi).setWifiState(WifiManager.WIFI_STATE_ENABLED);
		setWifiNetwork(NetworkInfo.State.DISCONNECTED);
		tapExpectingToast("请先连接WiFi");
		setWifiNetwork(NetworkInfo.State.CONNECTED);
		page.startLayout.performClick();
		assertEquals("测速中···", page.testButtonText.getText().toString());
	}

	@Test
	public void runDownloadsFileAndShowsSpeeds() throws Exception {
		byte[] body = new byte[64 * 1024];
		HttpServer server = serve(body, body.length);
		try {
			startRun();
			ShadowTrafficStats.setTotalRxBytes(rxBytes);
			// Resets TrafficMonitor's base, which is static and may be left over from another
			// test, so the next sample reports only its own increment.
			TrafficMonitor.getTrafficBytes();
			sample(200);
			// Samples of 200 and 400 give a maximum of 400 and an average of (200 + 400) / 2 =
			// 300. The gauge shows the latest value.
			sample(400);
			assertEquals("400kb/s", page.maxSpeedText.getText().toString());
			assertEquals("300kb/s", page.avgSpeedText.getText().toString());
			assertEquals(400, page.speedView.progress);
			sample(1536);
			// From 1024 kb/s up the text switches to M/s: 1536 / 1024 = 1.5.
			assertEquals("1.5M/s", page.maxSpeedText.getText().toString());

			// fileData is set off the main thread, hence polling.
			await(() -> page.fileData != null);
			assertArrayEquals(body, page.fileData);
			assertEquals(body.length, page.downloadStats.finishedBytes);
			assertEquals(body.length, page.downloadStats.totalBytes);
			// A tap while a run is going only gives a toast.
			tapExpectingToast("测速已开始，请稍后!");
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void pingShowsAverageDelay() throws Exception {
		startRun();
		// The ping runs off the main thread. Once it is done, idling the looper handles the posted
		// 1003, which writes the delay text.
		await(() -> page.isPingDone);
		// 1003 is posted only for a parsed summary line.
		assertTrue(page.updateHandler.hasMessages(1003));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(page.delayText.getText().toString().matches("\\d+ms"));
	}

	@Test
	public void runEndsFiveSecondsOnWithResults() throws Exception {
		startRun();
		await(() -> Downloader.running);
		// Five seconds of looper time fire the stop scheduled as 1004. This clears
		// Downloader.running and isStarted, shows the result panel and restores the label.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertFalse(Downloader.running);
		assertFalse(page.isStarted);
		assertEquals(View.VISIBLE, page.overLayout.getVisibility());
		assertEquals("开始测速", page.testButtonText.getText().toString());
		assertEquals("测试异常，请切换网络后重试!", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void runEndsWhenFileLengthIsUnknown() throws Exception {
		// A length of 0 makes the server send the file in chunks, with no Content-Length.
		HttpServer server = serve(new byte[1024], 0);
		try {
			startRun();
			// A chunked reply makes getContentLengthLong return -1. The run must still end on
			// schedule.
			await(() -> page.fileData != null);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
			assertFalse(page.isStarted);
			assertEquals("开始测速", page.testButtonText.getText().toString());
		} finally {
			server.stop(0);
		}
	}

	/**
	 * Binding port 0 picks a free port. Any path gets body, and length goes out as the response
	 * length, where 0 means chunked. The caller must stop the server.
	 */
	private HttpServer serve(byte[] body, long length) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			exchange.sendResponseHeaders(200, length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		page.speedTestUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/file";
		return server;
	}

	private void setWifiNetwork(NetworkInfo.State state) {
		// Replaces the NetworkInfo the shadow ConnectivityManager returns for TYPE_WIFI.
		shadowOf(activity.getSystemService(ConnectivityManager.class)).setNetworkInfo(ConnectivityManager.TYPE_WIFI,
				ShadowNetworkInfo.newInstance(null, ConnectivityManager.TYPE_WIFI, 0, true, state));
	}

	private void tapExpectingToast(String text) {
		page.startLayout.performClick();
		assertEquals(text, ShadowToast.getTextOfLatestToast());
	}

	private void startRun() throws InterruptedException {
		// Downloader.running is static, so it is cleared first. That way a later await on it waits
		// for this run's download, not a value left over from an earlier test.
		Downloader.running = false;
		setWifiNetwork(NetworkInfo.State.CONNECTED);
		page.startLayout.performClick();
		// The sampler thread clears maxSpeed before it schedules the stop.
		await(() -> page.updateHandler.hasMessages(1004));
	}

	private void sample(int kb) {
		// kb * 1024 bytes, so TrafficMonitor's division by 1024 gives back exactly kb.
		rxBytes += kb * 1024;
		ShadowTrafficStats.setTotalRxBytes(rxBytes);
		// Queues one sampling message, which idle then runs on the main looper at once.
		page.updateHandler.sendEmptyMessage(1);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void await(BooleanSupplier condition) throws InterruptedException {
		// Up to 500 checks 20 ms apart, about ten seconds. The assertion after the loop fails the
		// test on timeout.
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
			Thread.sleep(20);
		}
		assertTrue(condition.getAsBoolean());
	}
}
