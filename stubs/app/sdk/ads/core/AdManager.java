// Stand-in of the ad SDK, which can't be had here: it shows no ad.
package app.sdk.ads.core;

import android.app.Activity;

public class AdManager {

	private static final AdManager INSTANCE = new AdManager();

	public static AdManager getInstance() {
		return INSTANCE;
	}

	public void showAd(int type, Activity activity, Object container, Object listener, Object extra) {
	}
}
