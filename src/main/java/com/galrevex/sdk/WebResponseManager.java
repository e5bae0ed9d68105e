/*
 * Opens one HTTP POST to the stored url, writes the params as UTF-8 JSON, and returns a reader
 * over the response body, leaving it to the caller to close.
 */
package com.galrevex.sdk;

import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * POSTs the params as JSON to the url and hands back a reader over the reply.
 */
class WebResponseManager {
    private String m_url;
    private JSONObject m_params;

    public WebResponseManager(String url, JSONObject params) {
        m_url = url;
        m_params = params;
    }

    public BufferedReader postResponse(int timeout) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(m_url).openConnection();
        // The timeout is in seconds and applies to connecting and to each read separately; 30
        // becomes 30000 ms.
        connection.setConnectTimeout(timeout * 1000);
        connection.setReadTimeout(timeout * 1000);
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        connection.setDoOutput(true);
        OutputStream out = connection.getOutputStream();
        out.write(m_params.toString().getBytes("UTF-8"));
        out.close();
        // For status codes of 400 and above, getInputStream throws, so postResponse throws instead
        // of returning the error body.
        return new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
    }
}
