// Stand-in for the StartApp ad SDK: no ad server here, nothing is shown.
// It only remembers the mode last asked for, so a run or test can see it.
package com.startapp.android.publish;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

public class StartAppAd {
	public enum AdMode {
		OFFERWALL
	}

	private AdMode mLoadedMode;

	// An Activity's field initializer passes itself before it has a base context: nothing is read.
	public StartAppAd(Context context) {
	}

	public static void showSplash(Activity activity, Bundle savedInstanceState) {
	}

	public void onResume() {
	}

	public void onPause() {
	}

	public void showAd() {
	}

	public void loadAd(AdMode mode) {
		mLoadedMode = mode;
	}

	/** The mode passed to the last loadAd, or null if none. */
	public AdMode getLoadedMode() {
		return mLoadedMode;
	}
}
