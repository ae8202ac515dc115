/*
 * Screen that lists saved games in a three-column grid and shows ads for whichever network
 * AdsController.ADS_NETWORK names. onCreate clears the static downloadsList, parses the
 * "downloads" JSON array from shared preferences into DownloadModel entries, and hands the list to
 * a DownloadsAdapter. It also starts a banner and an interstitial load. Static fields for the
 * list, the adapter, the last created instance and the loaded interstitial let other classes call
 * deleteDownload, updateDownloadList and showPostInterstitialAds without a reference to this
 * screen. Because onCreate sets those fields, an instance must have been created before the static
 * helpers are used. Deleting removes the file, the DownloadManager or Fetch entry and the saved
 * record, then refreshes the adapter.
 */
package com.garvetra.games;

import android.app.Activity;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.tonyodev.fetch2.Download;
import com.tonyodev.fetch2.Fetch;
import com.tonyodev.fetch2.FetchConfiguration;
import com.unity3d.ads.IUnityAdsLoadListener;
import com.unity3d.ads.IUnityAdsShowListener;
import com.unity3d.ads.UnityAds;
import com.unity3d.services.banners.BannerErrorInfo;
import com.unity3d.services.banners.BannerView;
import com.unity3d.services.banners.UnityBannerSize;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DownloadsActivity extends AppCompatActivity {
    private RecyclerView RVDownloads;
    /**
     * Static, so it outlives each instance. onCreate clears and refills it, and
     * deleteDownloadDirect replaces it with the list it has just saved.
     */
    static List<DownloadModel> downloadsList = new ArrayList<>();
    private Toolbar toolbar;
    static boolean hasUnzippingGame = false;
    static DownloadsAdapter adapter;
    /**
     * Set at the end of onCreate. The static ad code shows ads on it and reloads them through it.
     */
    static DownloadsActivity downloadsActivity;
    /**
     * Holds the latest loaded AdMob interstitial. It is null until a load succeeds and is set back
     * to null after a failed load.
     */
    static InterstitialAd downloadsInterstitialAd;
    private LinearLayout adContainerView;
    private AdView adView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_downloads);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            View decorView = this.getWindow().getDecorView();
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }

        // Without this clear, reopening the screen would append every saved entry again to the
        // static list.
        DownloadsActivity.downloadsList.clear();

        RVDownloads = findViewById(R.id.rv_downloads);
        toolbar = findViewById(R.id.toolbar);
        adContainerView = findViewById(R.id.ad_banner_container);

        // The network named at this moment decides which SDK is asked for ads. The banner load
        // callbacks check ADS_NETWORK again before attaching a view.
        showBannerAds();
        loadInterstitial();

        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("MEUS JOGOS");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(v -> {
            finish();
        });


        MainActivity.checkPermissions(this);
        JSONArray jArray;

        try {
                String savedDownloads = SharedPreferencesManager.get(this, "downloads");
                // The literal string "null" means no downloads were ever saved, and this branch
                // shows the same "no games" toast as an empty array.
                if (!savedDownloads.equals("null")){
                    jArray = new JSONArray(savedDownloads);

                    if (jArray.length() > 0) {
                        // Writes the parsed array back in JSONArray's compact string form.
                        SharedPreferencesManager.set(this, "downloads", jArray.toString());
                        Log.d("JOGOS", savedDownloads);

                        // Each entry must have all eight keys. A missing key throws JSONException,
                        // which ends the loop and keeps only the entries read before it.
                        for (int i = 0; i < jArray.length(); i++) {
                            JSONObject downloadObject = jArray.getJSONObject(i);
                            DownloadsActivity.downloadsList.add(new DownloadModel(downloadObject.getString("name"),
                                    downloadObject.getLong("size"), downloadObject.getLong("id"), downloadObject.getBoolean("extracted"),
                                    downloadObject.getString("date"), downloadObject.getString("pack_name"),
                                    downloadObject.getString("download_url"), downloadObject.getString("apk_name")));
                        }
                    } else {
                        Toast.makeText(this, "Sem jogos!", Toast.LENGTH_LONG).show();
                    }
                } else{
                    Toast.makeText(this, "Sem jogos!", Toast.LENGTH_LONG).show();
                }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Uses three columns; the adapter shares the static list, so later changes to that list
        // show up after notifyDataSetChanged.
        RVDownloads.setLayoutManager(new GridLayoutManager(this, 3));
        adapter = new DownloadsAdapter(this, DownloadsActivity.downloadsList);
        RVDownloads.setAdapter(adapter);

        downloadsActivity = this;
    }


    /**
     * Shows a confirmation dialog for one download. The size and name come from the saved list
     * entry found by the item's id, so the item must be present in that saved list. Confirming
     * calls deleteDownloadDirect with the same item.
     */
    static void deleteDownload(final Context context, final DownloadModel item){

            List<DownloadModel> downloads = DownloadsAdapter.getDownloadsList((Activity) context);
            int downloadIndex = DownloadsAdapter.getDownloadIndex(item.getDownloadId(), context);

            DownloadModel download = downloads.get(downloadIndex);
            final Dialog dialog = new Dialog(context, android.R.style.Theme_Dialog);

            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.dialog_delete_download);
            dialog.setCanceledOnTouchOutside(true);
            TextView info = dialog.findViewById(R.id.info);
            TextView name = dialog.findViewById(R.id.name);
            RelativeLayout cancelDownload = dialog.findViewById(R.id.cancelDownload);
            RelativeLayout delete = dialog.findViewById(R.id.delete);

            info.setText("tamanho: " + Formatter.formatShortFileSize(context, download.getSize()));
            name.setText(formatDownloadName(download.getName()));

            cancelDownload.setOnClickListener(v -> {
                dialog.dismiss();
            });

            delete.setOnClickListener(v -> {
                dialog.dismiss();
                deleteDownloadDirect(context, item);
            });

            dialog.getWindow().setGravity(Gravity.CENTER);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // This later call overrides the earlier setCanceledOnTouchOutside(true), so a tap
            // outside does not dismiss the dialog.
            dialog.setCanceledOnTouchOutside(false);
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);

            dialog.show();
    }

    /**
     * The file path is chosen from the current download mode, not from the mode the download was
     * made with. DownloadManager mode uses IGAMES_DIR and Fetch mode uses IGAMES_DIR_FETCH.
     */
    static void deleteDownloadDirect(Context context, DownloadModel download){
        DownloadManager downloadManager = (DownloadManager) context.getSystemService(DOWNLOAD_SERVICE);
        Activity activity = (Activity) context;
        List<DownloadModel> downloads = DownloadsAdapter.getDownloadsList(activity);
        int downloadIndex = DownloadsAdapter.getDownloadIndex(download.getDownloadId(), context);

        String downloadPath = DownloadsAdapter.IGAMES_DIR + "/" + download.getName();

        if (DownloadSettings.getDownloadMode(activity) == DownloadSettings.FETCH_DOWNLOAD_MODE)
            downloadPath = DownloadsAdapter.IGAMES_DIR_FETCH + "/" + download.getName();

        File downloadedFile = new File(downloadPath);

        // A missing file is skipped, and the result of delete() is not checked.
        if (downloadedFile.exists()){
            downloadedFile.delete();
        }

        // DownloadManager.remove also stops the download if it is running and deletes any file it
        // wrote.
        if (DownloadSettings.getDownloadMode(activity) == DownloadSettings.DM_DOWNLOAD_MODE){
            downloadManager.remove(download.getDownloadId());
        } else {
            FetchConfiguration fetchConfiguration = new FetchConfiguration.Builder(context)
                    .setDownloadConcurrentLimit(10)
                    .build();

            Fetch fetch = Fetch.Impl.getInstance(fetchConfiguration);

            // Removed at once, before a re-download enqueues a request with the same id.
            fetch.remove((int) download.getDownloadId());
        }

        // The entry is removed by index from the freshly read saved list, and that list is saved
        // before the static list and the adapter are refreshed.
        downloads.remove(downloadIndex);
        DownloadsAdapter.saveDownloads(activity, downloads);
        downloadsList = downloads;
        adapter.updateList();
        adapter.notifyDataSetChanged();
    }

    /**
     * Refreshes only when a saved list exists. It relies on the static adapter set by onCreate.
     */
    static void updateDownloadList(Context context){
        if (DownloadsAdapter.getDownloadsList((Activity) context) != null) {
            adapter.updateList();
            adapter.notifyDataSetChanged();
        }

    }

    /**
     * With AdMob, an ad is shown only if one is loaded and canShowPostInterstitial still allows
     * it. Example: the fifth call with a loaded ad shows nothing, because the cap of 4 is used up.
     * With Unity, the ad is shown whenever the placement is ready.
     */
    public static void showPostInterstitialAds(){

        if (AdsController.ADS_NETWORK.equals(AdsController.ADS_NETWORK_ADMOB)){
            if(downloadsInterstitialAd != null){
                // The counter is checked only when an ad is loaded, so calls made while no ad is
                // ready do not use up any of the four shows.
                if (AdsController.canShowPostInterstitial()){
                    downloadsInterstitialAd.show(downloadsActivity);
                    // Set after show(). A shown ad is spent, so a fresh one is loaded for the next call.
                    downloadsInterstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                        @Override
                        public void onAdDismissedFullScreenContent() {
                            downloadsActivity.loadInterstitial();
                        }

                        @Override
                        public void onAdFailedToShowFullScreenContent(AdError adError) {
                            downloadsActivity.loadInterstitial();
                        }

                        @Override
                        public void onAdShowedFullScreenContent() {
                        }
                    });
                }

            } else {
                Log.d("TAG", "The interstitial ad wasn't ready yet.");
            }
        } else {
            // The Unity branch does not consult the post-interstitial cap.
            if (UnityAds.isReady(AdsController.UNITY_INTERSTITIAL_ID)) {
                UnityAds.show(downloadsActivity, AdsController.UNITY_INTERSTITIAL_ID, new IUnityAdsShowListener() {
                    @Override
                    public void onUnityAdsShowFailure(String placementId, UnityAds.UnityAdsShowError unityAdsShowError, String message) {

                    }

                    @Override
                    public void onUnityAdsShowStart(String placementId) {

                    }

                    @Override
                    public void onUnityAdsShowClick(String placementId) {

                    }

                    @Override
                    public void onUnityAdsShowComplete(String placementId, UnityAds.UnityAdsShowCompletionState state) {

                    }
                });
            }
        }
    }

    /**
     * Loads an interstitial for the active network. On any load failure it calls itself again
     * right away, so it keeps retrying until a load succeeds.
     */
    public void loadInterstitial(){

        if (AdsController.ADS_NETWORK.equals(AdsController.ADS_NETWORK_ADMOB)){
            AdRequest adRequest = new AdRequest.Builder().build();
            InterstitialAd.load(this, getString(R.string.admob_interstitial), adRequest,
                    new InterstitialAdLoadCallback() {
                        @Override
                        public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
                            downloadsInterstitialAd = interstitialAd;
                            Log.i("AD", "onAdLoaded");
                        }

                        @Override
                        public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                            // Handle the error
                            loadInterstitial();
                            // InterstitialAd.load is asynchronous, so the retry started on the
                            // line above stores its result later, after this null assignment.
                            downloadsInterstitialAd = null;
                        }
                    });
        } else {
            UnityAds.load(AdsController.UNITY_INTERSTITIAL_ID, new IUnityAdsLoadListener() {
                @Override
                public void onUnityAdsAdLoaded(String placementId) {
                    Log.d("UNITY_AD", "onAdLoaded");
                }

                @Override
                public void onUnityAdsFailedToLoad(String placementId, UnityAds.UnityAdsLoadError error, String message) {
                    Log.d("UNITY_AD", "errorToLoad");
                    loadInterstitial();
                }
            });
        }


    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.download_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // The settings item opens DownloadSettingsActivity; the superclass call still runs for
        // every item.
        if (item.getItemId() == R.id.settings){

            Intent downloadSettingsActivity = new Intent(this, DownloadSettingsActivity.class);
            startActivity(downloadSettingsActivity);

        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Every ".zip" and ".apk" is removed, not only a trailing one, and underscores become spaces.
     * Example: "Super_Game_2.zip" becomes "Super Game 2".
     */
    static String formatDownloadName(String downloadName){
        String gameName = downloadName.replace(".zip", "");
        gameName = gameName.replace(".apk", "");

        String []partsGameName = gameName.split("_");
        return TextUtils.join(" ", partsGameName);
    }

    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    /**
     * Uses the system display density and truncates. Example: 50 dp at density 3 gives 150 px, and
     * 51 dp at density 2.625 gives 133 px.
     */
    public static int dpToPx(int dp) {
        return (int)(dp * Resources.getSystem().getDisplayMetrics().density);
    }

    public int pxToDp(int px) {
        // Uses the logical density. Example: 1920 px at density 3 gives 640.
        return Math.round(px / getResources().getDisplayMetrics().density);
    }

    public int getScreenHeight() {
        return Resources.getSystem().getDisplayMetrics().heightPixels;
    }

    public void showBannerAds(){

        if (AdsController.ADS_NETWORK.equals(AdsController.ADS_NETWORK_ADMOB)){
            int adH;

            // Screens at least 720 dp tall get LARGE_BANNER and others get BANNER. Example: 1920
            // px at density 3 is 640 dp, so BANNER is used.
            if (pxToDp(getScreenHeight()) >= 720){
                adH = AdSize.LARGE_BANNER.getHeight();
            } else {
                adH = AdSize.BANNER.getHeight();
            }

            ViewGroup.LayoutParams lp = adContainerView.getLayoutParams();
            // Changes the container's existing layout params in place so its height matches the
            // chosen ad size in pixels.
            lp.height = DownloadsActivity.dpToPx(adH);

            adView = new AdView(this);
            adView.setAdUnitId(getString(R.string.admob_banner));

            // Repeats the same height test, so the ad size always matches the container height set
            // above.
            if (pxToDp(getScreenHeight()) >= 720){
                adView.setAdSize(AdSize.LARGE_BANNER);
            } else {
                adView.setAdSize(AdSize.BANNER);
            }

            adView.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    // Attaches the banner only if AdMob is still the active network when the ad
                    // finishes loading.
                    if (AdsController.ADS_NETWORK.equals(AdsController.ADS_NETWORK_ADMOB)){
                        adContainerView.removeAllViews();
                        adContainerView.addView(adView);
                    }
                }
            });

            AdRequest adRequest = new AdRequest.Builder()
                    .build();
            adView.loadAd(adRequest);
        } else {
            BannerView bottomBanner = new BannerView(
                    this, AdsController.UNITY_BANNER_ID, UnityBannerSize.getDynamicSize(this));

            Log.d("UNITY_AD", bottomBanner.getSize().getHeight() + "");

            ViewGroup.LayoutParams lp = adContainerView.getLayoutParams();
            // The Unity banner's dynamic height in dp is converted to pixels so the container fits
            // it.
            lp.height = DownloadsActivity.dpToPx(bottomBanner.getSize().getHeight());
            adContainerView.setLayoutParams(lp);
            // Set the listener for banner lifecycle events:
            bottomBanner.setListener(new BannerView.IListener() {
                @Override
                public void onBannerLoaded(BannerView bannerView) {
                    Log.d("UNITY_AD", "carregado");
                    // Attaches the banner only if Unity is still the active network when it loads.
                    if (AdsController.ADS_NETWORK.equals(AdsController.ADS_NETWORK_UNITY)) {
                        adContainerView.removeAllViews();
                        adContainerView.addView(bannerView);
                    }
                }

                @Override
                public void onBannerClick(BannerView bannerView) {

                }

                @Override
                public void onBannerFailedToLoad(BannerView bannerView, BannerErrorInfo errorInfo) {
                    // On failure nothing is added, so the container keeps the height set above but
                    // shows no banner.
                    Log.d("UNITY_AD", "falha");

                }

                @Override
                public void onBannerLeftApplication(BannerView bannerView) {

                }
            });

            bottomBanner.load();
        }
    }

}
