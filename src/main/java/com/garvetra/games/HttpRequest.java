/*
 * Builds and queues Volley string requests. fetch records the URL and tag, swaps in the caller's
 * listener, and turns the data map into a query string for GET or a form body for POST. It then
 * adds the request to one static queue that all instances share. Volley responses and errors pass
 * through toOnSuccess and toOnError to the current listener. repetirQuest re-adds the last built
 * request and so needs an earlier fetch on the same instance, while stopQuest cancels every queued
 * request that carries a given tag.
 */
package com.garvetra.games;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;

/**
 * Wraps one Volley string request and hands its outcome to the listener of the last fetch.
 */
public class HttpRequest {

    private String url;
    private String tag;

    private JSONArray data;

    /**
     * Callers can pass these as the method argument; fetch compares the text, so any string other
     * than "POST" means GET.
     */
    public static String POST = "POST";
    public static String GET = "GET";

    private List<HttpRequestOnEvent> listeners = new ArrayList<>();

    // One queue, with its dispatcher threads, serves every request of the app.
    private static RequestQueue mQueue;
    /**
     * The last request built by fetch, kept so repetirQuest can queue the same object again.
     */
    private StringRequest request;

    private Context mCtx;

    public HttpRequest(Context context) {
        mCtx = context;
    }

    /**
     * Each call replaces the listener, so only the caller of the last fetch hears its outcome.
     */
    public void fetch(String url, String method, final Map<String, String> data, String tag, HttpRequestOnEvent listener) {
        this.url = url;
        this.tag  = tag;

        listeners.clear();
        listeners.add(listener);

        // Using the application context keeps the static queue from holding on to an Activity.
        if (mQueue == null) mQueue = Volley.newRequestQueue(mCtx.getApplicationContext());

        int requestMethod = Request.Method.GET;

        // On the GET path the map's size is read, so data must be non-null there.
        if(method.equals("POST")){
            requestMethod = Request.Method.POST;
        } else {
            if(data.size() > 0) {
                StringBuilder query = new StringBuilder("?");
                for (Map.Entry<String, String> entry : data.entrySet()) {
                    System.out.println(entry.getKey() + "/" + entry.getValue());

                    // The first pair follows the "?" directly and later pairs are joined by "&".
                    // For example {a=1, b=2} gives "?a=1&b=2", in map iteration order. Keys and
                    // values are URL-encoded.
                    if (query.toString().equals("?")) {
                        query.append(Uri.encode(entry.getKey())).append("=").append(Uri.encode(entry.getValue()));
                    } else {
                        query.append("&").append(Uri.encode(entry.getKey())).append("=").append(Uri.encode(entry.getValue()));
                    }
                }

                // Only the local argument gains the query; the url field keeps the address without
                // it.
                url += query;
            }
        }

        Log.d("URLJP:",url);

        (request = new StringRequest(requestMethod, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                toOnSuccess(response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                try {
                    toOnError(error);
                } catch (Error err){
                    Log.d("HTTPRequestError", err.getMessage());
                }
            }
        }){
            // Volley encodes these pairs as the body for POST; on GET they are already in the URL.
            @Override
            protected Map<String, String> getParams() {
                return data;
            }

            // Every request, GET included, sends the form content type header.
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String,String> headers = new HashMap<>();
                headers.put("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
                return headers;
            }
        }).setTag(tag);

        mQueue.add(request);
    }

    /**
     * Needs an earlier fetch on this instance, because it re-queues the request object that fetch
     * stored and relies on the queue fetch created.
     */
    public void repetirQuest(){
        mQueue.add(this.request);
    }

    private void toOnSuccess(String response) {
        for (HttpRequestOnEvent listener: listeners) {
            listener.onSuccess(response);
        }
    }

    /**
     * An Error thrown by a listener is logged here rather than passed back into Volley's delivery
     * code.
     */
    private void toOnError(VolleyError error) {
        try {
            for (HttpRequestOnEvent listener : listeners) {
                listener.onError(error);
            }
        } catch (Error err){
            Log.d("HTTPRequestError", err.getMessage());
        }
    }

    /**
     * Because the queue is shared, this cancels matching requests queued by any instance; before
     * the first fetch it does nothing.
     */
    public void stopQuest(String tag){
        if(mQueue != null)mQueue.cancelAll(tag);
    }
}
