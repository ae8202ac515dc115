/*
 * Keeps the app-wide ad settings: which ad network is active, the placement ids, and a per-process
 * cap on post-download interstitials. getRemoteConfigs first restores the network saved in shared
 * preferences. It then fetches a JSON config over HTTP and, on success, takes its "ads" value as
 * the active network and saves it. It calls the listener only when that value differs from the one
 * active before the fetch. Other classes read ADS_NETWORK each time they choose between the AdMob
 * and Unity code paths.
 */
package com.garvetra.games;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.android.volley.VolleyError;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class AdsController {
    /*UNITY*/
    static final boolean UNITY_TEST = false;
    static final String UNITY_GAME_ID = "YOUR_UNITY_GAME_ID";
    static final String UNITY_INTERSTITIAL_ID = "Interstitial_Android";
    static final String UNITY_BANNER_ID = "Banner_Android";

    static final String APP_OPEN_UNIT_ID = "YOUR_APP_OPEN_UNIT_ID";


    static final boolean SHOW_ADS = true;
    static final String ADS_NETWORK_KEY = "ads_network_key";
    static final String ADS_NETWORK_ADMOB = "admob";
    static final String ADS_NETWORK_UNITY = "unity";
    /**
     * Mutable and shared: it starts as AdMob, may be replaced by the saved value, and is replaced
     * again by the fetched one.
     */
    static String ADS_NETWORK = ADS_NETWORK_ADMOB;

    /**
     * Where the remote config is fetched from; a run or test may point it at this machine.
     */
    static String REMOTE_CONFIGS_URL = "https://app.config-host.example/igames_novo_configs.txt";

    interface RemoteConfigsListener{
        void onChanges();
    }

    static void getRemoteConfigs(final Context context, RemoteConfigsListener onChanges){
        // The context is cast to Activity, so callers must pass an Activity. The literal string
        // "null" is treated as "nothing saved yet".
        String savedNetwork = SharedPreferencesManager.get((Activity) context, ADS_NETWORK_KEY);
        if (!savedNetwork.equals("null"))
            ADS_NETWORK = savedNetwork;

        HttpRequest httpRequest = new HttpRequest(context);
        httpRequest.fetch(REMOTE_CONFIGS_URL, HttpRequest.GET,
                new HashMap<String, String>(), "SERVERS", new HttpRequestOnEvent() {
                    @Override
                    public void onSuccess(String result) {
                        try {
                            JSONObject jsonObject = new JSONObject(result);
                            // The new value is compared with the network restored above. Example:
                            // saved "admob" and a fetched "unity" gives changed = true and the
                            // listener fires; a fetched "admob" saves the value again but stays
                            // silent. If the "ads" key is missing, getString throws here, and the
                            // catch leaves both ADS_NETWORK and the preference unchanged.
                            boolean changed = !jsonObject.getString("ads").equals(ADS_NETWORK);
                            Log.d("NETWORK_ADS", jsonObject.getString("ads"));
                            ADS_NETWORK = jsonObject.getString("ads");
                            SharedPreferencesManager.set((Activity) context, ADS_NETWORK_KEY, ADS_NETWORK);
                            if (changed){
                                Log.d("CHANGEDDD", "ss");
                                onChanges.onChanges();
                            }


                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onError(VolleyError error) {

                    }
                });
    }


    static final int SHOW_POST_INTERSTITIAL_TIMES = 4;
    /**
     * Static, so the cap is shared by every caller in the process.
     */
    static int postInterstitialShowed = 0;


    static boolean canShowPostInterstitial(){
        // With a limit of 4 the method returns true four times (counts 0 to 3) and false after
        // that. The count resets only when the process restarts.
        if (postInterstitialShowed < SHOW_POST_INTERSTITIAL_TIMES){
            postInterstitialShowed += 1;
            return true;
        } else {
            return false;
        }
    }

}
