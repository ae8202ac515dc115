/*
 * Robolectric tests that drive the app's download flow from end to end. A download starts from the
 * main WebView's DownloadListener and goes through the confirm dialog, is enqueued in the Android
 * DownloadManager or in Fetch, and is saved in the record list. The rows of the downloads grid
 * then poll progress, unzip, install, open, download again or delete, and one test covers
 * switching between the two download systems. setUp resets TestHosts and builds MainActivity,
 * whose context is used by every save and saved call. The helpers build records, zips, system
 * downloads and files in the states the app meets them, and the wait helpers link the rows'
 * background threads to the paused main looper.
 */
package com.garvetra.games;

import static com.garvetra.games.TestHosts.SITE;
import static com.garvetra.games.TestHosts.nextStartedActivity;
import static com.garvetra.games.TestHosts.shows;
import static com.garvetra.games.TestHosts.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.DownloadManager;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.Formatter;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.tonyodev.fetch2.Download;
import com.tonyodev.fetch2.Fetch;
import com.tonyodev.fetch2.FetchConfiguration;
import com.tonyodev.fetch2.Request;
import com.tonyodev.fetch2.Status;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class DownloadsTest {
    /**
     * Ad unit id whose show count TestHosts.shows reports. Each interstitial-showing step in a
     * test expects the count to grow by one.
     */
    private static final String INTERSTITIAL = "YOUR_ADMOB_INTERSTITIAL_ID";
    private MainActivity main;
    private DownloadManager downloadManager;

    @Before
    public void setUp() throws Exception {
        // Called before MainActivity is built, so the activity starts against the reset host
        // state.
        TestHosts.reset();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Works off what the activity's setup posted to the main looper before any test reads its
        // state.
        ShadowLooper.idleMainLooper();
        downloadManager = (DownloadManager) main.getSystemService(Context.DOWNLOAD_SERVICE);
    }

    // --- helpers: records, files and hosts as the app and its hosts leave them ---

    private void save(DownloadModel... records) {
        // Records keep their argument order, which the tests rely on when they index saved().
        DownloadsAdapter.saveDownloads(main, new ArrayList<>(Arrays.asList(records)));
    }

    private static DownloadModel record(String name, long id, boolean extracted, String packageName, String apkName) {
        // Every record claims 2048 bytes, is dated now and points its url at SITE/files/<name>.
        // The re-download test later checks the new request's uri against that url.
        return new DownloadModel(name, 2048, id, extracted, new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date()),
                packageName, SITE + "/files/" + name, apkName);
    }

    /** A DownloadManager download in the given state, as the system keeps it. */
    private long systemDownload(int status) {
        // Robolectric's DownloadManager only keeps the request and the status set on its shadow,
        // so that status alone decides what a row sees for this download.
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(SITE + "/files/game.zip"));
        shadowOf(request).setStatus(status);
        // The id the shadow assigns, which the tests store as a record's downloadId.
        return downloadManager.enqueue(request);
    }

    static byte[] zip(Object... namesAndContents) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            // Arguments alternate entry name and bytes. For example, zip("leia.txt", bytes) gives
            // a one-entry archive, while an odd count fails at index i + 1.
            for (int i = 0; i < namesAndContents.length; i += 2) {
                zip.putNextEntry(new ZipEntry((String) namesAndContents[i]));
                zip.write((byte[]) namesAndContents[i + 1]);
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    /** game.apk holds package com.example.game, other.apk com.example.other. */
    static byte[] apk(String name) throws Exception {
        // Read from the root of the test classpath. A missing resource leaves in null and fails
        // the test.
        try (InputStream in = DownloadsTest.class.getResourceAsStream("/" + name)) {
            return in.readAllBytes();
        }
    }

    private static void write(String path, byte[] content) throws Exception {
        File file = new File(path);
        // Creates the download folders before writing, since a fresh test environment starts
        // without them.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(content);
        }
    }

    private static DownloadsActivity openDownloads() {
        // setup() creates, starts, resumes and shows the activity. Idling afterwards lets the rows
        // bind and post their first updates.
        DownloadsActivity activity = Robolectric.buildActivity(DownloadsActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    /** Opens the downloads screen, recording each row's size texts from its binding on. */
    private static DownloadsActivity openDownloads(Map<Integer, List<String>> sizeTexts) {
        // Only create() runs here so the listener is in place before any row attaches, which
        // setup() would already do.
        ActivityController<DownloadsActivity> controller = Robolectric.buildActivity(DownloadsActivity.class).create();
        RecyclerView list = controller.get().findViewById(R.id.rv_downloads);
        list.addOnChildAttachStateChangeListener(new RecyclerView.OnChildAttachStateChangeListener() {
            @Override
            public void onChildViewAttachedToWindow(View view) {
                // Keyed by adapter position. A row that attaches again replaces its list, so each
                // list holds texts from that row's latest attach on.
                sizeTexts.put(list.getChildAdapterPosition(view), textsOf(view.findViewById(R.id.appSize)));
            }

            @Override
            public void onChildViewDetachedFromWindow(View view) {
            }
        });
        // Runs the rest of what setup() would do, now with the listener watching the rows.
        controller.start().postCreate(null).resume().visible();
        ShadowLooper.idleMainLooper();
        return controller.get();
    }

    private static DownloadsViewHolder row(DownloadsActivity activity, int position) {
        RecyclerView list = activity.findViewById(R.id.rv_downloads);
        // Null when no holder is laid out at that position.
        return (DownloadsViewHolder) list.findViewHolderForAdapterPosition(position);
    }

    private static List<String> textsOf(TextView view) {
        // The list records each text set after this call but not the current one, so a list that
        // never grows means the text never changed.
        List<String> texts = new CopyOnWriteArrayList<>();
        view.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                texts.add(s.toString());
            }
        });
        return texts;
    }

    private List<DownloadModel> saved() {
        // Read from MainActivity's context, so it returns what the app last saved from any screen.
        return DownloadsAdapter.getDownloadsList(main);
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private void pageDownload(String name, long size) throws Exception {
        // Uses the same listener the app set on the main WebView, so the call behaves like a page
        // download.
        DownloadListener listener = shadowOf((WebView) main.findViewById(R.id.webviewPrincipal)).getDownloadListener();
        // The name comes from the Content-Disposition header. The dialog shows Super_Game.zip as
        // Super Game, as the tests assert.
        listener.onDownloadStart(TestHosts.url("/files/" + name), "Android/Chrome",
                "attachment; filename=\"" + name + "\"", "application/zip", size);
    }

    /** Runs main looper tasks one by one, for rows whose thread keeps posting, until the condition holds. */
    private static void runTasksUntil(java.util.function.BooleanSupplier condition) throws Exception {
        // Gives up after 15 seconds with an AssertionError instead of hanging.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            // Sleeps only while the looper is empty, so row threads can post more. Otherwise it
            // runs a single task, so the condition is checked between tasks, before a repost can
            // overwrite the state it waits for.
            if (shadowOf(android.os.Looper.getMainLooper()).isIdle()) Thread.sleep(5);
            else shadowOf(android.os.Looper.getMainLooper()).runOneTask();
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
        }
    }

    /** Waits until no row's thread is left, then works off what they posted. */
    private static void waitForRowThreads() throws Exception {
        long end = System.currentTimeMillis() + 15000;
        // Any live thread with a DownloadsAdapter frame on its stack counts as a row thread,
        // including inner classes, whose names share the prefix.
        while (Thread.getAllStackTraces().keySet().stream().anyMatch(thread ->
                Arrays.stream(thread.getStackTrace()).anyMatch(frame -> frame.getClassName().startsWith(DownloadsAdapter.class.getName())))) {
            if (System.currentTimeMillis() > end) throw new AssertionError("a row still polls");
            Thread.sleep(5);
        }
        // Posted updates are run only after every row thread has ended, so their last texts are
        // all on screen.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void rowFollowsDownloadManagerProgressUntilJogar() throws Exception {
        DownloadsActivity activity = openDownloads();
        RecyclerView list = activity.findViewById(R.id.rv_downloads);
        // Running at 1024 of 2048 bytes, so this row should show half the size as progress.
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(SITE + "/files/Super_Game.zip"));
        shadowOf(request).setStatus(DownloadManager.STATUS_RUNNING);
        shadowOf(request).setBytesSoFar(1024);
        shadowOf(request).setTotalSize(2048);
        // Rows of a failed download and of one the system no longer lists stop polling too.
        save(record("Super_Game.zip", downloadManager.enqueue(request), false, "", ""),
                record("Failed_Game.zip", systemDownload(DownloadManager.STATUS_FAILED), false, "", ""),
                record("Removed_Game.zip", 999, false, "", ""));

        // The rows bind at once on layout: a running row's thread keeps posting, so tasks then run
        // one by one. A second bind's thread takes the row over.
        Runnable bind = () -> {
            DownloadsActivity.updateDownloadList(activity);
            // Measuring and laying out at the current size makes the rows bind now, rather than on
            // a frame that never comes in the paused looper.
            list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
            list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
        };
        bind.run();
        // Built the way the row writes progress: downloaded bytes, " / ", then total.
        String progress = Formatter.formatShortFileSize(activity, 1024) + " / " + Formatter.formatShortFileSize(activity, 2048);
        runTasksUntil(() -> row(activity, 0).size.getText().toString().equals(progress));
        // The second bind starts a new thread for row 0; the first one's updates no longer drive
        // it.
        bind.run();
        // Watched only from here, so JOGAR in this list can only come from the status change
        // below.
        List<String> buttonTexts = textsOf(row(activity, 0).buttonActionText);
        // Marking the request successful lets the running row's thread end.
        shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        waitForRowThreads();
        assertTrue(buttonTexts.contains("JOGAR"));
        // Row 1 is the failed download, which ends on the error text.
        assertEquals("erro ao baixar", row(activity, 1).size.getText().toString());
        // This host writes no file: the one thread left ends on the notice that the zip is missing.
        assertEquals(2, dialogTexts().split("O zip de Super Game baixado").length);
    }

    @Test
    public void pageDownloadConfirmsEnqueuesSavesShowsTheAdAndOpensDownloads() throws Exception {
        // Size 2048 is what the dialog's size line formats.
        pageDownload("Super_Game.zip", 2048);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Super Game", text(dialog, R.id.name));
        assertEquals("tamanho: " + Formatter.formatShortFileSize(main, 2048), text(dialog, R.id.info));
        // Confirming should close the dialog, show one interstitial and start DownloadsActivity;
        // all of it is checked after the looper runs.
        dialog.findViewById(R.id.download).performClick();
        ShadowLooper.idleMainLooper();

        assertFalse(dialog.isShowing());
        assertEquals(1, shows(INTERSTITIAL));
        assertEquals(DownloadsActivity.class.getName(), nextStartedActivity().getComponent().getClassName());

        pageDownload("Other_Game.zip", 4096);
        ShadowDialog.getLatestDialog().findViewById(R.id.download).performClick();
        ShadowLooper.idleMainLooper();
        // The newer download comes first in the saved list.
        List<DownloadModel> records = saved();
        assertEquals("Other_Game.zip", records.get(0).getName());
        assertEquals("Super_Game.zip", records.get(1).getName());
        // Every saved id must name a real DownloadManager request whose title is the file name.
        for (DownloadModel record : records)
            assertEquals(record.getName(), shadowOf(shadowOf(downloadManager).getRequest(record.getDownloadId())).getTitle());

        pageDownload("Third_Game.zip", 1024);
        Dialog third = ShadowDialog.getLatestDialog();
        // Cancelling closes the dialog without enqueuing or saving, so both counts stay at 2.
        third.findViewById(R.id.cancelDownload).performClick();
        assertFalse(third.isShowing());
        assertEquals(2, shadowOf(downloadManager).getRequestCount());
        assertEquals(2, saved().size());

        // A name already in the records gets the notice in the info line instead of a new request,
        // so the count stays at 2.
        pageDownload("Super_Game.zip", 2048);
        assertEquals("Super Game já foi instalado! você pode procurá-lo na lista de downloads",
                text(ShadowDialog.getLatestDialog(), R.id.info));
        assertEquals(2, shadowOf(downloadManager).getRequestCount());
    }

    @Test
    public void downloadsListShowsRecordsInThreeColumnsOrSemJogos() {
        openDownloads();
        // With no records the screen shows only a toast.
        assertEquals("Sem jogos!", ShadowToast.getTextOfLatestToast());

        DownloadSettings.setDownloadMode(main, DownloadSettings.FETCH_DOWNLOAD_MODE);
        SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        // Dated two hours and three days back, so the rows' relative dates read in hours for one
        // and in days for the other.
        save(new DownloadModel("Super_Game.zip", 3 * 1024 * 1024, 11, false, format.format(new Date(System.currentTimeMillis() - 2 * 3600_000)), "", "", ""),
                new DownloadModel("Other_Game.zip", 1024, 12, false, format.format(new Date(System.currentTimeMillis() - 3 * 86400_000)), "", "", ""));
        DownloadsActivity activity = openDownloads();

        RecyclerView list = activity.findViewById(R.id.rv_downloads);
        // The grid lays out three rows per line.
        assertEquals(3, ((GridLayoutManager) list.getLayoutManager()).getSpanCount());
        assertEquals("Super Game", row(activity, 0).nome.getText().toString());
        assertEquals(Formatter.formatShortFileSize(activity, 3 * 1024 * 1024), row(activity, 0).size.getText().toString());
        assertEquals("há 2 horas", row(activity, 0).date.getText().toString());
        assertEquals("Other Game", row(activity, 1).nome.getText().toString());
        assertEquals("há 3 dias", row(activity, 1).date.getText().toString());
    }

    private static Download fetchDownload(int id) throws Exception {
        Fetch fetch = Fetch.Impl.getInstance(new FetchConfiguration.Builder(RuntimeEnvironment.getApplication()).build());
        AtomicReference<Download> found = new AtomicReference<>();
        CountDownLatch answered = new CountDownLatch(1);
        // Fetch answers getDownloads asynchronously, and the latch turns the answer into a return
        // value. Null means Fetch has no download with this id.
        fetch.getDownloads(downloads -> {
            for (Download download : downloads) if (download.getId() == id) found.set(download);
            answered.countDown();
        });
        waitFor(() -> answered.getCount() == 0);
        return found.get();
    }

    @Test
    public void rowsFollowFetchProgressAndErrorsUntilJogar() throws Exception {
        DownloadSettings.setDownloadMode(main, DownloadSettings.FETCH_DOWNLOAD_MODE);
        byte[] content = new byte[64 * 1024];
        // Seeded, so every run serves the same archive of about 64 KiB of content.
        new Random(1).nextBytes(content);
        byte[] zip = zip("leia.txt", content);
        TestHosts.files.put("/files/Fetch_Game.zip", zip);
        // Counted down only after the row texts are watched further below, while the wait before
        // that needs some bytes already downloaded.
        TestHosts.secondHalf = new CountDownLatch(1);

        pageDownload("Fetch_Game.zip", zip.length);
        ShadowDialog.getLatestDialog().findViewById(R.id.download).performClick();
        // TestHosts.files has no entry for Missing_Game.zip, and the wait below expects its Fetch
        // download to fail.
        pageDownload("Missing_Game.zip", 1000);
        ShadowDialog.getLatestDialog().findViewById(R.id.download).performClick();
        // Newest record first, so index 1 is Fetch_Game and index 0 is Missing_Game.
        int fetchId = (int) saved().get(1).getDownloadId();
        int missingId = (int) saved().get(0).getDownloadId();
        // Both states must hold before the rows bind, so one row sees a failure and the other a
        // download part way through.
        waitFor(() -> {
            try {
                return fetchDownload(missingId).getStatus() == Status.FAILED && fetchDownload(fetchId).getDownloaded() > 0;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });

        DownloadsActivity activity = openDownloads();
        // A second bind of the rows leaves one listener following each download.
        DownloadsActivity.updateDownloadList(activity);
        ShadowLooper.idleMainLooper();
        waitForRowThreads();
        assertEquals("erro ao baixar", row(activity, 0).size.getText().toString());
        DownloadsViewHolder row = row(activity, 1);
        // Watched after the earlier binds settle, so these lists hold only what the rest of the
        // download shows.
        List<String> sizeTexts = textsOf(row.size);
        List<String> buttonTexts = textsOf(row.buttonActionText);
        TestHosts.secondHalf.countDown();

        waitFor(() -> buttonTexts.contains("JOGAR"));
        String done = Formatter.formatShortFileSize(activity, zip.length) + " / " + Formatter.formatShortFileSize(activity, zip.length);
        assertTrue(sizeTexts.contains(done));
        // The tests expect notification id 1 once the Fetch download has run.
        assertNotNull(shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1));
        waitFor(() -> saved().get(1).isExtracted());
        assertEquals(2, dialogTexts().split("Fetch Game está sendo descompactado").length);
    }

    private void installLauncherApp(String packageName) throws Exception {
        // Registers the package, an icon and a MAIN/LAUNCHER activity with the shadow
        // PackageManager. That set is what an installed, launchable game looks like to the rows.
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new android.content.pm.ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        shadowOf(main.getPackageManager()).installPackage(info);
        shadowOf(main.getPackageManager()).setApplicationIcon(packageName, new android.graphics.drawable.ColorDrawable(0xFF2E7D32));
        ComponentName launcher = new ComponentName(packageName, packageName + ".Main");
        shadowOf(main.getPackageManager()).addActivityIfNotPresent(launcher);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(main.getPackageManager()).addIntentFilterForActivity(launcher, filter);
    }

    private static String dialogTexts() {
        StringBuilder texts = new StringBuilder();
        // Collects text from every dialog shown so far: the info view of custom dialogs and the
        // message of alert dialogs. The newline after each keeps a match from ending the string,
        // so split on a text shown n times gives n + 1 parts, with no empty tail dropped.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            TextView info = dialog.findViewById(R.id.info);
            TextView message = dialog.findViewById(android.R.id.message);
            if (info != null) texts.append(info.getText()).append('\n');
            if (message != null) texts.append(message.getText()).append('\n');
        }
        return texts.toString();
    }

    @Test
    public void finishedDownloadsUnzipThenInstallOrAskForManualInstall() throws Exception {
        // Only com.example.game, the package inside game.apk, gets an obb folder. Obb_Game is
        // expected to reach the installer, while New_Game ends on the notice that it can't be
        // unpacked automatically.
        new File(DownloadsAdapter.IGAMES_ANDROID_OBB_DIR + "/com.example.game").mkdirs();
        write(DownloadsAdapter.DOWNLOAD_DIR + "/Obb_Game.zip", zip("game.apk", apk("game.apk")));
        write(DownloadsAdapter.DOWNLOAD_DIR + "/New_Game.zip", zip("other.apk", apk("other.apk")));
        save(record("Obb_Game.zip", systemDownload(DownloadManager.STATUS_SUCCESSFUL), false, "", ""),
                record("New_Game.zip", systemDownload(DownloadManager.STATUS_SUCCESSFUL), false, "", ""));

        DownloadsActivity activity = openDownloads();
        List<Intent> started = new ArrayList<>();
        waitFor(() -> {
            for (Intent intent = nextStartedActivity(); intent != null; intent = nextStartedActivity())
                if (intent.getType() != null) started.add(intent);
            return !started.isEmpty() && dialogTexts().contains("O jogo New_Game.zip não poderá ser descompactado automaticamente");
        });

        Intent installer = started.get(0);
        assertEquals("application/vnd.android.package-archive", installer.getType());
        // A FileProvider uri under the app's provider authority, whose path is the "root" path
        // plus the apk's canonical path in the obbs dir.
        assertEquals("content://com.garvetra.games.provider/root" + new File(DownloadsAdapter.IGAMES_OBBS_DIR + "/game.apk").getCanonicalPath(),
                installer.getDataString());
        DownloadModel manual = saved().get(1);
        assertTrue(manual.isExtracted());
        assertEquals("other.apk", manual.getApkName());
        assertEquals("com.example.other", manual.getPackageName());
        // After the manual-install notice, no copy of the zip is expected under IGAMES_DIR.
        assertFalse(new File(DownloadsAdapter.IGAMES_DIR + "/New_Game.zip").exists());

        // Installed after the rows bound, so the row is expected to notice the change and switch
        // its button to ABRIR.
        installLauncherApp("com.example.game");
        DownloadsViewHolder row = row(activity, 0);
        waitFor(() -> row.buttonActionText.getText().toString().equals("ABRIR"));
        assertEquals(android.view.View.VISIBLE, row.appImage.getVisibility());
        assertEquals("com.example.game", saved().get(0).getPackageName());
        assertEquals("game.apk", saved().get(0).getApkName());
        // Once the game shows as installed, the extracted apk is expected to be gone.
        assertFalse(new File(DownloadsAdapter.IGAMES_OBBS_DIR + "/game.apk").exists());
    }

    @Test
    public void missingZipOutsideEntryAndMissingApkAreHandled() throws Exception {
        // An entry whose name climbs two folders up. The check below expects nothing written
        // outside the extraction folder.
        write(DownloadsAdapter.DOWNLOAD_DIR + "/Evil_Game.zip", zip("../../evil.txt", new byte[]{1}));
        write(DownloadsAdapter.DOWNLOAD_DIR + "/Again_Game.zip", zip("leia.txt", new byte[]{1}));
        // Lost_Game has no zip on disk, Evil_Game holds the climbing entry, and Again_Game is
        // marked extracted although its zip holds no apk.
        save(record("Lost_Game.zip", systemDownload(DownloadManager.STATUS_SUCCESSFUL), false, "", ""),
                record("Evil_Game.zip", systemDownload(DownloadManager.STATUS_SUCCESSFUL), false, "", ""),
                record("Again_Game.zip", systemDownload(DownloadManager.STATUS_SUCCESSFUL), true, "", ""));

        Map<Integer, List<String>> sizeTexts = new ConcurrentHashMap<>();
        DownloadsActivity activity = openDownloads(sizeTexts);
        // Unzip's progress timer may still repaint the size line after the error: look at all it showed.
        waitFor(() -> row(activity, 0).buttonActionText.getText().toString().equals("DOWNLOAD")
                && sizeTexts.get(1).contains("Erro ao descompactar, arquivo baixado em Download/igames")
                && new File(DownloadsAdapter.IGAMES_OBBS_DIR + "/leia.txt").exists());

        assertTrue(dialogTexts().contains("O zip de Lost Game baixado em Download/igames!"));
        assertFalse(new File(DownloadsAdapter.DOWNLOAD_DIR + "/evil.txt").exists());
        assertTrue(ShadowToast.showedToast("Again Game foi descompactado mas não foi encontrado o apk. Vamos descompactar novamente"));
    }

    @Test
    public void downloadOnARowWhoseZipIsGoneDownloadsTheSavedUrlAgainInPlace() throws Exception {
        // The system reports the download as successful, but no file exists for it, so the row
        // falls back to DOWNLOAD.
        long oldId = systemDownload(DownloadManager.STATUS_SUCCESSFUL);
        save(record("Lost_Game.zip", oldId, false, "", ""));
        DownloadsActivity activity = openDownloads();
        waitFor(() -> row(activity, 0).buttonActionText.getText().toString().equals("DOWNLOAD"));

        row(activity, 0).buttonAction.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Lost Game", text(dialog, R.id.name));
        assertEquals("tamanho: " + Formatter.formatShortFileSize(activity, 2048), text(dialog, R.id.info));
        dialog.findViewById(R.id.cancelDownload).performClick();
        assertEquals(1, saved().size());
        // Cancelling keeps the old record and id and enqueues nothing.
        assertEquals(oldId, saved().get(0).getDownloadId());
        assertEquals(1, shadowOf(downloadManager).getRequestCount());

        row(activity, 0).buttonAction.performClick();
        // Confirming gives the existing record a new id instead of adding a row, and the old
        // request is removed from DownloadManager.
        ShadowDialog.getLatestDialog().findViewById(R.id.download).performClick();
        assertEquals(1, saved().size());
        long newId = saved().get(0).getDownloadId();
        DownloadManager.Request request = shadowOf(downloadManager).getRequest(newId);
        assertEquals(SITE + "/files/Lost_Game.zip", shadowOf(request).getUri().toString());
        assertNull(shadowOf(downloadManager).getRequest(oldId));
        // The system reports it done; this host writes no file, so the new row ends on the notice again.
        shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        // Three parts means the notice was shown twice: once for the old id and once for the new
        // one.
        waitFor(() -> dialogTexts().split("O zip de Lost Game baixado").length == 3);

        assertEquals(1, ((RecyclerView) activity.findViewById(R.id.rv_downloads)).getAdapter().getItemCount());
        assertEquals("Lost Game", row(activity, 0).nome.getText().toString());
        assertFalse(activity.isFinishing());
        // Every started intent must be implicit, so no activity was opened by class here.
        for (Intent intent = nextStartedActivity(); intent != null; intent = nextStartedActivity())
            assertNull(intent.getComponent());
    }

    @Test
    public void fetchDownloadAgainKeepsTheNewDownloadAndUnzipsIt() throws Exception {
        DownloadSettings.setDownloadMode(main, DownloadSettings.FETCH_DOWNLOAD_MODE);
        TestHosts.files.put("/files/Lost_Game.zip", zip("leia.txt", new byte[]{1}));
        String url = TestHosts.url("/files/Lost_Game.zip");
        String file = DownloadsAdapter.IGAMES_DIR_FETCH + "/Lost_Game.zip";
        Request request = new Request(url, file);
        // Enqueued straight through Fetch and then deleted once complete, so the record points at
        // a finished download whose zip is gone.
        Fetch.Impl.getInstance(new FetchConfiguration.Builder(main).build()).enqueue(request, r -> { }, e -> { });
        waitFor(() -> {
            try {
                return fetchDownload(request.getId()).getStatus() == Status.COMPLETED;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        assertTrue(new File(file).delete());
        save(new DownloadModel("Lost_Game.zip", 2048, request.getId(), false,
                new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date()), "", url, ""));
        DownloadsActivity activity = openDownloads();
        waitFor(() -> row(activity, 0).buttonActionText.getText().toString().equals("DOWNLOAD"));

        row(activity, 0).buttonAction.performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.download).performClick();
        waitFor(() -> saved().get(0).isExtracted());
        assertTrue(new File(file).exists());
        // The id stays the same because a Fetch request id is derived from its url and file, and
        // both are unchanged.
        assertEquals(request.getId(), saved().get(0).getDownloadId());
        assertNotNull(fetchDownload(request.getId()));
    }

    @Test
    public void abrirLaunchesAnInstalledGameAndAnUninstalledOneGoesToSiteSearch() throws Exception {
        installLauncherApp("com.example.game");
        // Both records are extracted, but only com.example.game is installed, so the other row
        // shows the uninstalled state.
        save(record("Super_Game.zip", 21, true, "com.example.game", ""),
                record("Gone_Game.zip", 22, true, "com.example.gone", ""));
        DownloadsActivity activity = openDownloads();
        assertEquals("ABRIR", row(activity, 0).buttonActionText.getText().toString());
        assertEquals("desinstalado", row(activity, 1).size.getText().toString());

        row(activity, 0).buttonAction.performClick();
        assertEquals("com.example.game", nextStartedActivity().getComponent().getPackageName());

        // Tapping an uninstalled game drops its record, loads a site search for its display name
        // in the main WebView and closes the downloads screen.
        row(activity, 1).buttonAction.performClick();
        assertEquals(1, saved().size());
        assertEquals("Super_Game.zip", saved().get(0).getName());
        assertEquals(SITE + "?s=Gone Game", shadowOf((WebView) main.findViewById(R.id.webviewPrincipal)).getLastLoadedUrl());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void trashAsksThenRemovesFileBackendEntryAndRecord() throws Exception {
        DownloadSettings.setDownloadMode(main, DownloadSettings.FETCH_DOWNLOAD_MODE);
        String file = DownloadsAdapter.IGAMES_DIR_FETCH + "/Del_Game.zip";
        // A file on disk for the Fetch entry, so the delete has something to remove.
        write(file, new byte[512]);
        Request request = new Request(TestHosts.url("/files/Del_Game.zip"), file);
        Fetch.Impl.getInstance(new FetchConfiguration.Builder(main).build()).enqueue(request, r -> { }, e -> { });
        save(record("Del_Game.zip", request.getId(), false, "", ""), record("Keep_Game.zip", 31, false, "", ""));
        DownloadsActivity activity = openDownloads();

        row(activity, 0).trash.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Del Game", text(dialog, R.id.name));
        assertEquals("tamanho: " + Formatter.formatShortFileSize(activity, 2048), text(dialog, R.id.info));
        // Confirming is expected to delete the file, remove the Fetch entry and drop the record,
        // leaving Keep_Game as the only row.
        dialog.findViewById(R.id.delete).performClick();
        ShadowLooper.idleMainLooper();

        assertFalse(dialog.isShowing());
        assertFalse(new File(file).exists());
        assertNull(fetchDownload(request.getId()));
        assertEquals(1, saved().size());
        assertEquals("Keep_Game.zip", saved().get(0).getName());
        assertEquals(1, ((RecyclerView) activity.findViewById(R.id.rv_downloads)).getAdapter().getItemCount());
    }

    @Test
    public void downloadSystemSwitchesOnlyWithoutRunningDownloads() throws Exception {
        openDownloads();
        DownloadSettingsActivity settings = Robolectric.buildActivity(DownloadSettingsActivity.class).setup().get();
        android.widget.RadioButton fetchMode = settings.findViewById(R.id.default_download);
        android.widget.RadioButton systemMode = settings.findViewById(R.id.download_manager_download);
        // DownloadManager mode is the starting choice.
        assertTrue(systemMode.isChecked());

        fetchMode.performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(DownloadSettings.FETCH_DOWNLOAD_MODE, DownloadSettings.getDownloadMode(settings));
        assertEquals("Sistema de downloads alterado para nativo!", ShadowToast.getTextOfLatestToast());

        // A running system download now blocks switching back.
        save(record("Super_Game.zip", systemDownload(DownloadManager.STATUS_RUNNING), false, "", ""));
        systemMode.performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(DownloadSettings.FETCH_DOWNLOAD_MODE, DownloadSettings.getDownloadMode(settings));
        assertEquals("Você não pode alterar o sistema de downloads com downloads em andamento!", ShadowToast.getTextOfLatestToast());
        // The radio buttons are put back to the mode still in effect.
        assertTrue(fetchMode.isChecked());
        assertFalse(systemMode.isChecked());

        settings.onBackPressed();
        assertEquals(1, shows(INTERSTITIAL));
        // The shown ad is spent: the next leave shows a fresh one.
        ShadowLooper.idleMainLooper();
        // A second settings screen's back press must count a second show.
        Robolectric.buildActivity(DownloadSettingsActivity.class).setup().get().onBackPressed();
        assertEquals(2, shows(INTERSTITIAL));
    }
}
