/*
 * Holds the fields of one download record. Name, size, id, date and url are fixed at construction,
 * while extracted, packageName and apkName can change once the zip has been unpacked. The tests
 * read these fields back after each save.
 */
package com.garvetra.games;

/**
 * One saved download record, as DownloadsAdapter.saveDownloads writes it to the "downloads"
 * preference. holder is the row that currently shows it, set while binding.
 */
public class DownloadModel {
    private String name;
    private long size;
    /**
     * Holds whichever id the active backend returned: the tests store DownloadManager enqueue ids
     * here in one mode and Fetch request ids in the other.
     */
    private long downloadId;
    private boolean extracted;
    /**
     * Kept as text, which the tests write in yyyy/MM/dd HH:mm:ss form.
     */
    private String date;
    private String packageName;
    private String downloadUrl;
    private String apkName;

    DownloadsViewHolder holder;

    public DownloadModel(String name, long size, long downloadId, boolean extracted, String date,
                         String packageName, String downloadUrl, String apkName) {
        this.name = name;
        this.size = size;
        this.downloadId = downloadId;
        this.extracted = extracted;
        this.date = date;
        this.packageName = packageName;
        this.downloadUrl = downloadUrl;
        this.apkName = apkName;
    }

    public String getName() {
        return name;
    }

    public long getSize() {
        return size;
    }

    public long getDownloadId() {
        return downloadId;
    }

    public boolean isExtracted() {
        return extracted;
    }

    /**
     * The tests see this saved as true once unzipping finishes, including when the apk has to be
     * installed by hand.
     */
    public void setExtracted(boolean extracted) {
        this.extracted = extracted;
    }

    public String getDate() {
        return date;
    }

    public String getPackageName() {
        return packageName;
    }

    /**
     * Filled after unzip with the package found in the extracted apk, for example
     * com.example.other for other.apk.
     */
    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public String getApkName() {
        return apkName;
    }

    public void setApkName(String apkName) {
        this.apkName = apkName;
    }
}
