/*
 * Runs a WiFi speed test screen. A tap on the start area checks the WiFi state and then starts
 * three background threads. One pings a host three times to read the average delay, one downloads
 * a test file into fileData while updating downloadStats, and one posts message code 1 every
 * second while isStarted holds. The handler turns these codes into UI work: 1 samples traffic and
 * redraws the speeds, 1003 shows the delay, 1004 ends the run five seconds after start, 0 waits
 * for the ping, and 1005 restores the start button. Fields such as isStarted, isPingDone,
 * delayResult and the speed totals are plain fields written by worker threads and read by the
 * handler.
 */
package app.speedtest.ui;

import app.wifi.booster.DebugLog;
import app.wifi.booster.DownloadProgress;
import app.wifi.booster.Downloader;
import app.wifi.booster.TrafficMonitor;
import app.wifi.booster.WifiHelper;

import app.sdk.ads.core.AdManager;
import app.sdk.ads.core.EventRegistry;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.shtiger.wifizq.R;
import com.shtiger.wifizq.booster.ui.MainActivity;
import com.shtiger.wifizq.booster.ui.MyView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class WifiTestFragment extends Fragment {

    public static String TAG = "WifiTestFragment";

    public MainActivity activity;

	public TextView testButtonText;
	public TextView maxSpeedText;
	public TextView avgSpeedText;
	public TextView delayText;
	public LinearLayout startLayout;
	public LinearLayout overLayout;
	public ImageButton adButton;
	public static WifiHelper wifiHelper;

	public MyView speedView;

	public String speedTestUrl = "http://openbox.mobilem.360.cn/index/d/sid/APP_ID";
	public String pingHost = "www.baidu.com";
	/**
	 * Created in bindViews, so it is null until the view is built, and filled by
	 * Downloader.download on a worker thread. Case 1004 reads finishedBytes and totalBytes from
	 * it.
	 */
	public DownloadProgress downloadStats = null;
	public byte[] fileData;

	/**
	 * "0ms" means no delay has been parsed yet, and the case 0 poller keeps waiting while it holds
	 * this value.
	 */
	public String delayResult = "0ms";

	//定义一个变量保存最新流量信息
	public long currentSpeed = 0;
	//定义一个变量保存平均网速
	public long avgSpeed = 0;
	//定义一个变量保存速度和
	public long sumSpeed = 0;
	//定义一个变量保存测试点
	public List<Long> speedSamples = new ArrayList<Long>();
	/**
	 * Set by the click handler before the threads start and cleared by case 1004, which also ends
	 * the sampler loop.
	 */
	public boolean isStarted;
	public boolean isPingDone = false;

	/**
	 * resetDisplay does not clear this; the sampler thread sets it to 0 at the start of each run.
	 */
	public long maxSpeed = 0;

	public static Context appContext;

	public static Context getAppContext() {
		return appContext;
	}

	/**
	 * 重置
	 */
	public final void resetDisplay() {

		// This needs bindViews to have run first, because it writes to the bound views.
		speedSamples.clear();
		currentSpeed = 0;
		avgSpeed = 0;
		sumSpeed = 0;
		delayResult = "0ms";
		maxSpeedText.setText(currentSpeed + " kb/s");
		avgSpeedText.setText(avgSpeed + " kb/s");
		overLayout.setVisibility(View.GONE);
		delayText.setText(delayResult);

		speedView.setProgress(0);

	}

	@SuppressLint("HandlerLeak")
	public Handler updateHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 0:
					DebugLog.log(TAG, "==== UPDATE_DNOE======");
					// While the ping is still running, a poller thread sleeps 1s and posts 1005 on
					// each pass until the delay arrives or the ping ends. If the ping ends at
					// 2.5s, 1005 is posted at 1s, 2s and 3s.
					if (!isPingDone) {
						new Thread() {
							public void run() {
								while (!isPingDone &&
										delayResult.equals("0ms")) {
									try {
										Thread.sleep(1000);
									} catch (InterruptedException e) {
										e.printStackTrace();
									}
									updateHandler.sendEmptyMessage(1005);
								}
							}
						}.start();
					} else {
						updateHandler.sendEmptyMessage(1005);
					}
					break;
				case 1003:
					DebugLog.log(TAG, "==== UPDATE_DELAY======");
					delayText.setText(delayResult);
					break;
				case 1004: {
					//强制结束
					DebugLog.log(TAG, "==== UPDATE_OVER====== #hadFinishedBytes=" + downloadStats.finishedBytes + " #totalBytes=" + downloadStats.totalBytes + " #isStart=" + isStarted);
					// totalBytes is -1 when the file's length is unknown.
					if ((downloadStats.totalBytes < 0 || downloadStats.finishedBytes <= downloadStats.totalBytes) && isStarted) {
						DebugLog.log(TAG, "timeout , colose");
						updateHandler.sendEmptyMessage(1);
						downloadStats.finishedBytes = 0;
						updateHandler.sendEmptyMessage(0);
						Downloader.running = false;
						isStarted = false;
						isPingDone = true;
					}
					break;
				}
				case 1005: {
					DebugLog.log(TAG, "==== UPDATE_FINSH======");
					overLayout.setVisibility(View.VISIBLE);
					//设置开始按钮的样式
					Drawable drawable = getAppContext().getResources().getDrawable(R.drawable.booster_btn_boder);
					startLayout.setBackgroundDrawable(drawable);
					testButtonText.setText("开始测速");
					// If maxSpeed is below 1, no positive sample came in during the run, so an
					// error toast is shown.
					if (maxSpeed < 1) {
						Toast.makeText(getAppContext(), "测试异常，请切换网络后重试!", Toast.LENGTH_SHORT).show();
					}
					break;
				}
				case 1:    //刷新网速
					DebugLog.log(TAG, "==== UPDATE_SPEED====== #maxNum=" + maxSpeed);
					if (!isStarted) {
						break;
					}
					currentSpeed = TrafficMonitor.getTrafficBytes();
					// Samples of zero or less are left out of the average, but currentSpeed still
					// goes into the maxSpeed check.
					if (currentSpeed > 0) {
						speedSamples.add(currentSpeed);
					}
					Log.i("a", "tem****" + currentSpeed);
					// The average is rebuilt from all stored samples on each tick: samples 400,
					// 600 and 1100 sum to 2100 and give 700. sumSpeed is then reset to zero.
					for (Long sample : speedSamples) {
						sumSpeed += sample;
					}
					if (speedSamples.size() > 0) {
						avgSpeed = sumSpeed / speedSamples.size();
					}
					sumSpeed = 0;

					//记录最大速度
					if (currentSpeed > maxSpeed) {
						maxSpeed = currentSpeed;
					}

					DecimalFormat df = new DecimalFormat("#.0");
					// Values above 1024 are divided by 1024 and shown with one decimal, so 1536
					// shows "1.5M/s", while exactly 1024 shows "1024kb/s".
					if (maxSpeed > 1024) {
						maxSpeedText.setText(df.format(maxSpeed / 1024.0) + "M/s");
					} else {
						maxSpeedText.setText(maxSpeed + "kb/s");
					}

					if (avgSpeed > 1024) {
						avgSpeedText.setText(df.format(avgSpeed / 1024.0) + "M/s");
					} else {
						avgSpeedText.setText(avgSpeed + "kb/s");
					}

					// The long is parsed from its decimal text, so a value above Integer.MAX_VALUE
					// throws NumberFormatException.
					speedView.setProgress(Integer.parseInt(maxSpeed + ""));
					break;
				default:
					break;
			}
		}


	};
	/**
	 * 隐藏广告
	 */
	public final void hideAd() {
		adButton.setVisibility(View.GONE);
	}
	/**
	 * 延迟测试：ping 三次并解析平均延迟
	 */
	public final void pingServer(){

		// This is cleared first so the case 0 poller waits for the current run.
		isPingDone = false;
		Process p = null;
		try {
			p = Runtime.getRuntime().exec("ping -c 3 " + pingHost);
			BufferedReader buf = new BufferedReader(new InputStreamReader(  
			        p.getInputStream()));  
  
			String str;
			while ((str = buf.readLine()) != null) {
				DebugLog.log(TAG, "#str=" + str);
				// 如果是在局域网内，可以尝试ping别的计算机，ping的内容换成IP更好
				if (str.contains("avg")) {
					int i = str.indexOf("/", 20);      // 找出第20个字符后出现的那个"/"的位置  
					int j = str.indexOf(".", i);      // 找出“/”后出现的那个"."的位置  
					delayResult = str.substring(i + 1, j);
					delayResult += "ms";
					DebugLog.log(TAG, "#delayNum=" + delayResult);
					updateHandler.sendEmptyMessage(1003);
				}
			}
			// isPingDone is set on both the normal and the exception path, so the case 0 poller
			// always has an exit.
			isPingDone = true;
		} catch (Exception e) {
			e.printStackTrace();
			isPingDone = true;
		} finally {
			// The finally block ends the ping process even when reading fails.
			if (p != null) {
				p.destroy();
			}
		}
	}

	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Only the first onCreate assigns these, and the static appContext then holds this
		// activity.
		if(activity == null){
			appContext = activity = (MainActivity) getActivity();
		}
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		//在onCreateView中register
		EventRegistry.register(this);
		// Inflate the layout for this fragment
		View v = inflater.inflate(R.layout.fragment_wifi_test,container, false);
		bindViews(v);
		hideAd();
		return v;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		//在onDestroy中unregister
		EventRegistry.unregister(this);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}

	@Override
	public void onPause() {
		super.onPause();
		//在onPause中unregister
		EventRegistry.unregister(this);
	}

	@Override
	public void onResume() {
		// Registration happens in both onCreateView and onResume, and unregistration in both
		// onPause and onDestroy.
		super.onResume();
		//在onResume中register
		EventRegistry.register(this);
	}


	@Override
	public void setUserVisibleHint(boolean isShow){
		DebugLog.log(TAG, "setUserVisibleHint==" + isShow);
		// The display is reset each time the fragment becomes visible, before the flag is passed
		// to the superclass.
		if(isShow){
			resetDisplay();
		}
		super.setUserVisibleHint(isShow);
	}
	/**
	 * 绑定控件
	 * 
	 */
	public final void bindViews(View view) {
		startLayout = view.findViewById(R.id.linLay_start_test);
		overLayout = view.findViewById(R.id.linlay_test_over);
		
		maxSpeedText = view.findViewById(R.id.tv_test_wifi_max_speed);
		avgSpeedText = view.findViewById(R.id.tv_test_wifi_avg_speed);

		testButtonText = view.findViewById(R.id.tv_test_btn);
		delayText = view.findViewById(R.id.tv_test_wifi_delay_speed);
		
		speedView = view.findViewById(R.id.myview_wifi_speed);
		adButton = view.findViewById(R.id.ad_btn);
		// The static wifiHelper is replaced on each view build and uses the appContext set in
		// onCreate.
		wifiHelper = new WifiHelper(appContext);
		downloadStats = new DownloadProgress();
		startLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The checks run in order: disabled, enabling, not connected, already running. A
				// test starts only on connected WiFi with no run in progress.
				if(wifiHelper.getWifiState() == WifiManager.WIFI_STATE_DISABLED){
					Toast.makeText(getAppContext(), "请先开启WIFI", Toast.LENGTH_SHORT).show();
				} else if(wifiHelper.getWifiState() == WifiManager.WIFI_STATE_ENABLING){
					Toast.makeText(getAppContext(), "WiFi开启中请稍候", Toast.LENGTH_SHORT).show();
				} else if(!wifiHelper.isConnected()){
					Toast.makeText(getAppContext(), "请先连接WiFi", Toast.LENGTH_SHORT).show();
				} else if(!isStarted){
					// isStarted is set before the threads start, so the sampler loop runs and any
					// further taps land in the toast branch.
					isStarted = true;
					//设置开始按钮的样式
					Drawable drawable = getAppContext().getResources().getDrawable(R.drawable.wifi_test_start_btn_boder);
					startLayout.setBackgroundDrawable(drawable);
					testButtonText.setText("测速中···");
					resetDisplay();
					//延迟测试
					new Thread() {
						public void run() {
							Log.i("开始", "**********开始  延迟测试*******");
							pingServer();
						}
					}.start();
					//读取文件内容
					new Thread() {
						public void run() {
							Log.i("开始", "**********开始  ReadFile*******");
							// This call blocks until the download ends or case 1004 clears
							// Downloader.running.
							fileData = Downloader.download(speedTestUrl, downloadStats);
						}
					}.start();

					//取得速度信息
					new Thread() {
						public void run() {

							maxSpeed = 0;
							// This schedules the five-second limit, so a run gets about five
							// one-second samples.
							updateHandler.sendEmptyMessageDelayed(1004, 5 * 1000);
							Log.i("开始", "**********开始  netWorkSpeedInfo1*******");
							// The loop checks the flag only after each sleep, so one more code 1
							// may be posted after 1004 clears isStarted.
							while (isStarted) {
								try {
									Thread.sleep(1000);
									// 设置一个变量获取应用的流量信息,send出去
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
								updateHandler.sendEmptyMessage(1);

							}
						}
					}.start();
				} else {
					Toast.makeText(getAppContext(), "测速已开始，请稍后!", Toast.LENGTH_SHORT).show();
				}
			}
		});
	}
	
	public WifiTestFragment() {
		// The listener is built but never attached to a view
		new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				AdManager.getInstance().showAd(1, getActivity(), null, null, null);
			}
		};
	}
}
