/*
 * Keeps at most one loaded app-open ad and shows it on the activity that most recently started or
 * resumed, each time the process lifecycle reaches ON_START. The constructor registers for
 * activity callbacks and the process lifecycle, then starts the first load. The load callback
 * fills appOpenAd. onStart takes the ad, clears the field and shows it, and closing or failing to
 * show starts the next load. currentActivity is shared between the activity callbacks and onStart,
 * so a loaded ad waits until some activity is known.
 */
package com.garvetra.games;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.appopen.AppOpenAd;

/**
 * Keeps one app-open ad of AdsController.APP_OPEN_UNIT_ID loaded and shows it on the activity in
 * front each time the process comes to the foreground. ON_START reaches onStart through
 * AppOpenManager_LifecycleAdapter.
 */
public class AppOpenManager implements LifecycleObserver, Application.ActivityLifecycleCallbacks {

    private final Application application;
    /**
     * Null before the first load finishes, after a failed load, and from the moment onStart takes
     * the ad. Only the load callback sets it.
     */
    private AppOpenAd appOpenAd;
    /**
     * Set from the activity callbacks and cleared only when this same activity is destroyed.
     */
    private Activity currentActivity;

    public AppOpenManager(Application application) {
        this.application = application;
        application.registerActivityLifecycleCallbacks(this);
        // ProcessLifecycleOwner sends ON_START when the process as a whole comes to the
        // foreground, not when each activity starts.
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);
        fetchAd();
    }

    public void fetchAd() {
        // Each call starts an independent load that overwrites the field when it answers, so a
        // success followed by a failure leaves no ad.
        AppOpenAd.load(application, AdsController.APP_OPEN_UNIT_ID, new AdRequest.Builder().build(),
                new AppOpenAd.AppOpenAdLoadCallback() {
                    @Override
                    public void onAdLoaded(AppOpenAd ad) {
                        appOpenAd = ad;
                    }

                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        appOpenAd = null;
                    }
                });
    }

    /**
     * The ad is used once: it is dropped when shown and a new one is fetched after it closes.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    public void onStart() {
        // With no ad or no activity the start passes with no effect, and nothing is kept to show
        // later.
        if (appOpenAd == null || currentActivity == null) return;

        AppOpenAd ad = appOpenAd;
        // Cleared before showing, so another ON_START during the ad finds null and cannot show the
        // same ad a second time.
        appOpenAd = null;
        ad.show(currentActivity);
        ad.setFullScreenContentCallback(new FullScreenContentCallback() {
            @Override
            public void onAdDismissedFullScreenContent() {
                fetchAd();
            }

            @Override
            public void onAdFailedToShowFullScreenContent(AdError adError) {
                fetchAd();
            }
        });
    }

    @Override
    public void onActivityStarted(@NonNull Activity activity) {
        currentActivity = activity;
    }

    @Override
    public void onActivityResumed(@NonNull Activity activity) {
        currentActivity = activity;
    }

    @Override
    public void onActivityDestroyed(@NonNull Activity activity) {
        // Only the tracked activity clears the reference; destroying any other activity leaves it
        // unchanged.
        if (currentActivity == activity) currentActivity = null;
    }

    @Override
    public void onActivityCreated(@NonNull Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityPaused(@NonNull Activity activity) {
    }

    @Override
    public void onActivityStopped(@NonNull Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {
    }
}
