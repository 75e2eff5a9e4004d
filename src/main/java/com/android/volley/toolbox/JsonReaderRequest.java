/*
 * Turns a Volley network response into a JsonReader result: parseNetworkResponse wraps the raw
 * bytes in a UTF-8 JsonReader, passes it to the subclass's readJson, closes the reader, and picks
 * success or error from what readJson returned. On success the cache entry comes from
 * parseIgnoreCacheHeaders instead of the response's caching headers. deliverResponse later
 * forwards the value to the listener given at construction.
 */
package com.android.volley.toolbox;

import android.util.JsonReader;

import com.android.volley.Cache;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.Map;

public abstract class JsonReaderRequest extends Request<JsonReader> {

    /**
     * Runs on the parsing path before the reader is closed, so a subclass must finish reading
     * here; returning null or throwing makes the request fail.
     */
    public abstract JsonReader readJson(JsonReader reader) throws Exception;

    protected final Response.Listener<JsonReader> listener;

    public JsonReaderRequest(int method, String url,
                             Response.Listener<JsonReader> listener, Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        this.listener = listener;
    }

    @Override
    protected void deliverResponse(JsonReader response) {
          listener.onResponse(response);
    }

    @Override
    protected Response<JsonReader> parseNetworkResponse(NetworkResponse response) {
        ByteArrayInputStream is = new ByteArrayInputStream(response.data);
        JsonReader r = null;
        try {
             // If UTF-8 were unavailable, r would stay null and readJson would receive null.
             r = new JsonReader(new InputStreamReader(is, "UTF-8"));
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
        }

        Exception err = null;
        JsonReader read = null;
        try {
            // Populate the data
            read = readJson(r);
        }
        catch(Exception e) {
            err = e;
        }
        if (r != null) {
            try {
                r.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // A non-null result gives success; a null result with a caught exception wraps that
        // exception; a null result without one gives an "Unknown error" VolleyError.
        return read == null ? err != null ? Response.error(new VolleyError(err))
                : Response.error(new VolleyError("Unknown error")) : Response.success(
                read, parseIgnoreCacheHeaders(response));
    }

    /**
     * Builds a cache entry that ignores the server's cache headers and expires one hour from now.
     */
    public Cache.Entry parseIgnoreCacheHeaders(NetworkResponse response) {
        long now = System.currentTimeMillis();
        Map<String, String> headers = response.headers;
        long serverDate = 0;
        String serverEtag = null;
        String headerValue;

        headerValue = headers.get("Date");
        if (headerValue != null) {
            // serverDate stays 0 when the response has no Date header.
            serverDate = HttpHeaderParser.parseDateAsEpoch(headerValue);
        }
        serverEtag = headers.get("ETag");
        // 3600000 ms is one hour after the current clock, whatever the response's own cache
        // headers say.
        final long ttl = now + 3600000;
        Cache.Entry entry = new Cache.Entry();
        entry.data  = response.data;
        entry.etag  = serverEtag;
        entry.ttl   = ttl;
        entry.serverDate = serverDate;
        entry.responseHeaders = headers;
        return entry;
    }
}
