/*
 * Drives MainActivity under Robolectric through the paths a user takes: the splash and home page,
 * routing of tapped links with the post interstitial, back and up navigation, pull to refresh, the
 * menus, opened notifications, switching the ads network and the app-open ad. TestHosts.reset
 * before each test points the remote ads config at the local HTTP server and zeroes the static ad
 * state. Activities mostly come from launch, and the helpers web and loaded read the WebView and
 * the last URL it was told to load through its Robolectric shadow.
 */
package com.garvetra.games;

import static com.garvetra.games.TestHosts.SITE;
import static com.garvetra.games.TestHosts.nextStartedActivity;
import static com.garvetra.games.TestHosts.shows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.lifecycle.ProcessLifecycleOwnerInitializer;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.NetworkDispatcher;
import com.google.android.gms.ads.AdView;
import com.onesignal.OpenedPush;
import com.unity3d.services.banners.BannerView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Runs before every test because AdsController and UnzippingGame keep state in static fields
     * that outlive a single activity.
     */
    @Before
    public void setUp() throws Exception {
        TestHosts.reset();
    }

    /**
     * Creates, starts and resumes the activity, then runs the tasks already due on the main
     * looper, so posted work such as an AdView's onAdLoaded has run; delayed tasks still wait for
     * the clock to advance.
     */
    private static MainActivity launch(Intent intent) {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    private static WebView web(MainActivity activity) {
        return activity.findViewById(R.id.webviewPrincipal);
    }

    private static String loaded(MainActivity activity) {
        return shadowOf(web(activity)).getLastLoadedUrl();
    }

    @Test
    public void launchShowsTitleThenSiteHomeWithBanner() {
        MainActivity activity = launch(null);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.second_splash).getVisibility());

        // Moving the looper clock four seconds runs the delayed work that hides the second splash.
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);

        assertEquals(View.GONE, activity.findViewById(R.id.second_splash).getVisibility());
        assertEquals("Garvetra Games", ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle().toString());
        assertEquals(SITE, loaded(activity));
        // With no saved network, the reset leaves ADS_NETWORK at AdMob, so the first child of the
        // banner slot is an AdView.
        assertTrue(((LinearLayout) activity.findViewById(R.id.ad_banner_container)).getChildAt(0) instanceof AdView);
    }

    @Test
    public void everyThirdSiteLinkShowsThePostAdAndOutsideLinksLeave() {
        MainActivity activity = launch(null);
        WebView web = web(activity);
        WebViewClient client = shadowOf(web).getWebViewClient();

        // The first two site links count toward the post interstitial without showing it; shows
        // counts the "show <unit id>" log lines written when a full-screen ad is shown.
        client.shouldOverrideUrlLoading(web, SITE + "/jogo-1");
        client.shouldOverrideUrlLoading(web, SITE + "/jogo-2");
        assertEquals(0, shows("YOUR_ADMOB_INTERSTITIAL_ID"));
        // The third link reaches the count, so the ad is shown once, and the link still loads in
        // the WebView.
        client.shouldOverrideUrlLoading(web, SITE + "/jogo-3");
        assertEquals(1, shows("YOUR_ADMOB_INTERSTITIAL_ID"));
        assertEquals(SITE + "/jogo-3", loaded(activity));

        // After a page other than the home finishes loading, the action bar shows the up arrow.
        client.onPageFinished(web, SITE + "/jogo-3");
        assertTrue((activity.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);

        // Returning true keeps the WebView from loading the YouTube link; an ACTION_VIEW intent
        // hands it to another app instead.
        assertTrue(client.shouldOverrideUrlLoading(web, "https://www.youtube.com/watch?v=1"));
        Intent outside = nextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, outside.getAction());
        assertEquals("https://www.youtube.com/watch?v=1", outside.getDataString());

        // Another off-site address leaves the static loadingDialog showing.
        client.shouldOverrideUrlLoading(web, "https://other.example/page");
        assertTrue(MainActivity.loadingDialog.isShowing());
    }

    @Test
    public void backAndUpReturnHomeAndPullReloads() throws Exception {
        // Built without launch, so the main looper is not drained at this point.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        WebView web = web(activity);
        WebViewClient client = shadowOf(web).getWebViewClient();

        client.shouldOverrideUrlLoading(web, SITE + "/jogo-1");
        // Back from a site page loads the home again rather than finishing the activity.
        activity.onBackPressed();
        assertEquals(SITE, loaded(activity));
        assertFalse(activity.isFinishing());

        client.shouldOverrideUrlLoading(web, SITE + "/jogo-2");
        client.onPageFinished(web, SITE + "/jogo-2");
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        // The toolbar's navigation button is an ImageButton child, and clicking it acts as a tap
        // on the up arrow.
        for (int i = 0; i < toolbar.getChildCount(); i++)
            if (toolbar.getChildAt(i) instanceof ImageButton) toolbar.getChildAt(i).performClick();
        assertEquals(SITE, loaded(activity));
        assertEquals(0, activity.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);

        SwipeRefreshLayout pull = activity.findViewById(R.id.pullToRefresh);
        // SwipeRefreshLayout has no public getter for its listener, so reflection reads the
        // private mListener field; calling onRefresh then acts as a pull would.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(pull)).onRefresh();
        // A single pull gives exactly one reload of the current page.
        assertEquals(1, shadowOf(web).getReloadInvocations());

        // Back while already on the home finishes the activity.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void shareAndDownloadsMenus() {
        MainActivity activity = launch(null);

        shadowOf(activity).clickMenuItem(R.id.compartilhar);
        Intent chooser = nextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The shared text joins the app name, a dash and the store link for the app's package.
        assertEquals("Garvetra Games - https://play.google.com/store/apps/details?id=com.garvetra.games",
                send.getStringExtra(Intent.EXTRA_TEXT));

        shadowOf(activity).clickMenuItem(R.id.downloads);
        assertEquals(DownloadsActivity.class.getName(), nextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void openedPushesRouteToMainActivity() throws Exception {
        // The first launch makes the app register the opened-notification handler that
        // OpenedPush.open calls.
        launch(null);

        // A payload with "postagem" and "id_post" routes to that URL; the started intent is
        // launched as a new MainActivity so we can read what it loads.
        OpenedPush.open("Novo post", "Veja", new JSONObject().put("postagem", 1).put("id_post", SITE + "/post-9"));
        assertEquals(SITE + "/post-9", loaded(launch(nextStartedActivity())));

        // A payload that carries only "post_url" also routes to that URL.
        OpenedPush.open("Novo jogo", "Veja", new JSONObject().put("post_url", SITE + "/post-10"));
        assertEquals(SITE + "/post-10", loaded(launch(nextStartedActivity())));

        // A "msg" flag loads the home and shows the notification's title and body in a dialog.
        OpenedPush.open("Aviso", "Site em manutenção", new JSONObject().put("msg", 1));
        MainActivity alerted = launch(nextStartedActivity());
        assertEquals(SITE, loaded(alerted));
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals("Site em manutenção", message.getText().toString());
        TextView title = ShadowDialog.getLatestDialog().findViewById(androidx.appcompat.R.id.alertTitle);
        assertEquals("Aviso", title.getText().toString());
    }

    @Test
    public void savedAdsNetworkAppliesAtOnceAndTheFetchedOneReplacesIt() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // A network saved under ADS_NETWORK_KEY is applied at launch, before the remote config
        // answers.
        app.getSharedPreferences("app", Context.MODE_PRIVATE).edit().putString(AdsController.ADS_NETWORK_KEY, "unity").commit();
        // The server sends each file in two halves and holds back the second half, so the /config
        // fetch, which answers admob, cannot finish while the first checks run.
        TestHosts.secondHalf = new CountDownLatch(1);

        MainActivity activity = launch(null);
        ViewGroup banner = activity.findViewById(R.id.ad_banner_container);
        assertEquals("unity", AdsController.ADS_NETWORK);
        assertTrue(banner.getChildAt(0) instanceof BannerView);

        TestHosts.secondHalf.countDown();
        // waitFor runs the main looper until the fetched network swaps the unity banner for an
        // AdView.
        TestHosts.waitFor(() -> banner.getChildAt(0) instanceof AdView);
        assertEquals("admob", AdsController.ADS_NETWORK);
        // The fetched value is also saved to preferences, where it replaces unity.
        assertEquals("admob", SharedPreferencesManager.get(activity, AdsController.ADS_NETWORK_KEY));

        // Fetching the config again reuses the app's request queue and its threads.
        Supplier<Long> dispatchers = () -> Thread.getAllStackTraces().keySet().stream().filter(thread -> thread instanceof NetworkDispatcher).count();
        long before = dispatchers.get();
        launch(null);
        assertEquals(before, (long) dispatchers.get());
    }

    @Test
    public void appOpenAdShowsWhenTheAppComesBackToTheForeground() {
        // Robolectric leaves the manifest's providers to the test: start lifecycle-process's.
        Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer.class);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // The count is taken after setup, so any show at first start is already included.
        long before = shows("YOUR_APP_OPEN_UNIT_ID");

        // Pausing and stopping alone must not show the app-open ad; only coming back to the
        // foreground does.
        controller.pause().stop();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(before, shows("YOUR_APP_OPEN_UNIT_ID"));
        controller.start().resume();

        // Each earlier test's application left a manager on the process-wide lifecycle, so count
        // at least this one.
        assertTrue(shows("YOUR_APP_OPEN_UNIT_ID") > before);
    }

    @Test
    public void infoMenuOpensPrivacyPolicyAndShowsTheVersion() {
        MainActivity activity = launch(null);
        shadowOf(activity).clickMenuItem(R.id.info);
        InfoActivity info = Robolectric.buildActivity(InfoActivity.class, nextStartedActivity()).setup().get();
        ListView list = info.findViewById(R.id.lv);

        // Row 1 of the info list holds the version label, trailing space included.
        assertEquals("Versão do app: 8.0.0 ", list.getItemAtPosition(1));
        // Row 0 opens the privacy policy page under SITE through a view intent.
        list.performItemClick(null, 0, 0);
        Intent policy = nextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, policy.getAction());
        assertEquals(SITE + "/privacy-policy", policy.getDataString());
    }
}
