/*
 * Sends one POST on AsyncTask's background thread and returns the status code. It opens a
 * connection to the first parameter, sets the JSON content type and three headers from the later
 * parameters, and writes the body as UTF-8.
 */
package com.ralvitix.firebasebroadcastreceiver;

import android.os.AsyncTask;
import android.util.Log;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Posts a JSON body in the background. Parameters: url, json, X-APP-ID, X-ACCESS-TOKEN, X-UID.
 * The result is the answer's HTTP code, or -1 when the request failed.
 */
public class HttpPost extends AsyncTask<String, Void, Integer> {

    private static final String TAG = "EventPush";

    @Override
    protected Integer doInBackground(String... params) {
        HttpURLConnection connection = null;
        try {
            // params needs at least five entries. With fewer, the index access throws and the
            // catch returns -1, as it does for a malformed URL or any I/O failure.
            connection = (HttpURLConnection) new URL(params[0]).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            connection.setRequestProperty("X-APP-ID", params[2]);
            connection.setRequestProperty("X-ACCESS-TOKEN", params[3]);
            connection.setRequestProperty("X-UID", params[4]);
            // The body is written and its stream closed before getResponseCode, which sends the
            // request and waits for the answer.
            try (OutputStream out = connection.getOutputStream()) {
                out.write(params[1].getBytes(StandardCharsets.UTF_8));
            }
            int code = connection.getResponseCode();
            Log.e(TAG, "HttpPost response code: " + code);
            return code;
        } catch (Exception e) {
            Log.e(TAG, "HttpPost failed: " + e);
            return -1;
        } finally {
            // connection is null only if the URL or openConnection failed, so every opened
            // connection is disconnected, on success and on failure.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
