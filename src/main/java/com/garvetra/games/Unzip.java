/*
 * Extracts a zip archive into a target folder on an AsyncTask background thread while a Timer
 * reports progress. The constructor registers the first listener and starts the timer. Every 1.2 s
 * the timer refreshes the notification, if one was created, and passes the shared dataRead byte
 * count to the listeners; the extraction loop updates that count as it writes. When extraction
 * ends, the timer stops and each listener gets onDone with the outcome, the name of any .apk
 * entry, and whether a PSP/ folder entry was seen. Read and write errors also trigger onError
 * before onDone.
 */
package com.garvetra.games;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.text.format.Formatter;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class Unzip extends AsyncTask<Void, Long, Integer> {
    private Context context;
    private String zipFile;
    private String location;
    private static final String TAG = "Unzip";
    public List<AsyncListener> listeners = new ArrayList<AsyncListener>();
    /**
     * Written by the background thread and read by the timer thread; volatile makes each new value
     * visible to the timer.
     */
    private volatile long dataRead = 0;

    private Timer updateTimer;
    private TimerTask updateTimerTask;
    private NotificationControllers notificationControllers;

    private long downloadId = 0;
    private String notificationTitle = "";

    /**
     * Codes passed to AsyncListener.onError.
     */
    public static class ErrorType {
        static int
                FILE_NOT_FOUND = 0,
                ERROR_UNDEFINED = 1;
    }

    public interface AsyncListener {
        void onDone(boolean success, String apkFileName, boolean isPSPGame);
        void onUpdate(long size);
        void onError(int type);
    }

    public Unzip(Context context, String zipFile, String location, AsyncListener asyncListener) {
        this.context = context;
        this.zipFile = zipFile;
        this.location = location;

        listeners.add(asyncListener);

        // Progress callbacks start here, before execute is called, and stop only at the end of
        // doInBackground.
        updateByTime();
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected Integer doInBackground(Void... params) {
        File file = new File(zipFile);
        boolean success = true;
        boolean isPSPGame = false;
        String apkFileName = "";

        if(file.exists()) {
            ZipInputStream zin = null;
            try {

                // On API 24 and above, entry names are decoded as ISO-8859-1, which maps every
                // byte to a character, so names that are not valid UTF-8 do not make getNextEntry
                // throw; older versions use the default UTF-8 decoding.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    zin = new ZipInputStream(new FileInputStream(file), Charset.forName("ISO-8859-1"));
                } else {
                    zin = new ZipInputStream(new FileInputStream(file));
                }

                ZipEntry ze = null;

                // With this 1 KB buffer and the every-1024-reads rule below, dataRead advances in
                // steps of at most 1,048,576 bytes.
                byte[] buffer = new byte[1024];

                // Accumulates across all entries, so progress is the total uncompressed bytes
                // written, not a per-file count.
                long size = 0;

                while ((ze = zin.getNextEntry()) != null) {
                    // Any entry whose name contains .apk, folders included, overwrites this, so
                    // the last match in archive order wins.
                    if (ze.getName().contains(".apk")) {
                        apkFileName = ze.getName();
                    }

                    if (ze.isDirectory()) {
                        // Only a directory entry named exactly PSP/ marks a PSP game; files under
                        // PSP/ without that entry do not.
                        if (ze.getName().equals("PSP/")) {
                            isPSPGame = true;
                        }

                        File dir = resolveEntry(ze.getName());
                        if (!dir.exists())
                            dir.mkdirs();
                    } else {
                        // An archive may list a file without an entry for its folder.
                        File target = resolveEntry(ze.getName());
                        target.getParentFile().mkdirs();
                        OutputStream fout = new BufferedOutputStream(new FileOutputStream(target));

                        try {
                            try {
                                int cont = 0;
                                int bytesRead;

                                while (-1 != (bytesRead = zin.read(buffer))) {
                                    cont++;
                                    fout.write(buffer, 0, bytesRead);
                                    size += bytesRead;

                                    // publish progress only every 1024 reads
                                    if (cont >= 1024) {
                                        dataRead = size;
                                        cont = 0;
                                    }
                                }
                            } finally {
                                fout.close();
                            }
                        } catch (IOException e) {
                            // A write failure reports ERROR_UNDEFINED once here and ends the
                            // extraction as failed.
                            for (AsyncListener listener : listeners) {
                                listener.onError(ErrorType.ERROR_UNDEFINED);
                            }

                            // break leaves the entry loop, so later entries are not extracted.
                            success = false;
                            break;
                        }
                    }
                }

                // Publishes the final total, which the every-1024-reads rule may have left behind.
                dataRead = size;

            } catch (FileNotFoundException exception) {
                for (AsyncListener listener : listeners) {
                    listener.onError(ErrorType.FILE_NOT_FOUND);
                }

                success = false;

                exception.printStackTrace();
            } catch (IOException | RuntimeException exception) {
                // This handler also receives resolveEntry's IOException for an entry outside the
                // target folder, which ends the extraction as ERROR_UNDEFINED.
                for (AsyncListener listener : listeners) {
                    listener.onError(ErrorType.ERROR_UNDEFINED);
                }

                success = false;

                exception.printStackTrace();
            } finally {
                if (zin != null) try { zin.close(); } catch (IOException ignored) { }
            }
        } else {
            // A missing archive fails without any onError call; listeners learn of it only through
            // onDone.
            success = false;
        }

        // onDone runs on the background thread, not the UI thread.
        updateTimer.cancel();
        updateTimerTask.cancel();
        for (AsyncListener listener: listeners) {
            listener.onDone(success, apkFileName, isPSPGame);
        }

        // The Integer result is always null; the outcome reaches callers only through the
        // listeners.
        return null;
    }

    /**
     * Canonicalizes both the target folder and location + entryName, and rejects any entry that
     * resolves outside the folder, such as one climbing up with ../. The two parts are joined by
     * plain concatenation, so a non-empty location must end with a separator: location "/a/b/"
     * with entry "c/d.txt" gives /a/b/c/d.txt.
     */
    private File resolveEntry(String entryName) throws IOException {
        File base = new File(location.isEmpty() ? "." : location).getCanonicalFile();
        File target = new File(location + entryName).getCanonicalFile();
        // The trailing separator keeps a sibling such as /a/bc from passing as inside /a/b.
        String basePath = base.getPath().endsWith(File.separator) ? base.getPath() : base.getPath() + File.separator;

        // The base folder itself is allowed, which covers an entry that names the root of the
        // target.
        if (!target.equals(base) && !target.getPath().startsWith(basePath)) {
            throw new IOException("Entry is outside of the target dir: " + entryName);
        }

        return target;
    }

    /**
     * A listener added after execute sees only later updates and the final onDone.
     */
    public void addListener(AsyncListener listener) {
        listeners.add(listener);
    }

    public void updateByTime() {
        updateTimer = new Timer();
        updateTimerTask = new TimerTask() {
            @Override
            public void run() {
                updateNotification();

                for (AsyncListener listener: listeners) {
                    listener.onUpdate(dataRead);
                }
            }
        };

        // The first run is immediate and later runs come every 1200 ms on the Timer's own thread,
        // so onUpdate is not called on the UI thread.
        updateTimer.scheduleAtFixedRate(updateTimerTask, 0,1200);
    }

    /**
     * Until this runs, updateNotification does nothing. The notification id comes from the
     * download's index in DownloadsAdapter, and each update looks it up again from the stored
     * downloadId.
     */
    public void createNotification(String name, long id){
        int idNotification = DownloadsAdapter.getDownloadIndex(id, context);

        notificationTitle = name;
        downloadId = id;

        notificationControllers = DownloadsAdapter.setupNewNotification(context, DownloadsActivity.formatDownloadName(name), "descompactado", idNotification, true);
    }

    public void updateNotification(){
        if(notificationControllers != null) {
            int idNotification = DownloadsAdapter.getDownloadIndex(downloadId, context);
            String text = "descompactando" + " " + Formatter.formatFileSize(context, dataRead);

            // The bar is indeterminate; the byte count appears only in the text, formatted by
            // Formatter.formatFileSize.
            notificationControllers.notification.setProgress(0, 0, true);
            notificationControllers.notification.setContentText(text);
            notificationControllers.notificationManager.notify(idNotification, notificationControllers.notification.build());
        }
    }

}
