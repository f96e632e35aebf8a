/*
 * Runs blocking HTTP GETs with the Apache client, appending URL-encoded query pairs, and lets
 * another thread cancel them. getResponseEntity creates a fresh client for each call and stores
 * the in-flight request, so abort, which is not synchronized, can cancel it while it executes.
 * openStream returns the response body as a stream.
 */
package com.rallavio.lib.util;

import android.text.TextUtils;

import java.io.InputStream;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;

public class HttpHandler {
    private HttpClient client;

    private HttpGet request;

    /**
     * abort sets this and nothing clears it, so each later request on this instance throws
     * "aborted".
     */
    private boolean aborted = false;

    public void abort() {
        try {
            if (this.request != null && !this.request.isAborted())
                this.request.abort();

        } finally {
            this.aborted = true;
            this.request = null;
            this.client = null;
        }

    }

    public synchronized HttpEntity getResponseEntity(String uri, NameValuePair... data_list)
            throws Exception {
        this.client = new DefaultHttpClient();
        try {
            BasicHttpParams httpParameters = new BasicHttpParams();
            // Connect timeout is 5 s, socket read timeout 10 s, and Nagle's algorithm is disabled.
            HttpConnectionParams.setConnectionTimeout(httpParameters, 5000);
            int timeoutSocket = 10000;
            HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
            HttpConnectionParams.setTcpNoDelay(httpParameters, true);

            // Build the query string from the URL-encoded name/value pairs.
            ArrayList<String> data = new ArrayList<String>();
            for (NameValuePair pair : data_list) {
                // Only values are encoded; names go in as given. For uri "base" with pairs a=1 and
                // b="x y" the URL becomes "base?a=1&b=x+y"; with no pairs the uri is used
                // unchanged.
                String val = URLEncoder.encode(pair.getValue(), "UTF-8");
                data.add(String.format("%s=%s", pair.getName(), val));
            }
            String url = uri + (data.size() > 0 ? "?" + TextUtils.join("&", data) : "");

            if (this.aborted)
                throw new Exception("aborted");

            // Stored before execute so that a concurrent abort can reach the running request.
            HttpGet get = this.request = new HttpGet(url);
            return this.client.execute(get).getEntity();
        } catch (Exception e) {
            throw e;
        }
    }

    public InputStream openStream(String uri, NameValuePair... data_list) throws Exception {
        return getResponseEntity(uri, data_list).getContent();
    }

}
