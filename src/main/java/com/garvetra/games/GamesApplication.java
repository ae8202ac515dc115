package com.garvetra.games;

import android.app.Application;

/**
 * Starts the app-open ad manager once per process.
 */
public class GamesApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        new AppOpenManager(this);
    }
}
