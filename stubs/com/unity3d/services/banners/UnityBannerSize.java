/*
 * Stand-in for the Unity Ads SDK (an ad service, not rebuilt here): loads always succeed, shows
 * are logged with their placement id and report start, then complete. No network is used.
 */
package com.unity3d.services.banners;

import android.content.Context;

public class UnityBannerSize {
    private final int width;
    private final int height;

    public UnityBannerSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /** The standard 320 x 50 dp banner. */
    public static UnityBannerSize getDynamicSize(Context context) {
        return new UnityBannerSize(320, 50);
    }

    public int getHeight() {
        return height;
    }
}
