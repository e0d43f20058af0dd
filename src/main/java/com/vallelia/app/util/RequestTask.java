package com.vallelia.app.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.vallelia.app.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Posts values as a form (application/x-www-form-urlencoded, UTF-8) to a URL and hands the reply
 * to a callback: a JSON object to onTaskDone(JSONObject), any other reply to onTaskDone(String),
 * and a failed request to onTaskError. After onTaskError, the error dialog is shown when the task
 * was given an activity that is not finishing.
 */
public class RequestTask {

    public interface FragmentCallback {
        void onTaskDone(JSONObject result) throws JSONException;

        void onTaskDone(String result);

        /**
         * @param serverConnection true when the server could not be reached or answered with an
         *                         HTTP error, false when its reply could not be handled
         * @param builder          an error dialog, shown after this returns when the task has an
         *                         activity
         */
        void onTaskError(boolean serverConnection, AlertDialog.Builder builder);
    }

    private Context context;
    private Activity activity;
    private String url;
    private HashMap<String, String> values;
    private FragmentCallback callback;

    public RequestTask(Context context, Activity activity, String url, HashMap<String, String> values, FragmentCallback callback) {
        this.context = context;
        this.activity = activity;
        this.url = url;
        this.values = values;
        this.callback = callback;
    }

    public RequestTask(Context context, String url, HashMap<String, String> values, FragmentCallback callback) {
        this(context, null, url, values, callback);
    }

    /**
     * Sends the request on a background thread; the callback runs on the main thread.
     */
    public void execute() {
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                final String reply = post();
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        deliver(reply);
                    }
                });
            }
        }).start();
    }

    /**
     * Sends the request and runs the callback on the calling thread, which waits for the reply.
     * The request itself runs on its own thread, as Android allows no network on the main thread.
     */
    public void ExecuteSync() {
        final String[] reply = new String[1];
        Thread request = new Thread(new Runnable() {
            @Override
            public void run() {
                reply[0] = post();
            }
        });
        request.start();
        try {
            request.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        deliver(reply[0]);
    }

    /**
     * Returns the reply's body, or null when the request failed.
     */
    private String post() {
        HttpURLConnection connection = null;
        try {
            StringBuilder form = new StringBuilder();
            if (values != null) {
                for (Map.Entry<String, String> entry : values.entrySet()) {
                    if (form.length() > 0) form.append('&');
                    form.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                            .append(URLEncoder.encode(entry.getValue() == null ? "" : entry.getValue(), "UTF-8"));
                }
            }
            byte[] body = form.toString().getBytes("UTF-8");

            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            connection.setFixedLengthStreamingMode(body.length);
            OutputStream out = connection.getOutputStream();
            out.write(body);
            out.close();

            if (connection.getResponseCode() >= 400) {
                Log.w("RequestTask", url + " answered " + connection.getResponseCode());
                return null;
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream reply = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int length;
            while ((length = in.read(buffer)) > 0) {
                reply.write(buffer, 0, length);
            }
            in.close();
            return reply.toString("UTF-8");
        } catch (IOException e) {
            Log.w("RequestTask", url + " failed: " + e);
            return null;
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    private void deliver(String reply) {
        if (callback == null) {
            return;
        }
        if (reply == null) {
            fail(true);
            return;
        }
        JSONObject json = null;
        String trimmed = reply.trim();
        if (trimmed.startsWith("{")) {
            try {
                json = new JSONObject(trimmed);
            } catch (JSONException e) {
                json = null;
            }
        }
        if (json == null) {
            callback.onTaskDone(reply);
            return;
        }
        try {
            callback.onTaskDone(json);
        } catch (JSONException e) {
            Log.w("RequestTask", url + " reply not understood: " + e);
            fail(false);
        }
    }

    private void fail(boolean serverConnection) {
        AlertDialog.Builder builder = errorDialog();
        callback.onTaskError(serverConnection, builder);
        if (activity != null && !activity.isFinishing()) {
            builder.show();
        }
    }

    private AlertDialog.Builder errorDialog() {
        return new AlertDialog.Builder(activity != null ? activity : context)
                .setTitle(R.string.error)
                .setMessage(R.string.try_again)
                .setPositiveButton(R.string.okay, null);
    }
}
