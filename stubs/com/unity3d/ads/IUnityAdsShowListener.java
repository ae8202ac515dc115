/*
 * Stand-in for the Unity Ads SDK (an ad service, not rebuilt here): loads always succeed, shows
 * are logged with their placement id and report start, then complete. No network is used.
 */
package com.unity3d.ads;

public interface IUnityAdsShowListener {
    void onUnityAdsShowFailure(String placementId, UnityAds.UnityAdsShowError error, String message);

    void onUnityAdsShowStart(String placementId);

    void onUnityAdsShowClick(String placementId);

    void onUnityAdsShowComplete(String placementId, UnityAds.UnityAdsShowCompletionState state);
}
