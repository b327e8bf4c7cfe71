package com.dallalor.source;

import android.app.Application;

import com.google.android.exoplayer2.util.Util;

public class MainApplication extends Application {
    /** Sent with every Syncbak request and every request of the player. */
    public static String userAgent;

    @Override
    public void onCreate() {
        super.onCreate();
        userAgent = Util.getUserAgent(this, getString(R.string.app_name));
    }
}
