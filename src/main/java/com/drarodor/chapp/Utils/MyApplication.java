/*
 * Application subclass that enables multidex and initialises Joda-Time's Android time zone data
 * when the process starts.
 */
package com.drarodor.chapp.Utils;

import android.support.multidex.MultiDex;
import android.support.multidex.MultiDexApplication;

import net.danlew.android.joda.JodaTimeAndroid;

public class MyApplication extends MultiDexApplication {

    @Override
    public void onCreate() {
        super.onCreate();
        MultiDex.install(this);
        JodaTimeAndroid.init(this);
    }

}
