/*
 * Packs one download-progress update for a list row into a Runnable; run hands the stored holder,
 * progress and byte counts unchanged to DownloadsAdapter.updateDownloadProgress, so the update can
 * be queued and applied later.
 */
package com.garvetra.games;

public final class DownloadsAdapterRunnable implements Runnable {
    public final DownloadsAdapter adapter;
    public final DownloadsViewHolder holder;
    public final int progress;
    public final long downloadedBytes;
    public final long totalLength;

    public DownloadsAdapterRunnable(DownloadsAdapter downloadsAdapter, DownloadsViewHolder holder, int progress, long downloadedBytes, long totalLength) {
        this.adapter = downloadsAdapter;
        this.holder = holder;
        this.progress = progress;
        this.downloadedBytes = downloadedBytes;
        this.totalLength = totalLength;
    }

    @Override
    public final void run() {
        this.adapter.updateDownloadProgress(this.holder, this.progress, this.downloadedBytes, this.totalLength);
    }
}
