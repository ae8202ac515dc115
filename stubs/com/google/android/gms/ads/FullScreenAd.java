/*
 * Stand-in for the AdMob SDK (an ad service, not rebuilt here): loads always succeed, shows are
 * logged with their unit id and report shown, then dismissed. No network is used.
 */
package com.google.android.gms.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

/**
 * What interstitial and app-open ads share: show() logs, then calls the callback set by then. An
 * ad shows once; showing it again reports a failure.
 */
public abstract class FullScreenAd {
    private final String adUnitId;
    private FullScreenContentCallback callback;
    private boolean shown;

    protected FullScreenAd(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    protected static void onMainLooper(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    public void setFullScreenContentCallback(FullScreenContentCallback callback) {
        this.callback = callback;
    }

    public void show(Activity activity) {
        if (shown) {
            onMainLooper(() -> {
                if (callback != null) callback.onAdFailedToShowFullScreenContent(new AdError());
            });
            return;
        }
        shown = true;
        Log.i("AdMob", "show " + adUnitId);
        onMainLooper(() -> {
            if (callback != null) {
                callback.onAdShowedFullScreenContent();
                callback.onAdDismissedFullScreenContent();
            }
        });
    }
}
