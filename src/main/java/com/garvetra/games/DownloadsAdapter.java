/*
 * Binds the download records to list rows and takes each game from download through unzipping to
 * install and launch. For a record with no package name, onBindViewHolder starts a thread that
 * follows the transfer in one of two ways, chosen by DownloadSettings. It either polls the system
 * DownloadManager or asks Fetch for its downloads and attaches a listener. When a download
 * completes, unzipGame extracts the zip from IGAMES_DIR into IGAMES_OBBS_DIR through Unzip.
 * installGame then starts the APK install and polls until the package appears, and
 * setGameAsInstalled stores the package name and deletes the zip. The records live as one JSON
 * array in shared preferences, read by getDownloadsList and written by saveDownloads, and a
 * record's position in that array also serves as its notification id. The static maps
 * statusThreads and fetchListeners keep only the newest status thread and Fetch listener per
 * download id, across every adapter instance.
 */
package com.garvetra.games;

import android.app.Activity;
import android.app.Dialog;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.text.format.Formatter;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.NotificationCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.tonyodev.fetch2.Download;
import com.tonyodev.fetch2.Fetch;
import com.tonyodev.fetch2.FetchConfiguration;
import com.tonyodev.fetch2.FetchListener;
import com.tonyodev.fetch2.Status;
import com.tonyodev.fetch2core.DownloadBlock;

import org.jetbrains.annotations.NotNull;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Rows show one of three states: an installed game with an open button, an uninstalled game, or a
 * transfer still running or waiting to be unzipped and installed. Most long work runs off the UI
 * thread, and the UI changes are posted back through runOnUiThread.
 */
public class DownloadsAdapter extends RecyclerView.Adapter<DownloadsViewHolder>{

    /**
     * Cast to Activity throughout for runOnUiThread, isFinishing, finish and the preference
     * helpers, so it must be an Activity.
     */
    private Context mCtx;
    /**
     * Replaced wholesale by updateList; onBindViewHolder also stores each row's holder into its
     * item.
     */
    private List<DownloadModel> itemList;

    /**
     * These paths are static and mutable, and the derived ones are built once when the class
     * loads, so reassigning DOWNLOAD_DIR later does not change IGAMES_DIR or the paths built from
     * it.
     */
    public static String DOWNLOAD_DIR = "storage/emulated/0/Download";
    /**
     * Finished zips are moved here from the download folder, and unzipGame looks for them here by
     * item name.
     */
    public static String IGAMES_DIR = DOWNLOAD_DIR+"/igames";
    /**
     * Extraction target; dataDir in unzipGame and installGame is this path plus a trailing slash,
     * so the extracted APK path is dataDir + apkName.
     */
    public static String IGAMES_OBBS_DIR = IGAMES_DIR+"/games";
    /**
     * Below Android 11 the extracted obb folder is moved here; installGame also checks here for a
     * folder named after the game's package.
     */
    public static String IGAMES_ANDROID_OBB_DIR = "storage/emulated/0/Android/obb";

    /**
     * Replaced on each installGame call; the task stops itself once the package shows up as
     * installed.
     */
    private TimerTask checkApkTimerTask;
    private Timer checkApkTimer;

    /**
     * Built once in setupLoading; shown while Fetch is asked for its downloads and dismissed in
     * onDownloadsFetch.
     */
    private Dialog loadingDialog;

    /**
     * Takes IGAMES_DIR's value at class load and does not follow later changes to it.
     */
    public static String IGAMES_DIR_FETCH = IGAMES_DIR;

    /**
     * Shared Fetch instance obtained in the constructor; listeners are attached to it per download
     * in fetchUpdateDownloadStatus.
     */
    Fetch fetch;

    /**
     * Stays null until the ad loads, and is set back to null if loading fails; it is handed to
     * MainActivity.onDownload when a row turns back into a download button.
     */
    InterstitialAd mInterstitialAd;

    // The status thread and Fetch listener of each download's last bind, on any screen.
    private static final Map<Long, Thread> statusThreads = new ConcurrentHashMap<>();
    /**
     * Keyed by download id; put returns the listener it replaces, so fetchUpdateDownloadStatus can
     * detach that listener from Fetch before adding the new one.
     */
    private static final Map<Long, FetchListener> fetchListeners = new HashMap<>();

    /**
     * Sets up the Fetch instance, builds the loading dialog and starts loading an interstitial ad.
     * The ad loads asynchronously, so mInterstitialAd may still be null when rows first bind.
     */
    public DownloadsAdapter(Context mCtx, List<DownloadModel> itemList) {
        this.mCtx = mCtx;
        this.itemList = itemList;

        // Lets Fetch run up to 10 downloads at the same time.
        FetchConfiguration fetchConfiguration = new FetchConfiguration.Builder(mCtx)
                .setDownloadConcurrentLimit(10)
                .build();

        // getInstance is passed the configuration; every adapter made here asks for an instance
        // the same way.
        fetch = Fetch.Impl.getInstance(fetchConfiguration);

        setupLoading();

        AdRequest ad = new AdRequest.Builder().build();

        // The ad unit id comes from the admob_interstitial string resource; the callback only sets
        // or clears the field.
        InterstitialAd.load(mCtx, mCtx.getString(R.string.admob_interstitial), ad,
                new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
                        // The mInterstitialAd reference will be null until
                        // an ad is loaded.
                        mInterstitialAd = interstitialAd;
                        Log.i("AD", "onAdLoaded");
                    }

                    @Override
                    public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                        // Clearing the field makes later callers see null instead of a stale ad.
                        mInterstitialAd = null;
                    }
                });
    }

    @NonNull
    @Override
    public DownloadsViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {

        LayoutInflater inflater = LayoutInflater.from(mCtx);
        View view = inflater.inflate(R.layout.item_download, null);
        return new DownloadsViewHolder(view);
    }

    /**
     * Shared labels are filled first. Then a record with a package name is shown as installed or
     * uninstalled, and any other record gets a status thread for its transfer. Whatever the
     * branch, the action button ends up calling unzipGame, which decides what the tap does.
     */
    @Override
    public void onBindViewHolder(@NonNull DownloadsViewHolder holder, int position) {

        final DownloadModel item = itemList.get(position);

            // Only the DownloadManager polling loop reads this, but it is fetched on every bind.
            DownloadManager dm = (DownloadManager) mCtx.getSystemService(Context.DOWNLOAD_SERVICE);

            holder.nome.setText(DownloadsActivity.formatDownloadName(item.getName()));
            holder.size.setText(Formatter.formatShortFileSize(mCtx, item.getSize()));
            holder.date.setText(RelativeTime.obterTempoRelativo(item.getDate(), mCtx));

            // Deletion is left to DownloadsActivity; the row reflects it only after the list is
            // reloaded.
            holder.trash.setOnClickListener(v -> {
                DownloadsActivity.deleteDownload(mCtx, item);
            });

            // The holder is stored on the item so that code holding the model can reach its
            // current row.
            item.holder = holder;
            // Writes the same item object back at its position, so the list contents stay the
            // same.
            itemList.set(position, item);

            // A package name is set only by setGameAsInstalled, and it is cleared when the zip
            // goes missing or must be extracted again, so a non-empty name means the install step
            // was reached.
            if(!item.getPackageName().equals("")) {

                // Installed means the package has a launcher activity; see
                // getInstalledAppsPackageNameList.
                if (hasAppInstalled(mCtx, item.getPackageName())) {

                    Drawable icon;
                    try {
                        // This can still throw if the package vanishes between the check and this
                        // call; in that case the icon and progress views keep their old state
                        // while the buttons below still switch.
                        icon = mCtx.getPackageManager().getApplicationIcon(item.getPackageName());
                        holder.appImage.setVisibility(View.VISIBLE);
                        holder.appImage.setImageDrawable(icon);
                        holder.progress.setVisibility(View.GONE);
                        // The listener runs on every layout pass of the tree; it squares the image
                        // to its measured width.
                        holder.appImage.getViewTreeObserver().addOnGlobalLayoutListener(() -> {
                            // New params lay the row out again: apply them once, or this repeats every frame.
                            if (holder.appImage.getLayoutParams().height == holder.appImage.getWidth()) return;
                            // Width by width keeps the icon square; for example a 96-pixel-wide
                            // view gets 96 by 96 parameters, centered in its parent.
                            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(holder.appImage.getWidth(), holder.appImage.getWidth());
                            params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
                            holder.appImage.setLayoutParams(params);

                        });

                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }

                    // Installed state: size and date are hidden and the blue button reads ABRIR; a
                    // tap reaches the launch branch of unzipGame.
                    holder.size.setVisibility(View.GONE);
                    holder.date.setVisibility(View.GONE);
                    holder.buttonAction.setVisibility(View.VISIBLE);
                    holder.buttonActionText.setText("ABRIR");
                    holder.buttonAction.setBackgroundDrawable(mCtx.getResources().getDrawable(R.drawable.btn_downloads_blue));

                } else {

                    // Uninstalled state: a tap reaches unzipGame's uninstalled branch, which
                    // deletes the record, opens a site search for the game and closes this
                    // activity.
                    holder.size.setText("desinstalado");
                    holder.buttonAction.setVisibility(View.VISIBLE);
                    holder.buttonActionText.setText("JOGAR");
                    holder.buttonAction.setBackgroundDrawable(mCtx.getResources().getDrawable(R.drawable.btn_downloads_green));
                }

            }else {

                // Captured for the thread, which compares it against statusThreads to learn
                // whether it still owns this row.
                long downloadId = item.getDownloadId();

                // Blocking queries and file moves run here rather than on the UI thread; every
                // view change is posted back.
                Thread thread = new Thread(() -> {

                    // The mode decides who tracks the transfer: DownloadManager polling or a Fetch
                    // listener.
                    switch (DownloadSettings.getDownloadMode((Activity) mCtx)){
                        case DownloadSettings.DM_DOWNLOAD_MODE:

                            ((Activity) mCtx).runOnUiThread(() -> {
                                holder.buttonAction.setVisibility(View.GONE);
                            });

                            // isDownloading ends the loop; isComplete records that the loop ended
                            // on success so the move and unzip run once, after the loop.
                            boolean isDownloading = true;
                            boolean isComplete = false;

                            // A later bind of this download starts its own thread, which ends this one.
                            while(isDownloading && statusThreads.get(downloadId) == Thread.currentThread()) {
                                // Each pass builds a fresh query filtered to this single id.
                                DownloadManager.Query q = new DownloadManager.Query();
                                q.setFilterById(downloadId);

                                // The cursor holds at most one row, for this download's id.
                                Cursor cursor = dm.query(q);
                                // moveToFirst is called before the count is checked; the columns
                                // are read only when the count is non-zero.
                                cursor.moveToFirst();
                                if(cursor.getCount() > 0) {
                                    long bytes_downloaded = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                                    long bytes_total = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                                    int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));

                                    // showInstallUi posts the green JOGAR state; the move and
                                    // unzip follow after the loop.
                                    if(status == DownloadManager.STATUS_SUCCESSFUL){

                                        isDownloading = false;
                                        isComplete = true;
                                        showInstallUi(mCtx, holder, item.getSize());

                                    }else if(status == DownloadManager.STATUS_FAILED){

                                        // Failure ends polling with an error label; nothing is
                                        // moved or unzipped.
                                        isDownloading = false;
                                        ((Activity) mCtx).runOnUiThread(() -> holder.size.setText("erro ao baixar"));

                                    } else {

                                        // A zero total would divide by zero in the percentage
                                        // below, so it becomes 1 first.
                                        if(bytes_total == 0) bytes_total = 1;

                                        // The total is passed as a positive value; it is also what
                                        // appears after the slash in the size label.
                                        final long finalTotal = Math.abs(bytes_total);
                                        // The product is computed in long before dividing, so
                                        // large files do not overflow; for example 26,214,400 of
                                        // 104,857,600 bytes gives 2,621,440,000 / 104,857,600 =
                                        // 25.
                                        int dl_progress = (int) ((Math.abs(bytes_downloaded) * 100) / Math.abs(bytes_total));

                                        ((Activity) mCtx).runOnUiThread(new DownloadsAdapterRunnable(this, holder, dl_progress, bytes_downloaded, finalTotal));
                                    }
                                } else {
                                    // The download was removed from the system's list.
                                    isDownloading = false;
                                }
                                // Closed every pass, because each iteration opens a new cursor.
                                cursor.close();
                            }

                            // isComplete stays false when the loop ended on failure, on removal or
                            // because a newer thread took over, so only a successful transfer is
                            // moved and unzipped.
                            if(isComplete) {

                                // Makes sure the destination folder exists before the rename into
                                // it.
                                final File igamesFile = new File(IGAMES_DIR);
                                if (!igamesFile.exists()) igamesFile.mkdirs();

                                // moveFile renames the single finished file from the download
                                // folder into IGAMES_DIR, where unzipGame expects it.
                                moveFile(DOWNLOAD_DIR + "/" + item.getName(), IGAMES_DIR + "/" + item.getName());

                                // Called on this background thread; unzipGame posts its own UI
                                // changes.
                                unzipGame(holder, item);
                            }

                            break;
                        // In this mode the state comes from Fetch's list of downloads and from
                        // then on from a listener, not from polling.
                        case DownloadSettings.FETCH_DOWNLOAD_MODE:

                            Log.d("DOWNLOAD_STATUS", item.getDownloadUrl());

                            ((Activity) mCtx).runOnUiThread(() -> {
                                holder.buttonAction.setVisibility(View.GONE);
                                loadingDialog.show();
                            });

                            // Returns at once, and the result arrives in the callback, so the
                            // thread may finish before onDownloadsFetch runs.
                            fetch.getDownloads(downloads -> {

                                onDownloadsFetch(holder, item, downloads);

                            });

                            break;
                    }
                    // An ended thread no longer holds its row in the static map.
                    statusThreads.remove(downloadId, Thread.currentThread());

                });
                // The thread is registered before it starts, so its first loop check already sees
                // itself as the owner; an older thread for the same id then fails that check and
                // stops.
                statusThreads.put(downloadId, thread);
                thread.start();

            }

            // The tap runs on the UI thread. If the zip is still in the download folder it is
            // moved first, and unzipGame then opens, reinstalls, extracts or installs depending on
            // the record.
            holder.buttonAction.setOnClickListener(v -> {
                final File igamesFile = new File(IGAMES_DIR);
                if (!igamesFile.exists())
                    igamesFile.mkdirs();

                // The move happens only when the file is still in the download folder; otherwise
                // the zip is assumed to be in IGAMES_DIR already.
                if((new File(DOWNLOAD_DIR + "/" + item.getName())).exists())
                    moveFile(DOWNLOAD_DIR + "/" + item.getName(), IGAMES_DIR + "/" + item.getName());

                // Also called for installed and uninstalled rows, where unzipGame launches the app
                // or removes the record.
                unzipGame(holder, item);

                });

    }

    /**
     * The DownloadManager progress update that DownloadsAdapterRunnable posts for a row.
     */
    public void updateDownloadProgress(DownloadsViewHolder holder, int progress, long downloadedBytes, long totalLength) {
        // Sets the bar without animation, since these updates arrive many times while a download
        // runs.
        holder.progress.setProgress(progress, false);

        // Shown as downloaded / total, for example 25 MB / 100 MB.
        holder.size.setText(Formatter.formatShortFileSize(mCtx, downloadedBytes) + " / " + Formatter.formatShortFileSize(mCtx, totalLength));
    }

    /**
     * Runs when Fetch returns its download list. It finds the entry with this item's id and either
     * unzips, shows an error or attaches a progress listener; if no entry matches, only the
     * loading dialog is dismissed.
     */
    public void onDownloadsFetch(DownloadsViewHolder holder, DownloadModel item, List<Download> downloads){

        // Dismissed first, so the dialog closes even when no download matches.
        loadingDialog.dismiss();

        // The record's current position is captured here; the listener later compares it against
        // fresh lookups to drop events after the stored list changes.
        int downloadIndex = getDownloadIndex(item.getDownloadId(), mCtx);

        for (Download download : downloads) {
            // Fetch returns every download it knows, so only the entry with this item's id is
            // acted on.
            if(download.getId() == item.getDownloadId()) {

                Log.d("DOWNLOAD_STATUS", String.valueOf(download.getStatus()));

                // A download that already finished goes straight to extraction; no listener is
                // attached.
                if(download.getStatus() == Status.COMPLETED) {

                    Log.d("UNZIP_TIMES", item.getName());
                    unzipGame(holder, item);

                } else if(download.getStatus() == Status.FAILED) {

                    ((Activity) mCtx).runOnUiThread(() -> holder.size.setText("erro ao baixar"));

                } else if(download.getStatus() == Status.PAUSED) {

                    ((Activity) mCtx).runOnUiThread(() -> holder.size.setText("download pausado"));

                    // Paused downloads still get a listener, so progress shows again when they
                    // resume.
                    fetchUpdateDownloadStatus(holder, item, downloadIndex);

                }else{

                    // Queued, running and other states are followed through the listener.
                    fetchUpdateDownloadStatus(holder, item, downloadIndex);

                }

            }
        }

    }

    /**
     * Chooses the next step for a record. With a package name, it launches the game or removes the
     * record. Without one, it extracts the zip when the record is not marked as extracted, and
     * installs from the stored APK name when it is. It can run on the UI thread, a status thread
     * or a Fetch callback, so view changes go through runOnUiThread.
     */
    public void unzipGame(DownloadsViewHolder newHolder, DownloadModel item){

        Log.d("GAMEAA", "pack: "+item.getPackageName()+" \n" +
                "name: "+item.getApkName()+" \n" +
                "extracted: "+item.isExtracted()+" \n" +
                "apk name: "+item.getApkName());

        // The notice shown while extraction runs, built from the display name.
        final String GAME_IS_UNZIP = DownloadsActivity.formatDownloadName(item.getName()) + " está sendo descompactado para instalação. Isso pode levar alguns minutos, aguarde com o APP aberto!";

        if(!item.getPackageName().equals("")){

            // Installed means the package has a launcher entry, so a launch intent is expected for
            // it.
            if(hasAppInstalled(mCtx, item.getPackageName())){

                newHolder.size.setVisibility(View.GONE);
                newHolder.date.setVisibility(View.GONE);

                Intent launchIntent = mCtx.getPackageManager().getLaunchIntentForPackage(item.getPackageName());
                mCtx.startActivity(launchIntent);

            }else {
                // Removes the record, searches the site for the game's display name and closes the
                // downloads screen.
                newHolder.size.setText("desinstalado");

                DownloadsActivity.deleteDownloadDirect(mCtx, item);
                // The search URL is the site_url resource followed by ?s= and the formatted game
                // name.
                MainActivity.mainActivity.loadUrl(mCtx.getString(R.string.site_url)+"?s="+DownloadsActivity.formatDownloadName(item.getName()));
                ((Activity)mCtx).finish();
            }

        }else {

            // Not extracted: either start or join extraction of the zip, or reset the record to a
            // download button when the zip is gone.
            if(!item.isExtracted()){
                //NÃO DESCOMPACTROU

                File obbDir = new File(IGAMES_OBBS_DIR);
                // Unzip writes into this folder, so it must exist first.
                if(!obbDir.exists()) obbDir.mkdirs();

                ((Activity) mCtx).runOnUiThread(() -> {

                    // A dialog is only shown while the activity is not finishing.
                    if(!((Activity) mCtx).isFinishing()) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(mCtx);
                        builder.setTitle("Aviso");
                        builder.setMessage(GAME_IS_UNZIP);
                        builder.setPositiveButton("OK", (dialog, which) -> {
                        });

                        AlertDialog alert = builder.create();

                        alert.show();
                    }
                });

                ((Activity) mCtx).runOnUiThread(() -> {
                    if(!((Activity) mCtx).isFinishing()) {
                        // Swaps the determinate progress for the spinning bar while extraction has
                        // no total to show.
                        newHolder.progress.setVisibility(View.GONE);
                        newHolder.progressBar.setVisibility(View.VISIBLE);
                        newHolder.buttonAction.setVisibility(View.GONE);
                        newHolder.size.setText("instalando...");
                    }

                });

                // The record's position in the stored list doubles as its notification id, so
                // notifications posted for the same record replace each other.
                int notificationId = getDownloadIndex(item.getDownloadId(), mCtx);
                // Starts an indeterminate notification that the listener below later turns into a
                // finished or error message.
                NotificationControllers notificationControllers = setupNewNotification(mCtx, DownloadsActivity.formatDownloadName(item.getName()), "descompactando", notificationId, true);

                String zipPath = IGAMES_DIR + "/" + item.getName();
                File zipFile = new File(zipPath);
                // Ends with a slash, so joining it with an APK name gives the extracted APK's full
                // path.
                String dataDir = IGAMES_OBBS_DIR + "/";

                if (zipFile.exists()) {

                    // Static flag that stays set until onDone or onError clears it.
                    DownloadsActivity.hasUnzippingGame = true;
                    Unzip.AsyncListener asyncListener = new Unzip.AsyncListener() {
                        @Override
                        public void onDone(boolean unzipOk, String apkName, boolean hasPSP) {

                            // Cleared before anything else, whether or not extraction worked.
                            DownloadsActivity.hasUnzippingGame = false;

                            // When unzipOk is false nothing else happens here, and the
                            // indeterminate notification stays up.
                            if (unzipOk) {

                                // Below Android 11 (API 30) the extracted obb tree goes to
                                // Android/obb, and any PSP folder goes to the storage root; from
                                // Android 11 on, installGame asks for a manual install instead.
                                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                                    moveFile(IGAMES_OBBS_DIR + "/obb", IGAMES_ANDROID_OBB_DIR);

                                    if (hasPSP)
                                        moveFile(IGAMES_OBBS_DIR + "/PSP", "storage/emulated/0/PSP");

                                }

                                // The list is read again here rather than reused, since the record
                                // may have changed during extraction.
                                int index = getDownloadIndex(item.getDownloadId(), mCtx);
                                List<DownloadModel> downloads = getDownloadsList(((Activity) mCtx));
                                item.setExtracted(true);
                                item.setApkName(apkName);

                                // A record deleted meanwhile gives index -1, which makes set
                                // throw; the exception is caught and the list is saved without
                                // this item.
                                try {
                                    downloads.set(index, item);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                if(!((Activity) mCtx).isFinishing()){
                                    ((Activity) mCtx).runOnUiThread(() -> {
                                        newHolder.size.setText("zip descompactado");

                                        //NOTIFICATION

                                        notificationControllers.notification.setProgress(0, 0, false);
                                        notificationControllers.notification.setContentText("zip descompactado");
                                        notificationControllers.notificationManager.notify(notificationId, notificationControllers.notification.build());

                                    });
                                }

                                // The extracted flag and APK name are saved before the install
                                // starts, so a later tap takes the extracted branch.
                                saveDownloads((Activity) mCtx, downloads);

                                // installGame gets the APK name reported by Unzip, not the one
                                // stored earlier.
                                installGame(newHolder, item, zipFile, dataDir, apkName);

                            }

                        }

                        @Override
                        public void onError(int errorType) {
                            DownloadsActivity.hasUnzippingGame = false;
                            if(!((Activity) mCtx).isFinishing()){
                                ((Activity) mCtx).runOnUiThread(() -> {

                                    // A missing file is worded as the game having been downloaded
                                    // to Download/igames; any other error says extraction failed.
                                    if(errorType == Unzip.ErrorType.FILE_NOT_FOUND){
                                        newHolder.progress.setVisibility(View.VISIBLE);
                                        newHolder.progressBar.setVisibility(View.GONE);
                                        newHolder.size.setText("Jogo baixado em Download/igames");

                                        //NOTIFICATION

                                        notificationControllers.notification.setProgress(0, 0, false);
                                        notificationControllers.notification.setContentText("Jogo baixado em Download/igames");
                                        notificationControllers.notificationManager.notify(notificationId, notificationControllers.notification.build());

                                    }else {
                                        // Restores the determinate bar in place of the spinner.
                                        newHolder.progress.setVisibility(View.VISIBLE);
                                        newHolder.progressBar.setVisibility(View.GONE);
                                        newHolder.size.setText("Erro ao descompactar, arquivo baixado em Download/igames");

                                        //NOTIFICATION

                                        notificationControllers.notification.setProgress(0, 0, false);
                                        notificationControllers.notification.setContentText("Erro ao descompactar, arquivo baixado em Download/igames");
                                        notificationControllers.notificationManager.notify(notificationId, notificationControllers.notification.build());

                                    }
                                });
                            }
                        }

                        @Override
                        public void onUpdate(long current) {

                            if(!((Activity) mCtx).isFinishing()){
                                ((Activity) mCtx).runOnUiThread(() -> {
                                    String progress = "descompactando "+Formatter.formatFileSize(mCtx, current);
                                    newHolder.size.setText(progress);
                                });
                            }
                        }
                    };
                    // Logs how many extractions are registered.
                    Log.d("ola", String.valueOf(UnzippingGame.zips.size()));
                    // If this download is already being extracted, for example after the row was
                    // bound again, the new listener joins it instead of starting a second
                    // extraction.
                    if (UnzippingGame.hasZipUnzipping(item.getDownloadId())) {
                        Unzip unzip = UnzippingGame.getUnzip(item.getDownloadId());
                        // When the lookup returns null, no listener is attached and the row keeps
                        // the installing state.
                        if(unzip != null) {
                            unzip.createNotification(DownloadsActivity.formatDownloadName(item.getName()), item.getDownloadId());
                            unzip.addListener(asyncListener);
                        }
                    } else {
                        // Extracts zipPath into dataDir and reports to the listener.
                        Unzip unzipGame = new Unzip(mCtx, zipPath, dataDir, asyncListener);
                        unzipGame.createNotification(DownloadsActivity.formatDownloadName(item.getName()), item.getDownloadId());
                        unzipGame.execute();
                        // Registered after starting, so later calls for this id find it through
                        // hasZipUnzipping.
                        UnzippingGame.zips.add(new UnzippingGame(unzipGame, item.getDownloadId()));
                    }

                }else {
                    // Zip missing: the row becomes a download button again and the record is reset
                    // to not extracted with no package.
                    if(!((Activity) mCtx).isFinishing()){
                        ((Activity) mCtx).runOnUiThread(() -> {

                            Toast.makeText(mCtx, "O zip de "+DownloadsActivity.formatDownloadName(item.getName())+" baixado em Download/igames!", Toast.LENGTH_LONG).show();

                            AlertDialog.Builder builder = new AlertDialog.Builder(mCtx);
                            builder.setTitle("Aviso");
                            builder.setMessage("O zip de "+DownloadsActivity.formatDownloadName(item.getName())+" baixado em Download/igames!");
                            builder.setPositiveButton("OK", (dialog, which) -> {
                            });

                            AlertDialog alert = builder.create();

                            alert.show();

                            newHolder.progress.setVisibility(View.GONE);
                            newHolder.progressBar.setVisibility(View.GONE);
                            newHolder.buttonAction.setVisibility(View.VISIBLE);
                            newHolder.buttonActionText.setText("DOWNLOAD");
                            // Starts the download again through MainActivity, passing the
                            // interstitial ad, which may still be null.
                            newHolder.buttonAction.setOnClickListener(v -> MainActivity.onDownload(mCtx, item.getDownloadUrl(), item.getSize(), item.getName(), mInterstitialAd, true, item, (Activity) mCtx));
                            newHolder.size.setText("download em Download/igames!");

                            // The stored record is looked up again and saved with the reset flags.
                            int index = getDownloadIndex(item.getDownloadId(), mCtx);
                            List<DownloadModel> downloads = getDownloadsList(((Activity) mCtx));
                            item.setExtracted(false);
                            item.setPackageName("");

                            downloads.set(index, item);
                            saveDownloads((Activity) mCtx, downloads);
                        });
                    }

                }

            }else {

                // Already extracted: install from the stored APK name, or extract again if no name
                // was recorded.
                String zipPath = IGAMES_DIR + "/" + item.getName();
                File zipFile = new File(zipPath);
                String dataDir = IGAMES_OBBS_DIR + "/";
                String apkName = item.getApkName();

                // With no APK name there is nothing to install, so the flags are reset and
                // unzipGame runs again, this time taking the extraction branch.
                if(apkName.equals("")){
                    //Sem apk registrado: descompacta de novo
                    item.setExtracted(false);
                    item.setPackageName("");
                    // The recursive call sees isExtracted false and so cannot loop back into this
                    // branch.
                    unzipGame(newHolder, item);

                    ((Activity) mCtx).runOnUiThread(() -> {
                        if(!((Activity) mCtx).isFinishing())
                            Toast.makeText(mCtx, DownloadsActivity.formatDownloadName(item.getName())+" foi descompactado mas não foi encontrado o apk. Vamos descompactar novamente", Toast.LENGTH_LONG).show();
                    });
                }else {
                    // Goes straight to installing, reusing the earlier extraction.
                    installGame(newHolder, item, zipFile, dataDir, apkName);
                }

            }

        }

    }

    /**
     * Reads the extracted APK and decides how to finish, based on the Android version and whether
     * an obb folder for the package exists. With a readable APK and no obb folder on Android 11 or
     * later, it marks the game installed and shows the manual install dialog. With an obb folder
     * on Android 11 or later and the app already present, it just marks it installed. Below
     * Android 11 an unreadable APK shows an error dialog. Every other case asks for an install and
     * polls until the package appears.
     */
    public void installGame(DownloadsViewHolder newHolder, DownloadModel item, File zipFile, String dataDir, String apkName){

        int notificationId = getDownloadIndex(item.getDownloadId(), mCtx);
        // Posting and then cancelling under the same id clears the extraction notification left by
        // unzipGame.
        NotificationControllers notificationControllers = setupNewNotification(mCtx, DownloadsActivity.formatDownloadName(item.getName()), "descompactado", notificationId, false);

        notificationControllers.notificationManager.notify(notificationId, notificationControllers.notification.build());
        notificationControllers.notificationManager.cancel(notificationId);
        // Returns null when the file is missing or cannot be read as an APK.
        PackageInfo packageInfo = mCtx.getPackageManager().getPackageArchiveInfo(dataDir + apkName, 0);

        // A one-element array lets the timer task change the flag, since the anonymous class can
        // only capture effectively final locals.
        boolean[] installed = {false};

        if(packageInfo != null){

            // The obb folder in Android/obb is named after the package; it exists there below
            // Android 11 when unzipGame moved it.
            if (!((new File(IGAMES_ANDROID_OBB_DIR + "/" + packageInfo.packageName)).exists())){

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {

                    // The package name is saved and the zip deleted, but the APK is kept for the
                    // manual install described in the dialog.
                    setGameAsInstalled(newHolder, item, zipFile, dataDir, apkName, packageInfo.packageName, false);

                    dialogInstallAboveAndroid11(item.getName());
                    return;

                }
            } else {

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {

                    if (hasAppInstalled(mCtx, packageInfo.packageName)) {

                        // Already installed: the record is finished and the now-unneeded APK is
                        // deleted.
                        setGameAsInstalled(newHolder, item, zipFile, dataDir, apkName, packageInfo.packageName, true);
                        return;

                    }
                }

            }

        } else {

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                // Below Android 11 an unreadable APK stops here with a dialog offering to delete
                // the record.
                dialogErrorToReadGameApk(item);

                return;
            }

        }

        // Fills the bar and shows the button while the install is pending.
        if(!((Activity) mCtx).isFinishing()){
            ((Activity) mCtx).runOnUiThread(() -> {
                newHolder.progress.setProgress(100, false);
                newHolder.buttonAction.setVisibility(View.VISIBLE);
            });
        }

        // No install is attempted without an APK name.
        if(!apkName.equals("")) {

            Log.d("APP_JOGAR", "tem nome");

            // The extracted APK's path goes to ApkInstaller; whether the user completes the
            // install is only learned by polling below.
            ApkInstaller.installApplication(mCtx, dataDir+apkName);

            //Monitora se o apk será instalado ou não

            checkApkTimer = new Timer();
            // Each call's task stops its own timer, even after a later call replaced the field.
            final Timer timer = checkApkTimer;
            // Each tick checks whether the package now has a launcher entry; the first hit records
            // the install and stops both this task and its own timer.
            checkApkTimerTask = new TimerTask() {
                @Override
                public void run() {

                    // When the APK could not be read there is no package to look for, and the task
                    // does nothing on any tick.
                    if (packageInfo != null) {

                        Log.d("APP_JOGAR", "pack não é null");

                        String appPack = (packageInfo.packageName == null) ? "" : packageInfo.packageName;

                        if (hasAppInstalled(mCtx, appPack)) {

                            // The flag guards against a tick running again before the cancel takes
                            // effect.
                            if (!installed[0]) {
                                setGameAsInstalled(newHolder, item, zipFile, dataDir, apkName, packageInfo.packageName, true);
                                installed[0] = true;

                                timer.cancel();
                                cancel();
                            }
                        }
                    }
                }
            };

            // Starts at once and repeats every 1,100 ms on the timer's own thread;
            // setGameAsInstalled posts its view changes.
            checkApkTimer.scheduleAtFixedRate(checkApkTimerTask, 0, 1100);

        }
    }

    /**
     * Saves the package name, switches the row to the blue ABRIR state with the app's icon,
     * deletes the APK when removeApk is set, and always deletes the zip. Once the name is saved,
     * later binds take onBindViewHolder's package branch.
     */
    public void setGameAsInstalled(DownloadsViewHolder newHolder, DownloadModel item, File zipFile, String dataDir, String apkName, String packageName, boolean removeApk){
        //Remove os dados do jogo e define o item como instalado

        List<DownloadModel> downloads = getDownloadsList((Activity) mCtx);
        int index = getDownloadIndex(item.getDownloadId(), mCtx);
        // The item is changed even when its record is gone and nothing is saved for it.
        item.setPackageName(packageName);
        // A record deleted meanwhile is not saved again.
        if (index >= 0) downloads.set(index, item);
        saveDownloads((Activity) mCtx, downloads);

        // isFinishing is checked when posting and again when the runnable runs, since the activity
        // can start finishing in between.
        if(!((Activity) mCtx).isFinishing()) {
            ((Activity) mCtx).runOnUiThread(() -> {
                if(!((Activity) mCtx).isFinishing()) {
                    newHolder.progressBar.setVisibility(View.GONE);
                    newHolder.size.setVisibility(View.GONE);
                    newHolder.date.setVisibility(View.GONE);
                    newHolder.buttonAction.setVisibility(View.VISIBLE);
                    newHolder.buttonActionText.setText("ABRIR");
                    newHolder.buttonAction.setBackgroundDrawable(mCtx.getResources().getDrawable(R.drawable.btn_downloads_blue));

                    try {
                        // The icon is looked up by the package name passed in, which may not be
                        // installed yet on the manual install path; the lookup then fails and the
                        // icon stays hidden.
                        Drawable icon = mCtx.getPackageManager().getApplicationIcon(packageName);
                        newHolder.appImage.setVisibility(View.VISIBLE);
                        newHolder.appImage.setImageDrawable(icon);
                        newHolder.progress.setVisibility(View.GONE);
                        newHolder.appImage.getViewTreeObserver().addOnGlobalLayoutListener(() -> {
                            // New params lay the row out again: apply them once, or this repeats every frame.
                            if (newHolder.appImage.getLayoutParams().height == newHolder.appImage.getWidth()) return;
                            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(newHolder.appImage.getWidth(), newHolder.appImage.getWidth());
                            params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
                            newHolder.appImage.setLayoutParams(params);

                        });

                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }
                }
            });
        }

        // The APK is only removed when removeApk is set; the manual install path keeps it for the
        // user.
        File file = new File(dataDir + apkName);
        if(file.exists())
            if(removeApk) file.delete();

        // The zip is deleted on every path, while the extracted files in IGAMES_OBBS_DIR are left
        // in place.
        zipFile.delete();
    }

    /**
     * Starts a progress notification for the record and registers a Fetch listener that updates
     * both the row and the notification. Fetch calls every listener for every download, so each
     * callback first checks the id and, in most callbacks, that the record is still at
     * downloadIndex.
     */
    public void fetchUpdateDownloadStatus(DownloadsViewHolder holder, DownloadModel item, int downloadIndex){

        // Recomputed from the stored list, so it names the same notification that unzipGame and
        // installGame use for this record.
        int notificationId = getDownloadIndex(item.getDownloadId(), mCtx);
        NotificationControllers notificationControllers = setupNewNotification(mCtx, DownloadsActivity.formatDownloadName(item.getName()), "- / -", notificationId, true);

        FetchListener fetchListener = new FetchListener(){
            @Override
            public void onProgress(@NotNull Download download, long etaInMilliSeconds, long downloadedBytesPerSecond) {

                Log.d("PROGRESS", String.valueOf(download.getProgress()));

                // The index test drops events once the stored list has shifted: a row registered
                // at index 3 stops updating if an earlier record is deleted and its own index
                // becomes 2.
                if((item.getDownloadId() == download.getId()) && (downloadIndex == getDownloadIndex(item.getDownloadId(), mCtx))){

                    ((Activity) mCtx).runOnUiThread(() -> {

                        if(!((Activity) mCtx).isFinishing()) {
                            // Fetch reports progress as a percentage, which fits the bar directly.
                            holder.progress.setProgress(download.getProgress(), false);

                            // The total comes from the stored item size, not from Fetch.
                            String progress = Formatter.formatShortFileSize(mCtx, download.getDownloaded()) + " / " + Formatter.formatShortFileSize(mCtx, item.getSize());
                            holder.size.setText(progress);

                            // Notification progress uses a maximum of 100, matching the
                            // percentage.
                            notificationControllers.notification.setProgress(100, download.getProgress(), false);
                            notificationControllers.notification.setContentText(progress);
                            notificationControllers.notificationManager.notify(notificationId, notificationControllers.notification.build());
                        }

                    });

                }

            }

            @Override
            public void onAdded(@NotNull Download download) {

            }

            @Override
            public void onQueued(@NotNull Download download, boolean waitingOnNetwork) {

            }

            @Override
            public void onWaitingNetwork(@NotNull Download download) {

            }

            @Override
            public void onCompleted(@NotNull Download download) {

                // On completion the row turns green, the notification shows full progress, and
                // extraction starts from this callback.
                if((item.getDownloadId() == download.getId()) && (downloadIndex == getDownloadIndex(item.getDownloadId(), mCtx))){

                    showInstallUi(mCtx, holder, item.getSize());

                    notificationControllers.notification.setContentText("download conluido");
                    notificationControllers.notification.setProgress(100, 100, false);
                    notificationControllers.notificationManager.notify(notificationId, notificationControllers.notification.build());

                    // Unlike the DownloadManager path, no move happens first; unzipGame looks for
                    // the zip in IGAMES_DIR.
                    unzipGame(holder, item);

                }

            }

            @Override
            public void onError(@NotNull Download download, @NotNull com.tonyodev.fetch2.Error error, @Nullable Throwable throwable) {

                if((item.getDownloadId() == download.getId()) && (downloadIndex == getDownloadIndex(item.getDownloadId(), mCtx))){

                    // Only the label changes; the listener stays attached.
                    if(!((Activity) mCtx).isFinishing())
                        ((Activity) mCtx).runOnUiThread(() -> holder.size.setText("erro ao baixar"));
                }
            }

            @Override
            public void onPaused(@NotNull Download download) {

                if((item.getDownloadId() == download.getId()) && (downloadIndex == getDownloadIndex(item.getDownloadId(), mCtx))){

                    if(!((Activity) mCtx).isFinishing())
                        ((Activity) mCtx).runOnUiThread(() -> holder.size.setText("download pausado"));

                }

            }

            @Override
            public void onResumed(@NotNull Download download) {

            }

            @Override
            public void onCancelled(@NotNull Download download) {

                // Matches on id alone, so the cancelled label shows even after the record's index
                // has changed.
                if((item.getDownloadId() == download.getId() && (!((Activity) mCtx).isFinishing()))){

                    ((Activity) mCtx).runOnUiThread(() -> holder.size.setText("download cancelado"));

                }

            }

            @Override
            public void onRemoved(@NotNull Download download) {

                if((item.getDownloadId() == download.getId()) && (downloadIndex == getDownloadIndex(item.getDownloadId(), mCtx))){

                    if(!((Activity) mCtx).isFinishing())
                        ((Activity) mCtx).runOnUiThread(() -> holder.size.setText("jogo removido"));
                }

            }

            @Override
            public void onDeleted(@NotNull Download download) {

                if((item.getDownloadId() == download.getId()) && (downloadIndex == getDownloadIndex(item.getDownloadId(), mCtx))){

                    if(!((Activity) mCtx).isFinishing())
                        ((Activity) mCtx).runOnUiThread(() -> holder.size.setText("download deletado"));
                }

            }

            @Override
            public void onDownloadBlockUpdated(@NotNull Download download, @NotNull DownloadBlock downloadBlock, int totalBlocks) {

            }

            @Override
            public void onStarted(@NotNull Download download, @NotNull List<? extends DownloadBlock> downloadBlocks, int totalBlocks) {

            }
        };

        // The listener of the download's previous bind is dropped, so only one follows it.
        FetchListener previous = fetchListeners.put(item.getDownloadId(), fetchListener);
        // Detaching the replaced listener stops two listeners from updating the same row and
        // notification.
        if (previous != null) fetch.removeListener(previous);
        // Registered last, after the map holds it, so a later call for this id can find and remove
        // it.
        fetch.addListener(fetchListener);
    }

    /**
     * Creates IGAMES_DIR and IGAMES_OBBS_DIR when they are missing; mkdirs also creates any
     * missing parents.
     */
    static void createIgamesDir(Context ctx){
        final File igamesFile = new File(IGAMES_DIR);
        if(!igamesFile.exists())
            igamesFile.mkdirs();

        final File igamesObbFile = new File(IGAMES_OBBS_DIR);
        if(!igamesObbFile.exists())
            igamesObbFile.mkdirs();
    }

    /**
     * Posts through the given context, but the finishing check and the resources come from mCtx.
     * It fills the bar with animation, shows the green JOGAR button and puts the full item size
     * back in the size label.
     */
    public void showInstallUi(Context ctx, DownloadsViewHolder holder, long itemSize){
        ((Activity)ctx).runOnUiThread(() -> {

            if(!((Activity) mCtx).isFinishing()){
                holder.progress.setProgress(100, true);
                holder.buttonAction.setVisibility(View.VISIBLE);
                holder.buttonActionText.setText("JOGAR");
                holder.buttonAction.setBackgroundDrawable(mCtx.getResources().getDrawable(R.drawable.btn_downloads_green));

                holder.size.setText(Formatter.formatShortFileSize(mCtx, itemSize));
            }

        });
    }

    /**
     * Shows a full-width dialog saying the game must be installed by hand on Android 11 and later.
     * Cancel dismisses it; OK opens MainActivity with a tutorial link in the id_post extra.
     */
    public void dialogInstallAboveAndroid11(String gameName){
        if(!((Activity) mCtx).isFinishing())
            ((Activity) mCtx).runOnUiThread(() -> {

                final Dialog dialog = new Dialog(mCtx, android.R.style.Theme_Dialog);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.dialog_install_above_android11);
                // Overridden below by setCanceledOnTouchOutside(false), so outside taps do not
                // close the dialog in the end.
                dialog.setCanceledOnTouchOutside(true);


                TextView textInfo = dialog.findViewById(R.id.info);
                final RelativeLayout cancel = dialog.findViewById(R.id.cancel);
                final RelativeLayout ok = dialog.findViewById(R.id.ok);

                // Uses the raw item name as passed by installGame, not the formatted display name.
                String infoText = "O jogo "+gameName+" não poderá ser descompactado automaticamente pelo app IGAMES, o android 11 de seu celular não está permitindo mais que façamos isso para você, " +
                        "instale o jogo manualmente, caso tiver dúvidas confira o tutorial!";

                textInfo.setText(infoText);

                cancel.setOnClickListener(v -> dialog.dismiss());

                ok.setOnClickListener(view -> {
                    dialog.dismiss();

                    Intent intent = new Intent(mCtx, MainActivity.class);
                    intent.putExtra("id_post", "https://app.site.example/como-instalar-os-jogos-no-android-11/");

                    mCtx.startActivity(intent);

                });

                // With back and outside taps disabled, only the two buttons close the dialog.
                dialog.setCancelable(false);
                dialog.getWindow().setGravity(Gravity.CENTER);
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
                dialog.setCanceledOnTouchOutside(false);
                dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

                dialog.show();

            });
    }

    /**
     * Like dialogInstallAboveAndroid11, but the message comes from the dialog_android_11 layout
     * with its GAME_NAME placeholder replaced by the given name.
     */
    public void dialogAndroid11(String gameName){

        if(!((Activity) mCtx).isFinishing())
            ((Activity) mCtx).runOnUiThread(() -> {

                final Dialog dialog = new Dialog(mCtx, android.R.style.Theme_Dialog);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.dialog_android_11);
                dialog.setCanceledOnTouchOutside(true);

                TextView text = dialog.findViewById(R.id.info);
                final RelativeLayout cancel = dialog.findViewById(R.id.cancel);
                final RelativeLayout ok = dialog.findViewById(R.id.ok);

                // Replaces every GAME_NAME in the layout's text; a text without the placeholder is
                // left unchanged.
                text.setText(text.getText().toString().replace("GAME_NAME", gameName));

                cancel.setOnClickListener(v -> dialog.dismiss());

                ok.setOnClickListener(view -> {
                    dialog.dismiss();

                    Intent intent = new Intent(mCtx, MainActivity.class);
                    intent.putExtra("id_post", "https://app.site.example/como-instalar-os-jogos-no-android-11/");

                    mCtx.startActivity(intent);

                });

                dialog.setCancelable(false);
                dialog.getWindow().setGravity(Gravity.CENTER);
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
                dialog.setCanceledOnTouchOutside(false);
                dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

                dialog.show();

            });
    }

    /**
     * Reuses the Android 11 dialog layout with an APK read error message. OK deletes the record,
     * opens a site search for the game and closes the downloads screen; Cancel only dismisses.
     */
    public void dialogErrorToReadGameApk(DownloadModel download){

        if(!((Activity) mCtx).isFinishing())
            ((Activity) mCtx).runOnUiThread(() -> {

                final Dialog dialog = new Dialog(mCtx, android.R.style.Theme_Dialog);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.dialog_install_above_android11);
                dialog.setCanceledOnTouchOutside(true);


                TextView textInfo = dialog.findViewById(R.id.info);
                final RelativeLayout cancel = dialog.findViewById(R.id.cancel);
                final RelativeLayout ok = dialog.findViewById(R.id.ok);

                // The message names the formatted game name and the games folder under
                // Download/igames.
                String infoText = "Error ao ler o apk do jogo "+DownloadsActivity.formatDownloadName(download.getName())+". A causa desse erro pode ser o download corrompido ou ausência do apk na pasta Downloads/igames/games";

                textInfo.setText(infoText);

                cancel.setOnClickListener(v -> dialog.dismiss());

                ok.setOnClickListener(view -> {
                    dialog.dismiss();

                    DownloadsActivity.deleteDownloadDirect(mCtx, download);

                    // The search goes through MainActivity's static instance, the same way as in
                    // unzipGame.
                    MainActivity.mainActivity.loadUrl(mCtx.getString(R.string.site_url)+"?s="+DownloadsActivity.formatDownloadName(download.getName()));

                    ((Activity)mCtx).finish();
                });

                dialog.setCancelable(false);
                dialog.getWindow().setGravity(Gravity.CENTER);
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
                dialog.setCanceledOnTouchOutside(false);
                dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

                dialog.show();

            });
    }

    /**
     * Builds and posts a notification that opens DownloadsActivity when tapped. It returns the
     * manager and builder so callers can change the text or progress and post again under the same
     * id, replacing it.
     */
    public static NotificationControllers setupNewNotification(Context ctx, String title, String msg, int id, boolean progress){
        /**STEP 1:Intent to be triggered on notification tap**/

        Intent notificationIntent = new Intent(ctx, DownloadsActivity.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // The current time in milliseconds, cast to int, serves as the request code, so each call
        // gets its own PendingIntent.
        PendingIntent pendingIntent = PendingIntent.getActivity(ctx, (int) System.currentTimeMillis(), notificationIntent, 0);

        /**STEP 2:Build the notification**/
        String CHANNEL_ID="all_notifications";
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist from Android 8 (API 26); registering the same channel id again does not
        // add a second channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID, "my_notification", importance);
            notificationChannel.enableLights(true);
            notificationChannel.enableVibration(false);
            nm.createNotificationChannel(notificationChannel);
        }

        // setOnlyAlertOnce stops each progress update from alerting again under the same id.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(ctx, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_ab)
                .setContentTitle(title)
                .setContentText(msg)
                .setColor(Color.GREEN)
                .setOnlyAlertOnce(true)
                .setPriority(Notification.PRIORITY_MAX)
                .setContentIntent(pendingIntent);

        // An indeterminate bar fits callers that know no total yet; they replace it later with
        // setProgress.
        if(progress)
            builder.setProgress(0, 0, true);

        /**STEP 3:Build and emit notification**/
        nm.notify(id, builder.build());

        // The builder is returned unbuilt, so callers must call build again after every change
        // before notify.
        return new NotificationControllers(nm, builder);
    }

    /**
     * Only packages with a launcher activity count, so an installed app without one reads as not
     * installed.
     */
    public static boolean hasAppInstalled(Context ctx, String pack){
        List<String> packages = getInstalledAppsPackageNameList(ctx);

        return packages.contains(pack);
    }

    /**
     * Reloads every record from preferences and rebinds all rows, which starts new status threads
     * for records still downloading.
     */
    public void updateList(){
        itemList = getDownloadsList((Activity) mCtx);
        notifyDataSetChanged();
    }

    /**
     * Lists the package of each launcher activity; a package with several launcher activities
     * appears several times, which contains handles.
     */
    static List<String> getInstalledAppsPackageNameList(Context ctx){
        List<String> packageNames = new ArrayList<>();

        Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
        mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        List<ResolveInfo> pkgAppsList = ctx.getPackageManager().queryIntentActivities(mainIntent, 0);
        for (ResolveInfo info : pkgAppsList) {
            packageNames.add(info.activityInfo.applicationInfo.packageName);
        }

        return packageNames;
    }

    /**
     * Writes each record as an object with eight keys and stores the whole array as one string
     * under downloads, replacing what was there; the holder is not saved. On a JSONException
     * nothing is stored.
     */
    static void saveDownloads(Activity act, List<DownloadModel> downloads){
        JSONArray newDownloads = null;

        try {

            newDownloads = new JSONArray();

            for(int i = 0; i < downloads.size(); i++){

                JSONObject download = new JSONObject();

                download.put("name", downloads.get(i).getName());
                download.put("size", downloads.get(i).getSize());
                download.put("id", downloads.get(i).getDownloadId());
                download.put("date", downloads.get(i).getDate());
                download.put("extracted", downloads.get(i).isExtracted());
                download.put("pack_name", downloads.get(i).getPackageName());
                download.put("apk_name", downloads.get(i).getApkName());
                // The key names here must match those getDownloadsList reads.
                download.put("download_url", downloads.get(i).getDownloadUrl());

                newDownloads.put(download);
            }

            // One write of the whole list, so two callers saving lists read at different times
            // leave only the later list.
            SharedPreferencesManager.set(act, "downloads", newDownloads.toString());

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds the records from the stored JSON array. It returns null when the stored value is
     * the string null or when parsing fails, including when any record lacks a key, so callers get
     * all the records or none.
     */
    static List<DownloadModel> getDownloadsList(Activity act){

        JSONArray downloads = null;

        try {

            String downloadsJson = SharedPreferencesManager.get(act, "downloads");
            List<DownloadModel> downloadList = new ArrayList<>();

            // Only the literal string null is treated as empty here.
            if(!downloadsJson.equals("null")){

                downloads = new JSONArray(downloadsJson);

                for(int i = 0; i < downloads.length(); i++){

                    JSONObject download = downloads.getJSONObject(i);

                    // The constructor takes name, size, id, extracted, date, package name, URL and
                    // APK name, an order that differs from the order the keys are written.
                    downloadList.add(new DownloadModel(download.getString("name"), download.getLong("size"), download.getLong("id"),
                            download.getBoolean("extracted"), download.getString("date"), download.getString("pack_name"), download.getString("download_url"), download.getString("apk_name")));

                }

                return downloadList;
            }else {
                return null;
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Parses the whole stored list on each call and scans it for the id; a missing list or id
     * gives -1, which several callers use as a notification id or list index.
     */
    public static int getDownloadIndex(long id, Context ctx){
        List<DownloadModel> downloads = getDownloadsList((Activity) ctx);

        if(downloads != null)
            for(int i = 0; i < downloads.size(); i++){
                if(downloads.get(i).getDownloadId() == id){

                    return i;
                }

            }

        return -1;
    }

    /**
     * Moves a file or directory tree by renaming. For a directory, each child folder is created at
     * the target and filled recursively before the emptied source is deleted, and files are
     * renamed across. For example, moving games/obb holding pkg/main.obb into Android/obb creates
     * Android/obb/pkg, renames main.obb into it, then deletes games/obb/pkg and games/obb.
     */
    public static boolean moveFile(String inputPath, String outputPath) {

        File dir = new File(inputPath);

        if (dir.isDirectory()) {
            File[] files = dir.listFiles();
            // listFiles can return null, for example when the folder cannot be read; the source
            // folder is then left as it is.
            if (files != null) {
                for (int x = 0; x < files.length; x++) {
                    if (files[x].isDirectory()) {
                        File newFile = new File(outputPath + "/" + files[x].getName());
                        if (!newFile.exists())
                            newFile.mkdirs();
                        moveFile(inputPath + "/" + files[x].getName(), outputPath + "/" + files[x].getName());
                        files[x].delete();
                    } else {
                        files[x].renameTo(new File(outputPath + "/" + files[x].getName()));
                    }
                }

                dir.delete();
            }
        } else {
            // A plain file is renamed straight to the output path, which is a full file path and
            // not a folder.
            dir.renameTo(new File(outputPath));
        }

        return true;
    }

    /**
     * Makes a dialog with the dialog_loading layout and a transparent window background; it is
     * shown and dismissed elsewhere.
     */
    public void setupLoading(){
        loadingDialog = new Dialog(mCtx);
        loadingDialog.setContentView(R.layout.dialog_loading);
        loadingDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
    }


    @Override
    public int getItemCount() {
        // Counts the list last set in the constructor or updateList.
        return itemList.size();
    }

    /**
     * Wraps Fetch's callback-based getDownloads in a task whose result can be polled.
     * doInBackground only starts the request and returns at once; the list and done are set later,
     * when Fetch calls back.
     */
    public static class FetchGetDownloadsTask extends AsyncTask<Void, Long, Integer> {

        /**
         * Stays an empty list until the callback replaces it, so getDownloads before isDone
         * returns true gives nothing.
         */
        private List<Download> downloads = new ArrayList<>();
        private Fetch fetch;
        private boolean done = false;

        public FetchGetDownloadsTask(Fetch fetch){
            this.fetch = fetch;
        }

        @Override
        protected Integer doInBackground(Void... voids) {

            // The lambda's downloads parameter shadows the field, and this.downloads picks the
            // field for the assignment.
            fetch.getDownloads(downloads -> {

                this.downloads = downloads;
                done = true;

            });

            return null;
        }

        public List<Download> getDownloads(){
            return this.downloads;
        }

        public boolean isDone(){
            return this.done;
        }

    }

}
