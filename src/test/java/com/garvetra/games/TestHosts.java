package com.garvetra.games;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * Plays the hosts the app talks to: a JDK HttpServer on 127.0.0.1 serves the site's files and
 * the remote ads config. Also clears what the app keeps in static fields and files between tests.
 */
final class TestHosts {
    static final String SITE = "https://app.site.example";
    static final Map<String, byte[]> files = new ConcurrentHashMap<>();
    /** While set, each file is sent in two halves and the second half waits for it. */
    static volatile CountDownLatch secondHalf;
    /** The raw query string of the last request. */
    static volatile String lastQuery;
    private static HttpServer server;

    static synchronized String url(String path) throws IOException {
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            server.createContext("/", exchange -> {
                lastQuery = exchange.getRequestURI().getRawQuery();
                byte[] body = files.get(exchange.getRequestURI().getPath());
                if (body == null) {
                    exchange.sendResponseHeaders(404, -1);
                    exchange.close();
                    return;
                }
                CountDownLatch gate = secondHalf;
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body, 0, body.length / 2);
                    out.flush();
                    if (gate != null) gate.await(20, TimeUnit.SECONDS);
                    out.write(body, body.length / 2, body.length - body.length / 2);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            });
            server.setExecutor(Executors.newCachedThreadPool());
            server.start();
        }
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    static void reset() throws IOException {
        files.clear();
        secondHalf = null;
        files.put("/config", "{\"ads\":\"admob\"}".getBytes());
        AdsController.REMOTE_CONFIGS_URL = url("/config");
        AdsController.ADS_NETWORK = AdsController.ADS_NETWORK_ADMOB;
        AdsController.postInterstitialShowed = 0;
        UnzippingGame.zips.clear();
        deleteTree(new File("storage"));
    }

    static void deleteTree(File file) {
        File[] children = file.listFiles();
        if (children != null) for (File child : children) deleteTree(child);
        file.delete();
    }

    /** Runs the main looper until the condition holds, as the app's threads and hosts answer. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            Thread.sleep(10);
        }
    }

    /** How often an ad stand-in logged a show of this unit or placement. */
    static long shows(String id) {
        return ShadowLog.getLogs().stream().filter(log -> ("show " + id).equals(log.msg)).count();
    }

    static Intent nextStartedActivity() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }
}
