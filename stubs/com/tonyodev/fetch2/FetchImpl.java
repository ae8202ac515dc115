/*
 * Stand-in for the Fetch download library (not served here): a small working replacement that
 * downloads each Request URL to its file on background threads and reports on the main looper.
 */
package com.tonyodev.fetch2;

import android.os.Handler;
import android.os.Looper;

import com.tonyodev.fetch2core.Func;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

/**
 * Downloads live only in this in-memory map, keyed by request id, and are lost when the process
 * ends, unlike Fetch, which keeps them in a database. Each download is fetched whole in one
 * HttpURLConnection request on a fixed thread pool, and every listener event is posted to the main
 * looper.
 */
class FetchImpl implements Fetch {
    private final Map<Integer, Download> downloads = Collections.synchronizedMap(new LinkedHashMap<>());
    private final List<FetchListener> listeners = new CopyOnWriteArrayList<>();
    private final ExecutorService workers;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    FetchImpl(int concurrentLimit) {
        workers = Executors.newFixedThreadPool(Math.max(1, concurrentLimit));
    }

    @Override
    public void enqueue(Request request, Func<Request> onEnqueued, Func<Error> onError) {
        Download download = new Download(request);
        downloads.put(request.getId(), download);
        mainHandler.post(() -> onEnqueued.call(request));
        notifyListeners(listener -> {
            listener.onAdded(download);
            listener.onQueued(download, false);
        });
        workers.execute(() -> run(download));
    }

    private void run(Download download) {
        if (download.status != Status.QUEUED) return;
        download.status = Status.DOWNLOADING;
        notifyListeners(listener -> listener.onStarted(download, new ArrayList<>(), 1));
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(download.request.url).openConnection();
            if (connection.getResponseCode() / 100 != 2) {
                connection.disconnect();
                fail(download, Error.REQUEST_NOT_SUCCESSFUL, null);
                return;
            }
            download.total = connection.getContentLengthLong();
            File file = new File(download.request.file);
            if (file.getParentFile() != null) file.getParentFile().mkdirs();
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                int read;
                int reportedProgress = -1;
                while ((read = in.read(buffer)) != -1) {
                    if (download.status == Status.REMOVED) return;
                    out.write(buffer, 0, read);
                    download.downloaded += read;
                    if (download.getProgress() != reportedProgress) {
                        reportedProgress = download.getProgress();
                        notifyListeners(listener -> listener.onProgress(download, -1, -1));
                    }
                }
            }
            download.status = Status.COMPLETED;
            notifyListeners(listener -> listener.onCompleted(download));
        } catch (IOException e) {
            fail(download, Error.CONNECTION_FAILED, e);
        }
    }

    private void fail(Download download, Error error, Throwable throwable) {
        download.status = Status.FAILED;
        notifyListeners(listener -> listener.onError(download, error, throwable));
    }

    private void notifyListeners(Consumer<FetchListener> event) {
        mainHandler.post(() -> {
            for (FetchListener listener : listeners) event.accept(listener);
        });
    }

    @Override
    public void getDownloads(Func<List<Download>> result) {
        List<Download> snapshot;
        synchronized (downloads) {
            snapshot = new ArrayList<>(downloads.values());
        }
        mainHandler.post(() -> result.call(snapshot));
    }

    /** Forgets the download and stops its transfer; the file stays. */
    @Override
    public void remove(int id) {
        Download download = downloads.remove(id);
        if (download == null) return;
        download.status = Status.REMOVED;
        notifyListeners(listener -> listener.onRemoved(download));
    }

    @Override
    public void addListener(FetchListener listener) {
        listeners.add(listener);
    }

    @Override
    public void removeListener(FetchListener listener) {
        listeners.remove(listener);
    }
}
