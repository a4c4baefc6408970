package com.solmedex.wobblemagic;

import android.app.Application;

import com.appbrain.AppBrain;
import com.startapp.android.publish.StartAppSDK;

public class MyApplication extends Application {
    public static final String mStartAppDevId = "YOUR_STARTAPP_DEV_ID";
    public static final String mStartAppAppId = "YOUR_STARTAPP_APP_ID";
    @Override
    public void onCreate() {
        // Application.onCreate runs before any activity, so both SDKs are set up once per process
        // here.
        super.onCreate();
        AppBrain.initApp(this);
        StartAppSDK.init(this, mStartAppDevId, mStartAppAppId, true);

    }
}
