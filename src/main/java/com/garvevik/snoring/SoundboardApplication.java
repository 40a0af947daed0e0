/*
 * Stores the application context in NetworkChecker's static field as the app process starts.
 */
package com.garvevik.snoring;

import android.app.Application;

public class SoundboardApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        NetworkChecker.context = getApplicationContext();
    }
}
