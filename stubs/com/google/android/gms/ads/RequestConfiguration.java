/*
 * Stand-in for the AdMob SDK (an ad service, not rebuilt here): loads always succeed, shows are
 * logged with their unit id and report shown, then dismissed. No network is used.
 */
package com.google.android.gms.ads;

import java.util.List;

public class RequestConfiguration {
    public static class Builder {
        /** Test devices only matter to the real service. */
        public Builder setTestDeviceIds(List<String> testDeviceIds) {
            return this;
        }
    }
}
