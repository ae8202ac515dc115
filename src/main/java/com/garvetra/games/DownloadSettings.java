/*
 * Saves and reads the chosen download engine as an int preference: 0 selects the system
 * DownloadManager and 1 selects the Fetch library.
 */
package com.garvetra.games;

import android.app.Activity;

public class DownloadSettings {
    static final String DOWNLOAD_PREF_NAME = "download_mode";
    static final int DM_DOWNLOAD_MODE = 0;
    static final int FETCH_DOWNLOAD_MODE = 1;

    public static int getDownloadMode(Activity activity){
        return SharedPreferencesManager.getInt(activity, DOWNLOAD_PREF_NAME);
    }

    public static void setDownloadMode(Activity activity, int downloadMode){
        SharedPreferencesManager.setInt(activity, DOWNLOAD_PREF_NAME, downloadMode);
    }

}
