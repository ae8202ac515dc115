/*
 * Stand-in for the Fetch download library (not served here): a small working replacement that
 * downloads each Request URL to its file on background threads and reports on the main looper.
 */
package com.tonyodev.fetch2;

import com.tonyodev.fetch2core.Func;

import java.util.List;

public interface Fetch {
    void enqueue(Request request, Func<Request> onEnqueued, Func<Error> onError);

    void getDownloads(Func<List<Download>> result);

    void remove(int id);

    void addListener(FetchListener listener);

    void removeListener(FetchListener listener);

    class Impl {
        private static FetchImpl instance;

        /** One instance serves the process; the first configuration sets its thread count. */
        public static synchronized Fetch getInstance(FetchConfiguration configuration) {
            if (instance == null) instance = new FetchImpl(configuration.concurrentLimit);
            return instance;
        }
    }
}
