/*
 * Stand-in for Triton's ad helper, which no registry serves: only the video click tracking the
 * ads view calls, sent like the adapter's other VAST pixels.
 */
package com.tritondigital.ads;

import android.os.Bundle;

import com.pelrorio.vast.VASTDispatcher;

public final class Ad {

    private Ad() {
    }

    /**
     * Sends the ad's "video_click_tracking_urls".
     */
    public static void trackVideoClick(Bundle ad) {
        VASTDispatcher.send(ad.getStringArrayList("video_click_tracking_urls"));
    }
}
