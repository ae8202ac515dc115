/*
 * Shows the site in a WebView and surrounds it with banner and interstitial ads from the network
 * named by AdsController.ADS_NETWORK. It also turns WebView downloads into a confirm-then-enqueue
 * flow. onCreate wires the views, ads, WebViewClient and listeners, then loads either a URL handed
 * in by a push notification or the site home. Every third link followed inside the site triggers
 * the post interstitial. The static onDownload path checks the saved download list, enqueues
 * through the system DownloadManager or Fetch according to DownloadSettings, and records the
 * entry. It then shows an interstitial before opening DownloadsActivity. The static loadingDialog
 * is created in onCreate and must exist before any navigation or download reaches it.
 */
package com.garvetra.games;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.format.Formatter;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.URLUtil;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.onesignal.OSNotificationOpenedResult;
import com.onesignal.OneSignal;
import com.tonyodev.fetch2.Fetch;
import com.tonyodev.fetch2.FetchConfiguration;
import com.tonyodev.fetch2.NetworkType;
import com.tonyodev.fetch2.Priority;
import com.tonyodev.fetch2.Request;
import com.unity3d.ads.IUnityAdsLoadListener;
import com.unity3d.ads.IUnityAdsShowListener;
import com.unity3d.ads.UnityAds;
import com.unity3d.services.banners.BannerErrorInfo;
import com.unity3d.services.banners.BannerView;
import com.unity3d.services.banners.UnityBannerSize;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity{

    /**
     * Every URL whose load starts is appended here and nothing removes entries, so the list grows
     * by one per page start for the life of the activity.
     */
    private List<String> paths = new ArrayList<>();
    private InterstitialAd postInterstitialAd;
    /**
     * Together with postInterstitialOpened this forms a cycle counter. Each in-site link
     * increments the count, and reaching 3 resets it to 0 and shows the post interstitial. So
     * links 1 and 2 show nothing, link 3 shows an ad, and link 6 shows the next one.
     */
    private int showPostInterstitialEveryTimes = 3;
    private int postInterstitialOpened = 0;
    /**
     * Assigned near the end of onCreate, so it holds the most recently created instance and is
     * null before the first onCreate finishes.
     */
    static MainActivity mainActivity;
    private LinearLayout adContainerView;
    private AdView adView;

    /**
     * Static so the static onDownload and gameAlreadyInstalledDialog can dismiss it without an
     * instance. It is only created by setupLoading, so calling those before onCreate fails.
     */
    static Dialog loadingDialog;

    private RelativeLayout pageLoading;
    private ProgressBar loading;
    private WebView webviewPrincipal;
    /**
     * Decides what back does (exit or return home) and whether the toolbar shows the up arrow. It
     * is set in shouldOverrideUrlLoading, onBackPressed and the toolbar navigation click.
     */
    private boolean isHome = true;
    private LinearLayout recarregar;
    private Dialog carregamento;
    private SwipeRefreshLayout pullToRefresh;
    private Dialog erroAoCarregar;
    private Toolbar toolbar;
    /**
     * Interstitial used only by the download dialogs and kept apart from postInterstitialAd. It
     * stays null until a load succeeds and goes back to null on a failed load, so every user
     * checks for null.
     */
    private InterstitialAd mInterstitialAd;

    private Fetch fetch;


    /**
     * Setup order matters here: views are looked up before anything touches them, and setupLoading
     * runs before the WebViewClient can call loadingDialog. The first page load is issued only
     * after the client and listeners are attached, so its callbacks are not missed.
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);


        // Opened notifications are routed through the nested handler, which restarts this activity
        // with extras such as id_post that are read further down.
        OneSignal.setNotificationOpenedHandler(new NotificationOpenedHandler(this));


        loading = findViewById(R.id.loading);
        webviewPrincipal = findViewById(R.id.webviewPrincipal);
        pullToRefresh = findViewById(R.id.pullToRefresh);
        toolbar = findViewById(R.id.toolbar);
        pageLoading = findViewById(R.id.pageLoading);
        adContainerView = findViewById(R.id.ad_banner_container);


        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }

        // The third argument is Unity Ads' test-mode flag, here off. Unity placements used later
        // (Banner_Android, Interstitial_Android) depend on this initialisation.
        UnityAds.initialize(this, AdsController.UNITY_GAME_ID, AdsController.UNITY_TEST);

        // When the remote configuration reports back, the interstitial and banner are loaded
        // again, so the ads follow whichever ADS_NETWORK value is current at that moment. The
        // direct calls that follow use the value as it stands before the callback.
        AdsController.getRemoteConfigs(
                this, () -> {
                    loadInterstitialPost();
                    showBannerAds();
                }
        );


        loadInterstitialPost();
        checkPermissions(this);


        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(getString(R.string.app_name));



        // Must run before any page navigation, because shouldOverrideUrlLoading and onPageFinished
        // call loadingDialog without a null check.
        setupLoading();
        FetchConfiguration configuration = new FetchConfiguration.Builder(this)
                .setDownloadConcurrentLimit(10)
                .build();
        fetch = Fetch.Impl.getInstance(configuration);


        // Popup built once and reused; its recarregar button is looked up here so a click listener
        // can be attached further down.
        erroAoCarregar = new Dialog(this);
        erroAoCarregar.setContentView(R.layout.error_popup);
        erroAoCarregar.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        recarregar = erroAoCarregar.findViewById(R.id.recarregar);


        pullToRefresh.setColorSchemeColors(getResources().getColor(R.color.colorAccent));
        // The page overlay stays visible until onPageFinished hides it, covering the WebView
        // during the first load.
        pageLoading.setVisibility(View.VISIBLE);


        webviewPrincipal.getSettings().setJavaScriptEnabled(true);
        webviewPrincipal.getSettings().setDomStorageEnabled(true);
        webviewPrincipal.getSettings().setUserAgentString("Android/Chrome");

        webviewPrincipal.setWebViewClient(new WebViewClient(){

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                if(!url.contains(getString(R.string.site_name))){

                    if(url.contains("youtube.com") || url.contains("instagram.com") ||url.contains("play.google.com")){
                        Intent mIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        startActivity(mIntent);
                        return true;
                    }

                    loadingDialog.show();

                }else{

                    pageLoading.setVisibility(View.VISIBLE);
                    postInterstitialOpened++;

                    if(postInterstitialOpened == showPostInterstitialEveryTimes){
                        postInterstitialOpened = 0;
                        showPostInterstitialAds();
                    }

                }

                // Containment runs from the home URL toward the link: isHome is true when the link
                // is contained in site_url, such as the home URL itself. A deeper page such as
                // site_url plus "/post" is longer than site_url, cannot be contained in it, and so
                // sets isHome false.
                if (getString(R.string.site_url).contains(url)) {
                    isHome = true;
                } else {
                    isHome = false;
                }

                view.loadUrl(url);
                return false;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {

                // Hides the site's header element by id. The same script runs again in
                // onPageFinished, since at page start the element may not be in the DOM yet.
                view.evaluateJavascript("document.getElementById('header-text-nav-wrap').style.display = 'none'",null);

                limitTimeToLoad();

                // The spinner used only for the very first load is removed and the WebView made
                // visible on every page start; repeats have no further effect.
                loading.setVisibility(View.GONE);
                webviewPrincipal.setVisibility(View.VISIBLE);
                paths.add(url);

            }

            @Override
            public void onPageFinished(WebView view, String url) {

                pageLoading.setVisibility(View.GONE);
                // hide rather than dismiss keeps the dialog object alive for the next external
                // link to show again.
                loadingDialog.hide();

                view.evaluateJavascript("document.getElementById('header-text-nav-wrap').style.display = 'none'",null);
                // Ends any pull-to-refresh spinner once the page is done, whatever started the
                // load.
                pullToRefresh.setRefreshing(false);

                // The up arrow appears only on pages other than home; pressing it is handled by
                // the toolbar navigation listener, which returns to site_url.
                if (!isHome) {
                    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                    getSupportActionBar().setDisplayShowHomeEnabled(true);
                } else {
                    getSupportActionBar().setDisplayHomeAsUpEnabled(false);
                    getSupportActionBar().setDisplayShowHomeEnabled(false);
                }

            }

            @Override
            public void onReceivedHttpError(
                    WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {

            }


        });


        // URLUtil.guessFileName builds the file name from the URL, Content-Disposition and MIME
        // type. That name is both the duplicate key checked in onDownload and the saved file name.
        // The interstitial passed is whatever mInterstitialAd holds now; loadInterstitial then
        // starts fetching a fresh one for the next download.
        webviewPrincipal.setDownloadListener((url, userAgent, contentDisposition, mimeType, contentLength) -> {

            String guess = URLUtil.guessFileName(url, contentDisposition, mimeType);
            Log.d("TYPE_D", mimeType);

            onDownload(this, url, contentLength, guess, mInterstitialAd,false,null, this);
            loadInterstitial();

        });

        // Returns to home directly instead of using WebView history, and clears the up arrow at
        // once rather than waiting for onPageFinished.
        toolbar.setNavigationOnClickListener(v -> {

            webviewPrincipal.loadUrl(getString(R.string.site_url));
            isHome = true;

            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            getSupportActionBar().setDisplayShowHomeEnabled(false);

        });

        pullToRefresh.setOnRefreshListener(() -> {

            // The spinner is stopped before reload; onPageFinished also stops it, so a slow reload
            // shows the page overlay rather than the pull spinner.
            pullToRefresh.setRefreshing(false);
            webviewPrincipal.reload();

        });

        recarregar.setOnClickListener(v -> {

            carregamento.dismiss();
            webviewPrincipal.reload();

        });


        // The notification handler passes id_post or url as a URL. Only http or https values are
        // accepted, so a missing or malformed extra falls back to the home page.
        String url = getIntent().getStringExtra("id_post");
        if (url == null) url = getIntent().getStringExtra("url");

        if (getIntent().getIntExtra("alerta", 0) == 1) {
            new AlertDialog.Builder(this)
                    .setTitle(getIntent().getStringExtra("titulo"))
                    .setMessage(getIntent().getStringExtra("texto"))
                    .setPositiveButton("OK", null)
                    .show();
        }

        if(url != null && URLUtil.isNetworkUrl(url)){

            webviewPrincipal.loadUrl(url);

        }else{

            webviewPrincipal.loadUrl(getString(R.string.site_url));

        }

        // Starts the download interstitial and banner with the ADS_NETWORK value current now; the
        // remote-config callback may load them again.
        loadInterstitial();
        showBannerAds();

        // Request code 1 is the same code checkPermissions uses, so results cannot be told apart
        // by code.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(
                        this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        1
                );
            }
        }



        mainActivity = this;

        // After 2.5 s the second splash fades to transparent over 900 ms. The listener then sets
        // it GONE, so the invisible view stops covering the WebView and taking touches.
        new Handler().postDelayed(() -> findViewById(R.id.second_splash).animate().setDuration(900).alpha(0f).setListener(new SplashAnimatorListener(this)), 2500);


        RequestConfiguration.Builder requestConfiguration = new RequestConfiguration.Builder();
        requestConfiguration.setTestDeviceIds(Arrays.asList("YOUR_TEST_DEVICE_ID"));

    }



    /**
     * On the home page back closes every activity in this task via finishAffinity. Elsewhere it
     * jumps straight to site_url, so back never walks through intermediate pages.
     */
    @Override
    public void onBackPressed() {
        if(isHome){
            Log.d("HOME", "VOLTAR");
            finishAffinity();
            super.onBackPressed();
        }else{
            isHome = true;
            webviewPrincipal.loadUrl(getString(R.string.site_url));
        }
    }

    public boolean isDownload (String url){
        if (url.contains(".zip")) {
            return true;
        }
        return false;
    }

    /**
     * Loading is asynchronous: mInterstitialAd is set only when the callback arrives and reset to
     * null on failure, so a download started before then gets null and skips the ad.
     */
    public void loadInterstitial(){
        AdRequest adRequest = new AdRequest.Builder().build();
        InterstitialAd.load(this, getString(R.string.admob_interstitial), adRequest,
                new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
                        mInterstitialAd = interstitialAd;
                        Log.i("AD", "onAdLoaded");
                    }

                    @Override
                    public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {

                        mInterstitialAd = null;

                    }
                });
    }

    /**
     * The dialog uses a transparent window background so only its layout's own drawing is seen.
     */
    public void setupLoading(){

        loadingDialog = new Dialog(this);
        loadingDialog.setContentView(R.layout.dialog_loading);
        loadingDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

    }

    public void loadUrl(String url){
        webviewPrincipal.loadUrl(url);
    }

    /**
     * ctx must be an Activity, since it is cast for the saved-list lookup, ad display and saving.
     * With isInsideDownloads false (a click in the WebView) the name is checked against saved
     * downloads, and a match opens the already-installed dialog. With true (a re-download from the
     * downloads screen) that check is skipped, downloadItem is deleted before enqueuing, the list
     * is refreshed, and the final jump to DownloadsActivity is left out. activity is only used to
     * show a Unity interstitial.
     */
    public static void onDownload(final Context ctx, final String url,
                                  final long size, final String name,
                                  final InterstitialAd mInterstitialAd,
                                  boolean isInsideDownloads,
                                  DownloadModel downloadItem,
                                  Activity activity) {

        loadingDialog.dismiss();

        boolean isGameInstalled = false;
        // A null saved list means there is no record yet, so the duplicate check is skipped and
        // the confirm dialog opens.
        List<DownloadModel> downloads = DownloadsAdapter.getDownloadsList((Activity) ctx);

        if(downloads != null && !isInsideDownloads){

            for (int i = 0; i < downloads.size(); i++){

                Log.d("GAME_NAME", downloads.get(i).getName() + " - " + name);

                // Match is by exact file name, so "game.zip" and "game (1).zip" count as different
                // downloads.
                if(downloads.get(i).getName().equals(name)){
                    isGameInstalled = true;
                }

            }

        }

        if(isGameInstalled){

            gameAlreadyInstalledDialog(ctx, DownloadsActivity.formatDownloadName(name), mInterstitialAd, activity);

        }else{

            final Dialog dialog = new Dialog(ctx, android.R.style.Theme_Dialog);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.dialog_on_download);
            dialog.setCanceledOnTouchOutside(true);
            TextView info = dialog.findViewById(R.id.info);
            TextView name_game = dialog.findViewById(R.id.name);
            RelativeLayout cancel = dialog.findViewById(R.id.cancelDownload);
            RelativeLayout download = dialog.findViewById(R.id.download);
            // contentLength comes straight from the WebView and is shown as a short human-readable
            // size.
            info.setText("tamanho: " + Formatter.formatShortFileSize(ctx, size));
            name_game.setText(DownloadsActivity.formatDownloadName(name));
            // Cancel still shows the download interstitial if one is loaded, then closes the
            // dialog without downloading.
            cancel.setOnClickListener(v -> {
                loadingDialog.dismiss();

                if (mInterstitialAd != null) {
                    mInterstitialAd.show((Activity) ctx);
                } else {
                    Log.d("TAG", "The interstitial ad wasn't ready yet.");
                }

                dialog.dismiss();
            });
            download.setOnClickListener(v -> {
                loadingDialog.dismiss();
                dialog.dismiss();


                // The old entry is removed before the new one is added, so a re-download replaces
                // its record instead of adding a second one with the same name.
                if(isInsideDownloads){
                    DownloadsActivity.deleteDownloadDirect(ctx, downloadItem);
                }


                // Mode 0 uses the system DownloadManager into the public Downloads folder, and
                // mode 1 uses Fetch into IGAMES_DIR_FETCH. Any other value enqueues and records
                // nothing, yet the ad and navigation below still run.
                if(DownloadSettings.getDownloadMode((Activity) ctx) == DownloadSettings.DM_DOWNLOAD_MODE){


                    DownloadManager mDownloadManager = (DownloadManager) ctx.getSystemService(Context.DOWNLOAD_SERVICE);

                    File igames = new File(DownloadsAdapter.IGAMES_DIR + "/" + name);

                    // Any file of the same name under IGAMES_DIR is deleted first.
                    if(igames.exists())igames.delete();


                    DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
                    request.setDescription("baixando...");
                    request.setTitle(name);
                    request.setMimeType("application/zip");
                    request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                    request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, name);
                    // The ID returned by enqueue is stored in the new entry so the record points
                    // at this system download.
                    long downloadId = mDownloadManager.enqueue(request);

                    Toast.makeText(ctx, "Baixando...", Toast.LENGTH_LONG).show();

                    addNewDownload(ctx, downloadId, name, size,url);

                }else if(DownloadSettings.getDownloadMode((Activity) ctx) == DownloadSettings.FETCH_DOWNLOAD_MODE){


                    DownloadsAdapter.createIgamesDir(ctx);

                    FetchConfiguration configuration = new FetchConfiguration.Builder(ctx)
                            .setDownloadConcurrentLimit(10)
                            .build();
                    Fetch fetch = Fetch.Impl.getInstance(configuration);

                    File igames = new File(DownloadsAdapter.IGAMES_DIR_FETCH + "/" + name);

                    if(igames.exists())igames.delete();

                    // The request targets the same file just deleted, so a stale copy is never
                    // resumed or appended to.
                    Request request = new Request(url, DownloadsAdapter.IGAMES_DIR_FETCH + "/" + name);
                    request.setPriority(Priority.HIGH);
                    request.setNetworkType(NetworkType.ALL);

                    // The entry is saved before enqueue reports back, so it exists even if
                    // enqueuing fails and only the error toast is shown.
                    addNewDownload(ctx, request.getId(), name, size,url);

                    fetch.enqueue(request, updatedRequest -> {
                        //Request was successfully enqueued for download.

                        Toast.makeText(ctx, "Baixando...", Toast.LENGTH_LONG).show();

                    }, error -> {
                        //An error occurred enqueuing the request.
                        Toast.makeText(ctx, "Erro ao Baixar o Arquivo! Apague o download e tente novamente. erro: ", Toast.LENGTH_LONG).show();
                    });

                }


                // Only the downloads screen needs its list redrawn here; from the WebView the user
                // is taken to that screen afterwards.
                if(isInsideDownloads){
                    DownloadsActivity.updateDownloadList(ctx);
                }

                // The ad runs after the download is queued. Its dismiss or failure callback then
                // opens DownloadsActivity, so the user reaches the list only once the ad is gone.
                // With no loaded ad the jump happens at once.
                if(AdsController.ADS_NETWORK.equals(AdsController.ADS_NETWORK_ADMOB)){
                    if (mInterstitialAd != null) {
                        mInterstitialAd.show((Activity) ctx);

                        mInterstitialAd.setFullScreenContentCallback(
                                new FullScreenContentCallback() {
                                    @Override
                                    public void onAdDismissedFullScreenContent() {
                                        // Called when fullscreen content is dismissed.

                                        if(!isInsideDownloads) toDownloadsActivity(ctx);

                                    }

                                    @Override
                                    public void onAdFailedToShowFullScreenContent(AdError adError) {
                                        // Called when fullscreen content failed to show.

                                        if(!isInsideDownloads) toDownloadsActivity(ctx);

                                    }

                                    @Override
                                    public void onAdShowedFullScreenContent() {
                                        // Called when fullscreen content is shown.

                                    }
                                });

                    } else {

                        if(!isInsideDownloads) toDownloadsActivity(ctx);

                    }
                }else{

                    // The Unity path mirrors the AdMob one: a finished or failed show opens
                    // DownloadsActivity, and if the placement isn't ready the jump happens
                    // immediately.
                    if(UnityAds.isReady(AdsController.UNITY_INTERSTITIAL_ID)){

                        UnityAds.show(activity, AdsController.UNITY_INTERSTITIAL_ID, new IUnityAdsShowListener() {
                            @Override
                            public void onUnityAdsShowFailure(String placementId, UnityAds.UnityAdsShowError unityAdsShowError, String message) {

                                if(!isInsideDownloads) toDownloadsActivity(ctx);

                            }

                            @Override
                            public void onUnityAdsShowStart(String placementId) {

                            }

                            @Override
                            public void onUnityAdsShowClick(String placementId) {

                            }

                            @Override
                            public void onUnityAdsShowComplete(String placementId, UnityAds.UnityAdsShowCompletionState unityAdsShowCompletionState) {

                                if(!isInsideDownloads) toDownloadsActivity(ctx);

                            }
                        });

                    }else{

                        if(!isInsideDownloads) toDownloadsActivity(ctx);

                    }

                }

            });
            // These settings override the earlier setCanceledOnTouchOutside(true), so the dialog
            // closes only through its two buttons.
            dialog.setCancelable(false);
            dialog.getWindow().setGravity(Gravity.CENTER);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialog.setCanceledOnTouchOutside(false);
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            dialog.show();

        }

    }

    /**
     * The new entry goes first and the saved list follows, so the list is kept newest first: [A,
     * B] becomes [new, A, B]. Nothing is deduplicated here; duplicates are held back only by the
     * name check in onDownload or the delete before a re-download. The timestamp uses the device's
     * local time, for example "2020/01/31 14:05:09".
     */
    public static void addNewDownload(Context context, long downloadId, String name, long length, String downloadUrl){

        String timeStamp = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss")
                .format(new Date());

        List<DownloadModel> downloadsModels = new ArrayList<>();
        downloadsModels.add(new DownloadModel(name, length, downloadId, false, timeStamp, "", downloadUrl, ""));
        List<DownloadModel> savedDownloads = DownloadsAdapter.getDownloadsList((Activity) context);
        if(savedDownloads != null)downloadsModels.addAll(savedDownloads);

        DownloadsAdapter.saveDownloads((Activity) context,downloadsModels);

    }

    /**
     * Shown in place of the download dialog when the name is already saved. Cancel shows the
     * interstitial and closes. OK shows the interstitial from the active network and opens
     * DownloadsActivity once it ends or fails, or at once if none is ready.
     */
    static void gameAlreadyInstalledDialog(Context ctx, String fileName, final InterstitialAd mInterstitialAd, Activity activity){

        final Dialog dialog = new Dialog(ctx, android.R.style.Theme_Dialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialod_game_already_installed);
        dialog.setCanceledOnTouchOutside(true);
        TextView info = dialog.findViewById(R.id.info);
        RelativeLayout cancel = dialog.findViewById(R.id.cancel);
        RelativeLayout ok = dialog.findViewById(R.id.ok);
        // fileName arrives already passed through DownloadsActivity.formatDownloadName by
        // onDownload.
        info.setText(fileName + " já foi instalado! você pode procurá-lo na lista de downloads");

        cancel.setOnClickListener(v -> {
            loadingDialog.dismiss();

            if (mInterstitialAd != null) {
                mInterstitialAd.show((Activity) ctx);
            } else {
                Log.d("TAG", "The interstitial ad wasn't ready yet.");
            }

            dialog.dismiss();
        });

        ok.setOnClickListener(v -> {
            loadingDialog.dismiss();

            if(AdsController.ADS_NETWORK.equals(AdsController.ADS_NETWORK_ADMOB)){
                if (mInterstitialAd != null) {
                    mInterstitialAd.show((Activity) ctx);

                    mInterstitialAd.setFullScreenContentCallback(
                            new FullScreenContentCallback() {
                                @Override
                                public void onAdDismissedFullScreenContent() {
                                    // Called when fullscreen content is dismissed.
                                    toDownloadsActivity(ctx);

                                }

                                @Override
                                public void onAdFailedToShowFullScreenContent(AdError adError) {
                                    // Called when fullscreen content failed to show.
                                    toDownloadsActivity(ctx);

                                }

                                @Override
                                public void onAdShowedFullScreenContent() {
                                    // Called when fullscreen content is shown.

                                }
                            });

                } else {

                    toDownloadsActivity(ctx);

                }
            }else{

                if(UnityAds.isReady(AdsController.UNITY_INTERSTITIAL_ID)){

                    UnityAds.show(activity, AdsController.UNITY_INTERSTITIAL_ID, new IUnityAdsShowListener() {
                        @Override
                        public void onUnityAdsShowFailure(String placementId, UnityAds.UnityAdsShowError unityAdsShowError, String message) {

                            toDownloadsActivity(ctx);

                        }

                        @Override
                        public void onUnityAdsShowStart(String placementId) {

                        }

                        @Override
                        public void onUnityAdsShowClick(String placementId) {

                        }

                        @Override
                        public void onUnityAdsShowComplete(String placementId, UnityAds.UnityAdsShowCompletionState unityAdsShowCompletionState) {

                            toDownloadsActivity(ctx);

                        }
                    });

                }else{

                    toDownloadsActivity(ctx);

                }

            }

        });

        dialog.setCancelable(false);
        dialog.getWindow().setGravity(Gravity.CENTER);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setCanceledOnTouchOutside(false);
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        dialog.show();

    }

    /**
     * Uses the given context to start the activity, so callers pass the Activity they were handed.
     */
    static void toDownloadsActivity(Context ctx){
        Intent intent = new Intent(ctx, DownloadsActivity.class);
        ctx.startActivity(intent);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.action_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()){

            case R.id.downloads:

                goToDownloads();

                return true;

            case R.id.compartilhar:

                // The share text is the app name plus a store listing link built from this app's
                // own package name.
                String content = getString(R.string.app_name) + " - https://play.google.com/store/apps/details?id="+getApplicationContext().getPackageName();

                compartilhar(content);

                return true;

            case R.id.info:

                startActivity(new Intent(this, InfoActivity.class));

                return true;

        }

        return super.onOptionsItemSelected(item);
    }

    public void goToDownloads(){

        startActivity(new Intent(this, DownloadsActivity.class));

    }

    /**
     * Wrapping the send intent in a chooser makes the user pick a target app every time instead of
     * a remembered default.
     */
    public void compartilhar (String text){

        Intent send = new Intent(Intent.ACTION_SEND);

        send.setType("text/plain");
        send.putExtra(Intent.EXTRA_TEXT, text);

        Intent shareIntent = Intent.createChooser(send, "Compartilhar");
        startActivity(shareIntent);

    }

    /**
     * Each permission is requested in its own call, gated by the API level that introduced it. All
     * use request code 1, so results cannot be told apart by code.
     */
    static void checkPermissions(Activity act){


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (act.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(
                        act,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        1
                );
            }
        }


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (act.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(
                        act,
                        new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                        1
                );
            }
        }


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){

            if (act.checkSelfPermission(Manifest.permission.REQUEST_INSTALL_PACKAGES) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(
                        act,
                        new String[]{Manifest.permission.REQUEST_INSTALL_PACKAGES},
                        1
                );
            }

        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            if (act.checkSelfPermission(Manifest.permission.MANAGE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(
                        act,
                        new String[]{Manifest.permission.MANAGE_EXTERNAL_STORAGE},
                        1
                );
            }
        }

    }

    /**
     * Uses the system display density and truncates: 50 dp at density 2.75 gives 137.5, returned
     * as 137 px.
     */
    public static int dpToPx(int dp) {
        return (int)(dp * Resources.getSystem().getDisplayMetrics().density);
    }

    /**
     * Divides by the logical density, then rounds. For 2400 px at density 2.5 this gives 960 dp.
     */
    public int pxToDp(int px) {
        return Math.round(px / getResources().getDisplayMetrics().density);
    }

    /**
     * Reads the system resources' metrics, so the result is the display height in pixels.
     */
    public int getScreenHeight(){
        return Resources.getSystem().getDisplayMetrics().heightPixels;
    }

    /**
     * Keeps the Context it was built with and starts MainActivity from it when a notification is
     * tapped.
     */
    static class NotificationOpenedHandler implements OneSignal.OSNotificationOpenedHandler {

        private Context context;

        NotificationOpenedHandler(Context context){
            this.context = context;
        }



        /**
         * Reads the notification's extra data. With "postagem" present, id_post is passed as the
         * extra that onCreate loads as a URL; "post_url" hands its value the same way, and "msg"
         * hands the title and body that onCreate shows in an alert.
         */
        @RequiresApi(api = Build.VERSION_CODES.O)
        @Override
        public void notificationOpened(OSNotificationOpenedResult result) {
            // This callback fires when a notification is opened by tapping on it.

            JSONObject data = result.getNotification().getAdditionalData();
            String title = result.getNotification().getTitle();
            String msg = result.getNotification().getBody();

            try {

                Log.d("PUSHDATA", data.optString("id_post"));

                if(data.has("postagem")){

                    String idPost = data.getString("id_post");
                    Intent intent = new Intent(context, MainActivity.class);
                    intent.putExtra("id_post", idPost);
                    context.startActivity(intent);

                }else if(data.has("post_url")){

                    String postUrl = data.getString("post_url");
                    Intent intent = new Intent(context, MainActivity.class);
                    intent.putExtra("url", postUrl);
                    context.startActivity(intent);

                }else if(data.has("msg")){

                    Intent alert = new Intent(context, MainActivity.class);
                    alert.putExtra("alerta", 1);
                    alert.putExtra("titulo", title);
                    alert.putExtra("texto", msg);

                    context.startActivity(alert);

                }


            } catch (JSONException e) {
                e.printStackTrace();
            }


        }
    }

    /**
     * Chooses the banner by screen height in dp: 720 or more gets LARGE_BANNER (100 dp), less gets
     * BANNER (50 dp). For example 2400 px at density 2.75 is 873 dp, so the 100 dp banner sizes
     * the container to dpToPx(100), which is 275 px. Each call builds a new view. The
     * load callbacks check ADS_NETWORK again, so a banner that finishes after the network switched
     * is never added, and removeAllViews swaps out any earlier banner.
     */
    public void showBannerAds(){

        if(AdsController.ADS_NETWORK.equals(AdsController.ADS_NETWORK_ADMOB)){

            AdSize adSize = (pxToDp(getScreenHeight()) >= 720) ? AdSize.LARGE_BANNER : AdSize.BANNER;

            ViewGroup.LayoutParams adContainerLayoutParams = adContainerView.getLayoutParams();
            adContainerLayoutParams.height = dpToPx(adSize.getHeight());

            adView = new AdView(this);
            adView.setAdUnitId(getString(R.string.admob_banner));
            if(pxToDp(getScreenHeight()) >= 720){
                adView.setAdSize(AdSize.LARGE_BANNER);
            }else{
                adView.setAdSize(AdSize.BANNER);
            }
            adView.setAdListener(new AdListener(){
                @Override
                public void onAdLoaded() {
                    if(AdsController.ADS_NETWORK.equals(AdsController.ADS_NETWORK_ADMOB)){
                        adContainerView.removeAllViews();
                        adContainerView.addView(adView);
                    }
                }
            });

            AdRequest adRequest = new AdRequest.Builder().build();
            adView.loadAd(adRequest);

        }else{

            // The dynamic size comes from the screen, and the container's height is set from it
            // before load so the layout is sized ahead of the banner's arrival.
            BannerView bannerView = new BannerView(this, AdsController.UNITY_BANNER_ID, UnityBannerSize.getDynamicSize(this));
            Log.d("UNITY_AD", bannerView.getSize().getHeight() + "");

            ViewGroup.LayoutParams adContainerLayoutParams = adContainerView.getLayoutParams();
            adContainerLayoutParams.height = dpToPx(bannerView.getSize().getHeight());
            adContainerView.setLayoutParams(adContainerLayoutParams);

            bannerView.setListener(new BannerView.IListener() {
                @Override
                public void onBannerLoaded(BannerView bannerView) {
                    Log.d("UNITY_AD", "carregado");
                    if(AdsController.ADS_NETWORK.equals(AdsController.ADS_NETWORK_UNITY)){
                        adContainerView.removeAllViews();
                        adContainerView.addView(bannerView);
                    }
                }

                @Override
                public void onBannerClick(BannerView bannerView) {

                }

                @Override
                public void onBannerFailedToLoad(BannerView bannerView, BannerErrorInfo bannerErrorInfo) {
                    Log.d("UNITY_AD", "falha");
                }

                @Override
                public void onBannerLeftApplication(BannerView bannerView) {

                }
            });
            bannerView.load();

        }

    }

    /**
     * Preloads the interstitial shown on in-site navigation. On AdMob the result goes into
     * postInterstitialAd. On Unity only the placement is loaded, and readiness is checked later
     * with isReady. Either network requests again straight away after a failed load.
     */
    public void loadInterstitialPost(){



        if(AdsController.ADS_NETWORK.equals(AdsController.ADS_NETWORK_ADMOB)){
            AdRequest adRequest = new AdRequest.Builder().build();
            InterstitialAd.load(this, getString(R.string.admob_interstitial), adRequest,
                    new InterstitialAdLoadCallback() {
                        @Override
                        public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
                            postInterstitialAd = interstitialAd;
                            Log.i("AD", "onAdLoaded");
                        }

                        @Override
                        public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {

                            loadInterstitialPost();
                            postInterstitialAd = null;

                        }
                    });
        }else{

            UnityAds.load(AdsController.UNITY_INTERSTITIAL_ID, new IUnityAdsLoadListener() {
                @Override
                public void onUnityAdsAdLoaded(String placementId) {
                    Log.d("UNITY_AD", "onAdLoaded");
                }

                @Override
                public void onUnityAdsFailedToLoad(String placementId, UnityAds.UnityAdsLoadError unityAdsLoadError, String message) {
                    Log.d("UNITY_AD", "errorToLoad");
                    loadInterstitialPost();
                }
            });

        }

    }

    /**
     * AdMob shows only when an ad is loaded and AdsController.canShowPostInterstitial allows it,
     * otherwise the ad is kept. Once shown it is reloaded on show, dismiss or failure, so the next
     * ad loads while this one is on screen. On Unity nothing happens if the placement isn't ready.
     * Either way the caller has already reset the counter, so a skipped ad waits a full three more
     * links.
     */
    public void showPostInterstitialAds(){

        if(AdsController.ADS_NETWORK.equals(AdsController.ADS_NETWORK_ADMOB)){
            if (postInterstitialAd != null) {

                if(AdsController.canShowPostInterstitial()){
                    postInterstitialAd.show(this);

                    postInterstitialAd.setFullScreenContentCallback(
                            new FullScreenContentCallback() {
                                @Override
                                public void onAdDismissedFullScreenContent() {
                                    // Called when fullscreen content is dismissed.

                                    loadInterstitialPost();

                                }
                                @Override
                                public void onAdFailedToShowFullScreenContent(AdError adError) {
                                    // Called when fullscreen content failed to show.
                                    loadInterstitialPost();
                                }
                                @Override
                                public void onAdShowedFullScreenContent() {
                                    // Called when fullscreen content is shown.
                                    loadInterstitialPost();
                                }
                            });
                }

            } else {
                Log.d("TAG", "The interstitial ad wasn't ready yet.");
            }

        }else{

            if(UnityAds.isReady(AdsController.UNITY_INTERSTITIAL_ID)){

                UnityAds.show(this, AdsController.UNITY_INTERSTITIAL_ID, new IUnityAdsShowListener() {
                    @Override
                    public void onUnityAdsShowFailure(String placementId, UnityAds.UnityAdsShowError unityAdsShowError, String message) {
                        loadInterstitialPost();
                    }

                    @Override
                    public void onUnityAdsShowStart(String placementId) {

                    }

                    @Override
                    public void onUnityAdsShowClick(String placementId) {

                    }

                    @Override
                    public void onUnityAdsShowComplete(String placementId, UnityAds.UnityAdsShowCompletionState unityAdsShowCompletionState) {
                        loadInterstitialPost();
                    }
                });

            }

        }

    }

    public void limitTimeToLoad(){
        new Handler().postDelayed(() -> {

        }, 20000);
    }

}
