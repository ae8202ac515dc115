/*
 * Holds the widgets of one downloads list row, looked up once from the row view so an adapter can
 * fill them without repeated findViewById calls.
 */
package com.garvetra.games;

import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.vaibhavlakhera.circularprogressview.CircularProgressView;

class DownloadsViewHolder extends RecyclerView.ViewHolder {
    TextView nome, size, date;
    ImageView appImage, trash;
    RelativeLayout buttonAction;
    TextView buttonActionText;
    CircularProgressView progress;
    ProgressBar progressBar;

    /**
     * Any id missing from the inflated layout leaves its field null, so the row layout must
     * contain all nine ids.
     */
    public DownloadsViewHolder(View v) {
        super(v);
        nome = v.findViewById(R.id.appName);
        size = v.findViewById(R.id.appSize);
        date = v.findViewById(R.id.appDate);
        buttonAction = v.findViewById(R.id.btnInstallAndOpenApp);
        buttonActionText = v.findViewById(R.id.btnInstallAndOpenAppText);
        progress = v.findViewById(R.id.progress);
        appImage = v.findViewById(R.id.appImage);
        progressBar = v.findViewById(R.id.progressBar);
        trash = v.findViewById(R.id.trash);
    }
}
