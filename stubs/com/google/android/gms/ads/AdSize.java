/*
 * Stand-in for the AdMob SDK (an ad service, not rebuilt here): loads always succeed, shows are
 * logged with their unit id and report shown, then dismissed. No network is used.
 */
package com.google.android.gms.ads;

public class AdSize {
    public static final AdSize BANNER = new AdSize(320, 50);
    public static final AdSize LARGE_BANNER = new AdSize(320, 100);

    private final int width;
    private final int height;

    public AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /** Height in dp. */
    public int getHeight() {
        return height;
    }
}
