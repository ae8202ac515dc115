/*
 * Callback pair through which HttpRequest reports a response body or a Volley failure.
 */
package com.garvetra.games;

import com.android.volley.VolleyError;

public interface HttpRequestOnEvent {
    void onSuccess(String response);
    void onError(VolleyError error);
}
