/*
 * Checks helper code that runs outside the screens. Unzip runs on the test thread through
 * doInBackground, and HttpRequest gets its answer from the local TestHosts server, which waitFor
 * polls for, so each assertion sees a finished result. The cap test zeroes AdsController's static
 * counter itself rather than calling TestHosts.reset.
 */
package com.garvetra.games;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;

import com.android.volley.VolleyError;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The rules the jobs rest on: relative dates, the saved list, what Unzip finds, the ad cap. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    /**
     * Formats the moment that lies millis in the past in the yyyy/MM/dd HH:mm:ss pattern that
     * RelativeTime parses, so each check only has to name an age.
     */
    private static String ago(long millis) {
        Context context = RuntimeEnvironment.getApplication();
        return RelativeTime.obterTempoRelativo(new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date(System.currentTimeMillis() - millis)), context);
    }

    @Test
    public void relativeTimeRanges() {
        long minute = 60_000, hour = 60 * minute, day = 24 * hour;
        // Text that does not fit the date pattern gives an empty string, not an exception.
        assertEquals("", RelativeTime.obterTempoRelativo("SEM", RuntimeEnvironment.getApplication()));
        // Twenty seconds ago still reads as "agora".
        assertEquals("agora", ago(20_000));
        assertEquals("há 5 min", ago(5 * minute));
        // The wording changes from singular to plural after one unit, for example 1 hora but 3
        // horas.
        assertEquals("há 1 hora", ago(hour));
        assertEquals("há 3 horas", ago(3 * hour));
        assertEquals("há 1 dia", ago(day));
        assertEquals("há 10 dias", ago(10 * day));
        // Forty days gives 1 mês and 100 days gives 3 meses, which matches counting whole 30-day
        // months.
        assertEquals("há 1 mês", ago(40 * day));
        assertEquals("há 3 meses", ago(100 * day));
        // After a year the text switches to "mais de": 400 days is over one year, 800 over two and
        // 1100 over three.
        assertEquals("há mais de 1 ano", ago(400 * day));
        assertEquals("há mais de 2 anos", ago(800 * day));
        assertEquals("há mais de 3 anos", ago(1100 * day));
    }

    @Test
    public void savedListKeepsEveryFieldInOrder() {
        // A bare Activity is enough of a Context here; before anything is saved, the list reads as
        // null, not as an empty list.
        Activity activity = Robolectric.buildActivity(Activity.class).create().get();
        assertNull(DownloadsAdapter.getDownloadsList(activity));

        List<DownloadModel> records = new ArrayList<>(Arrays.asList(
                new DownloadModel("New_Game.zip", 4096, 7, true, "2026/12/01 10:00:00", "com.example.game", "https://app.site.example/n.zip", "jogo/game.apk"),
                new DownloadModel("Old_Game.zip", 1024, 3, false, "2026/11/01 09:30:00", "", "https://app.site.example/o.zip", "")));
        DownloadsAdapter.saveDownloads(activity, records);
        List<DownloadModel> read = DownloadsAdapter.getDownloadsList(activity);

        assertEquals(2, read.size());
        DownloadModel first = read.get(0);
        assertEquals("New_Game.zip", first.getName());
        assertEquals(4096, first.getSize());
        assertEquals(7, first.getDownloadId());
        assertTrue(first.isExtracted());
        assertEquals("2026/12/01 10:00:00", first.getDate());
        assertEquals("com.example.game", first.getPackageName());
        assertEquals("https://app.site.example/n.zip", first.getDownloadUrl());
        assertEquals("jogo/game.apk", first.getApkName());
        assertEquals("Old_Game.zip", read.get(1).getName());
        // getDownloadIndex finds a record by its download id: id 3 is at position 1, and an
        // unknown id gives -1.
        assertEquals(1, DownloadsAdapter.getDownloadIndex(3, activity));
        assertEquals(-1, DownloadsAdapter.getDownloadIndex(99, activity));
    }

    /**
     * Writes the bytes to game.zip in a new temp folder and unzips them into its out/ folder,
     * calling doInBackground directly so the work ends before this returns.
     */
    private static Object[] unzip(byte[] zip) throws Exception {
        File dir = Files.createTempDirectory("unzip").toFile();
        new File(dir, "out").mkdir();
        File zipFile = new File(dir, "game.zip");
        try (FileOutputStream out = new FileOutputStream(zipFile)) {
            out.write(zip);
        }
        // done holds success, the APK name, the PSP flag and any error type; a slot stays null if
        // its callback never runs.
        Object[] done = new Object[4];
        Unzip unzip = new Unzip(RuntimeEnvironment.getApplication(), zipFile.getPath(), dir.getPath() + "/out/", new Unzip.AsyncListener() {
            @Override
            public void onDone(boolean success, String apkFileName, boolean isPSPGame) {
                done[0] = success;
                done[1] = apkFileName;
                done[2] = isPSPGame;
            }

            @Override
            public void onUpdate(long size) {
            }

            @Override
            public void onError(int type) {
                done[3] = type;
            }
        });
        unzip.doInBackground();
        return done;
    }

    @Test
    public void unzipFindsTheLastApkAndAPspFolder() throws Exception {
        // DownloadsTest.zip takes pairs of name and content, and names ending in "/" are folders;
        // a PSP/GAME folder sets the PSP flag, and jogo/game.apk is the APK reported.
        Object[] psp = unzip(DownloadsTest.zip("PSP/", new byte[0], "PSP/GAME/", new byte[0], "PSP/GAME/data.bin", new byte[]{1}, "jogo/", new byte[0], "jogo/game.apk", new byte[]{2}));
        assertEquals(true, psp[0]);
        assertEquals("jogo/game.apk", psp[1]);
        assertEquals(true, psp[2]);

        // Of two APKs, the one listed last, obb/b.apk, is reported; with no PSP folder the flag
        // stays false.
        Object[] plain = unzip(DownloadsTest.zip("a.apk", new byte[]{1}, "obb/", new byte[0], "obb/b.apk", new byte[]{2}));
        assertEquals(true, plain[0]);
        assertEquals("obb/b.apk", plain[1]);
        assertEquals(false, plain[2]);
        assertNull(plain[3]);

        // Folders that the archive lists no entry for are made too.
        Object[] bare = unzip(DownloadsTest.zip("jogo/dados/game.apk", new byte[]{3}));
        assertEquals(true, bare[0]);
        assertEquals("jogo/dados/game.apk", bare[1]);
        assertNull(bare[3]);
    }

    @Test
    public void getParametersAreSentUrlEncoded() throws Exception {
        // LinkedHashMap keeps the order the keys were added, so the whole query string can be
        // compared exactly.
        Map<String, String> data = new LinkedHashMap<>();
        data.put("busca", "a b&c");
        data.put("nome", "ação");
        String[] answer = new String[1];
        // fetch is asynchronous; answer receives the body or "erro", so waitFor stops on either
        // outcome.
        new HttpRequest(RuntimeEnvironment.getApplication()).fetch(TestHosts.url("/config"), HttpRequest.GET, data, "T", new HttpRequestOnEvent() {
            @Override
            public void onSuccess(String result) {
                answer[0] = result;
            }

            @Override
            public void onError(VolleyError error) {
                answer[0] = "erro";
            }
        });
        TestHosts.waitFor(() -> answer[0] != null);
        // A space becomes %20 rather than +, the ampersand becomes %26, and ç and ã become their
        // UTF-8 bytes in percent form.
        assertEquals("busca=a%20b%26c&nome=a%C3%A7%C3%A3o", TestHosts.lastQuery);
    }

    @Test
    public void postInterstitialIsCappedAtFourShowings() {
        // The counter is static and other tests can leave it raised, so it is zeroed first.
        AdsController.postInterstitialShowed = 0;
        // Each true answer counts as one showing, so four calls succeed and the fifth is refused.
        for (int i = 0; i < 4; i++) assertTrue(AdsController.canShowPostInterstitial());
        assertFalse(AdsController.canShowPostInterstitial());
    }
}
