/*
 * Implements both HttpRequest callbacks as no-ops, so passing it to fetch discards the response
 * and any error.
 */
package com.garvetra.games;

import com.android.volley.VolleyError;

class RequestsListener implements HttpRequestOnEvent{

    public RequestsListener(){

    }

    @Override
    public void onSuccess(String response) {

    }

    @Override
    public void onError(VolleyError error) {

    }
}
