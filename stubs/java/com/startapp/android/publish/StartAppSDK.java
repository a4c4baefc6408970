// Stand-in for the StartApp ad SDK: no ad server here, so init has nothing to set up.
package com.startapp.android.publish;

import android.content.Context;

public final class StartAppSDK {
	private StartAppSDK() {
	}

	public static void init(Context context, String devId, String appId, boolean returnAds) {
	}
}
