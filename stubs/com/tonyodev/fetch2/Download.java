/*
 * Stand-in for the Fetch download library (not served here): a small working replacement that
 * downloads each Request URL to its file on background threads and reports on the main looper.
 */
package com.tonyodev.fetch2;

public class Download {
    final Request request;
    volatile Status status = Status.QUEUED;
    volatile long downloaded;
    volatile long total = -1;

    Download(Request request) {
        this.request = request;
    }

    public int getId() {
        return request.getId();
    }

    public Status getStatus() {
        return status;
    }

    /** Percent done, or 0 while the size is unknown. */
    public int getProgress() {
        return total > 0 ? (int) (downloaded * 100 / total) : 0;
    }

    public long getDownloaded() {
        return downloaded;
    }
}
