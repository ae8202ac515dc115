/*
 * Stand-in for the Unity Ads SDK (an ad service, not rebuilt here): loads always succeed, shows
 * are logged with their placement id and report start, then complete. No network is used.
 */
package com.unity3d.services.banners;

public class BannerErrorInfo {
}
