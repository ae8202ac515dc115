package com.garvetra.games;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;

import androidx.appcompat.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    @Test
    public void launchShowsTitleAndLoadsHome() {
        AdsController.REMOTE_CONFIGS_URL = "http://127.0.0.1:1/config";
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);

        assertEquals("Garvetra Games", ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle().toString());
        assertEquals("https://app.site.example", shadowOf((WebView) activity.findViewById(R.id.webviewPrincipal)).getLastLoadedUrl());
        assertEquals(View.GONE, activity.findViewById(R.id.second_splash).getVisibility());
    }
}
