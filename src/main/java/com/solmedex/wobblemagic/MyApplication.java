/*
 * Sets up the two third-party SDKs once per process, before any activity starts, passing the
 * publishing SDK the developer and app IDs below.
 */
package com.solmedex.wobblemagic;

import android.app.Application;

import com.appbrain.AppBrain;
import com.startapp.android.publish.StartAppSDK;

public class MyApplication extends Application {
    public static final String STARTAPP_DEV_ID = "YOUR_STARTAPP_DEV_ID";
    public static final String STARTAPP_APP_ID = "YOUR_STARTAPP_APP_ID";
    @Override
    public void onCreate() {
        super.onCreate();
        AppBrain.initApp(this);
        StartAppSDK.init(this, STARTAPP_DEV_ID, STARTAPP_APP_ID, true);

    }
}
