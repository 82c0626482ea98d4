/*
 * Looks up the pixel lists on the shared AdSelector's current ad and hands each list to one
 * background task.
 */
package com.pelrorio.vast;

import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

/**
 * Sends the tracking pixels of the selected ad. Each pixel is an HTTP GET made off the main thread.
 */
public class VASTDispatcher {
    private static final String TAG = "VASTDispatcher";

    private final AdSelector selector;

    public VASTDispatcher(AdSelector selector) {
        this.selector = selector;
    }

    public void sendImpressions() {
        send(selector.ad.impressions);
    }

    /**
     * The Tracking pixels of a linear event, such as "start" or "complete".
     */
    public void sendEvent(String event) {
        // An event with no Tracking entries yields null, and send then does nothing.
        send(selector.ad.trackingEvents.get(event));
    }

    public void sendErrors() {
        send(selector.ad.errors);
    }

    public static void send(final List<String> urls) {
        if (urls == null || urls.isEmpty()) {
            return;
        }
        // One task per list sends its pixels in order. Tasks from separate calls may overlap on
        // the pool.
        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                for (String pixel : urls) {
                    get(pixel);
                }
            }
        });
    }

    private static void get(String pixel) {
        if (pixel.isEmpty()) {
            return;
        }
        try {
            // openConnection does not connect; getResponseCode performs the default GET.
            HttpURLConnection connection = (HttpURLConnection) new URL(pixel).openConnection();
            Log.d(TAG, "Pixel " + pixel + ": " + connection.getResponseCode());
            connection.disconnect();
        } catch (IOException ex) {
            // MalformedURLException is an IOException, so a bad URL is also logged and skipped.
            // Nothing is retried.
            Log.w(TAG, "Pixel not sent: " + pixel, ex);
        }
    }
}
