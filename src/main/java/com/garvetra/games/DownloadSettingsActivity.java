/*
 * Settings screen with two radio buttons that choose between Fetch and the system DownloadManager.
 * A tap checks the chosen radio at once, then setDownloadMode asks DownloadManager about every
 * saved download and asks Fetch for its own list. Only when neither reports a running download is
 * the new mode saved and currentDownloadMode updated; otherwise the radios go back to the stored
 * mode. Leaving by the toolbar arrow or the back button may first show an interstitial through
 * DownloadsActivity's static ad state.
 */
package com.garvetra.games;

import android.app.Dialog;
import android.app.DownloadManager;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.RadioButton;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.tonyodev.fetch2.Download;
import com.tonyodev.fetch2.Fetch;
import com.tonyodev.fetch2.FetchConfiguration;
import com.tonyodev.fetch2.Status;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class DownloadSettingsActivity extends AppCompatActivity {
    private Toolbar toolbar;
    private RadioButton defaultDownload;
    private RadioButton downloadManagerDownload;
    private Dialog loadingDialog;
    private Fetch fetch;
    /**
     * Mirrors the stored mode; it is the value the radios go back to when a switch is refused.
     */
    private int currentDownloadMode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_download_settings);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            View decorView = getWindow().getDecorView();
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }

        // Uses the same concurrency limit as the Fetch instance built in
        // DownloadsActivity.deleteDownloadDirect.
        FetchConfiguration fetchConfiguration = new FetchConfiguration.Builder(this)
                .setDownloadConcurrentLimit(10)
                .build();

        fetch = Fetch.Impl.getInstance(fetchConfiguration);
        setupLoading();
        toolbar = findViewById(R.id.toolbar);
        defaultDownload = findViewById(R.id.default_download);
        downloadManagerDownload = findViewById(R.id.download_manager_download);

        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("Configurações de Download");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(v -> {
            // This screen is opened from DownloadsActivity's menu, so that activity's static ad
            // fields are the ones used here.
            DownloadsActivity.showPostInterstitialAds();
            finish();
        });

        currentDownloadMode = DownloadSettings.getDownloadMode(this);

        setCurrentDownloadMode(currentDownloadMode);

        // The radio is checked before the running-download check so the UI reacts at once;
        // continueWithFetch puts it back if the switch is refused.
        defaultDownload.setOnClickListener(view -> {
            setCurrentDownloadMode(DownloadSettings.FETCH_DOWNLOAD_MODE);
            setDownloadMode(DownloadSettings.FETCH_DOWNLOAD_MODE);
        });

        downloadManagerDownload.setOnClickListener(view -> {
            setCurrentDownloadMode(DownloadSettings.DM_DOWNLOAD_MODE);
            setDownloadMode(DownloadSettings.DM_DOWNLOAD_MODE);
        });
    }

    public void setCurrentDownloadMode(int downloadMode){
        // Runs through runOnUiThread so it can be called both from click handlers and from the
        // Fetch result callback. A mode that is neither 0 nor 1 leaves both radios as they are.
        runOnUiThread(() -> {
            if (downloadMode == DownloadSettings.FETCH_DOWNLOAD_MODE){
                defaultDownload.setChecked(true);
                downloadManagerDownload.setChecked(false);
            } else if (downloadMode == DownloadSettings.DM_DOWNLOAD_MODE) {
                downloadManagerDownload.setChecked(true);
                defaultDownload.setChecked(false);
            }

        });
    }

    public void setDownloadMode(int downloadMode){
        AtomicBoolean canChange = new AtomicBoolean(true);
        boolean noRunningDownloads = true;

        // A null list means nothing is saved yet, so no DownloadManager download can be running.
        List<DownloadModel> savedDownloads = DownloadsAdapter.getDownloadsList(this);
        if (savedDownloads != null)
        for (DownloadModel downloadModel: savedDownloads) {
            // Each saved download is looked up in DownloadManager by its stored id. A cursor with
            // no rows means DownloadManager has no such id, and that entry is skipped.
            DownloadManager downMgr = (DownloadManager) this.getSystemService(DOWNLOAD_SERVICE);
            DownloadManager.Query query = new DownloadManager.Query();
            query.setFilterById(downloadModel.getDownloadId());
            Cursor cur = downMgr.query(query);
            cur.moveToFirst();

            if (cur.getCount() > 0){
                // Pending or paused downloads do not block the switch.
                if (cur.getInt(cur.getColumnIndex(DownloadManager.COLUMN_STATUS)) == DownloadManager.STATUS_RUNNING){
                    noRunningDownloads = false;
                }
            }

            cur.close();
        }


        if (canChange.get()){
            boolean finalNoRunningDownloads = noRunningDownloads;
            // The Fetch query answers in a callback. The DownloadManager result is therefore
            // copied into an effectively final local so the lambda can carry it.
            fetch.getDownloads(fetchDownloads -> {
                continueWithFetch(fetchDownloads, finalNoRunningDownloads, downloadMode);
            });
        }
    }

    /**
     * canChange carries the DownloadManager result, and any Fetch download with status DOWNLOADING
     * also blocks the switch. Example: one DownloadManager download RUNNING gives false, whatever
     * Fetch reports; none running there but one Fetch download active also gives false.
     */
    public void continueWithFetch(List<Download> downloads, boolean canChange, int downloadMode){

        boolean can = canChange;

        if (downloads != null) {
            for (Download download : downloads) {
                if (download.getStatus() == Status.DOWNLOADING) {
                    can = false;
                }
            }
        }

        if (can){
            // The preference is written first, so currentDownloadMode never names a mode that was
            // not saved.
            DownloadSettings.setDownloadMode(this, downloadMode);
            currentDownloadMode = downloadMode;

            if (downloadMode == DownloadSettings.FETCH_DOWNLOAD_MODE)
                Toast.makeText(this, "Sistema de downloads alterado para nativo!", Toast.LENGTH_LONG).show();
            else if (downloadMode == DownloadSettings.DM_DOWNLOAD_MODE)
                Toast.makeText(this, "Sistema de downloads alterado para padrão!", Toast.LENGTH_LONG).show();

        } else {
            // currentDownloadMode is the stored mode, so the radio goes back to it.
            setCurrentDownloadMode(currentDownloadMode);
            Toast.makeText(this, "Você não pode alterar o sistema de downloads com downloads em andamento!", Toast.LENGTH_LONG).show();
        }
    }

    public void setupLoading(){
        loadingDialog  = new Dialog(this);
        loadingDialog.setContentView(R.layout.dialog_loading);
        loadingDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    @Override
    public void onBackPressed() {
        // Does the same as the toolbar arrow, so both exits may show the interstitial.
        DownloadsActivity.showPostInterstitialAds();
        finish();
        super.onBackPressed();
    }
}
