/*
 * Shows a Triton ad over an Activity's views while the ad player runs. bindAd registers a listener
 * on the Triton module's dispatcher. A playing event calls show, which builds a view bundle for
 * the current orientation on the UI thread, attaches its container to the target and reveals the
 * banner or the video view according to the ad's mime type. Complete or failed events, and the
 * MediaPlayer completion and error callbacks, remove the container, and done (also reached through
 * unbindAd) detaches the listener first. The Activity is held weakly, so each step checks it
 * before use.
 */
package com.pelrorio.adadapter.triton.view;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Point;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.pelrorio.adadapter.AdAdapter;
import com.pelrorio.adadapter.IAdAdapter;
import com.pelrorio.adadapter.triton.TritonAdapter;
import com.pelrorio.adadapter.triton.TritonAdapterEvent;
import com.pelrorio.adadapter.triton.view.core.AdAdapterLayoutType;
import com.pelrorio.adadapter.triton.view.core.AdAdapterViewType;
import com.pelrorio.adadapter.triton.view.core.IAdAdapterViewBundle;
import com.pelrorio.adadapter.triton.view.core.IAdAdapterViewBundleFactory;
import com.pelrorio.adman.ActionUtil;
import com.pelrorio.adman.event.EventDispatcher;
import com.pelrorio.player.IAudioPlayer;
import com.tritondigital.ads.Ad;
import com.tritondigital.ads.SyncBannerView;

import java.lang.ref.WeakReference;

abstract class BaseAdsView implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    private static final String TAG = "AdsActivity";

    /**
     * Views built by the factory for the current orientation; each show rebuilds it, and getView
     * returns its container entry.
     */
    private IAdAdapterViewBundle bundle;
    private SyncBannerView mBannerView;
    private SurfaceView mVideoView;
    /**
     * Added to the video view's surface holder; once the surface exists it wires the click handler
     * and sends the player's output to the surface.
     */
    private SurfaceHolderCallback holderSurfaceCallback = new SurfaceHolderCallback();

    /**
     * Weak, so this object does not keep the Activity alive; every use must handle a collected
     * Activity.
     */
    protected WeakReference<Activity> contextRef;
    /**
     * Explicit parent for the ad container; when null, getTarget falls back to the Activity's
     * content view.
     */
    protected ViewGroup target;
    protected View view;
    /**
     * Set only on the UI thread, and true only when the container was actually added; close skips
     * removal while it is false.
     */
    protected boolean displaying;

    private AdAdapter adAdapter;

    private AdWrapEventListener adWrapEventListener = new AdWrapEventListener();

    public BaseAdsView(Activity context) {
        displaying = false;
        setActivity(context);
    }

    /**
     * The adapter must hold a module under TritonAdapter.ID here, because its dispatcher is used
     * without a null check.
     */
    public void bindAd(AdAdapter adAdapter) {
        this.adAdapter = adAdapter;

        EventDispatcher dispatcher = adAdapter.getModule(TritonAdapter.ID).getDispatcher();
        dispatcher.addListener(TritonAdapterEvent.TYPE, adWrapEventListener);
    }

    /**
     * done runs before adAdapter is cleared because done needs the adapter to find the dispatcher
     * it unregisters from.
     */
    public void unbindAd() {
        if (adAdapter == null) {
            return;
        }

        done();
        adAdapter = null;
    }

    public View getView() {
        return bundle != null ? bundle.get(AdAdapterViewType.CONTAINER_AD) : null;
    }

    public void setTarget(ViewGroup target) {
        this.target = target;
    }

    /**
     * Returns null when no target was set and the Activity has been collected, so callers must
     * check for null.
     */
    public ViewGroup getTarget() {
        if (target != null) {
            return target;
        } else {
            Activity context = contextRef.get();
            if (context == null) {
                Log.w(TAG, "Activity is null");
                return null;
            }

            return context.getWindow().getDecorView().findViewById(android.R.id.content);
        }
    }

    /**
     * The ad bundle is read on the calling thread, and the views are built and attached on the UI
     * thread; a missing or empty bundle shows nothing.
     */
    public void show() {
        Activity context = contextRef.get();
        if (context == null) {
            Log.w(TAG, "Ad loading ERROR: NULL ad");
            return;
        }

        TritonAdapter tritonAdapter = adAdapter != null ? (TritonAdapter) adAdapter.getModule(TritonAdapter.ID) : null;
        final Bundle ad = tritonAdapter != null ? tritonAdapter.getCurrentAdBundle() : null;

        if (ad == null || ad.isEmpty()) {
            Log.w(TAG, "Ad loading ERROR: NULL ad");
            return;
        }

        // prepareView must run first, because displayContent reads the container from the bundle
        // that prepareView has just built.
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                prepareView();
                displaying = displayContent(ad);
            }
        });
    }

    /**
     * Removal is posted to the UI thread so it queues behind a pending show(), and displaying is
     * read there, after that show has set it.
     */
    public void close() {
        Activity context = contextRef.get();

        if (context == null)
            return;

        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!displaying)
                    return;

                View viewContainer = getView();

                if (viewContainer != null) {
                    getTarget().removeView(viewContainer);
                    displaying = false;
                    viewContainer.destroyDrawingCache();
                } else {
                    Log.e(TAG, "View layout not found");
                }
            }
        });
    }

    public void rebuild() {
    }

    /**
     * Subclasses supply the factory that builds the portrait or landscape view bundle.
     */
    abstract IAdAdapterViewBundleFactory factory();

    /**
     * The new reference is stored before the old one is cleared, so contextRef never points at a
     * cleared reference.
     */
    public void setActivity(Activity activity) {
        WeakReference<Activity> weakRef = contextRef;
        contextRef = new WeakReference<Activity>(activity);

        if (weakRef != null)
            weakRef.clear();
    }

    public void pause() {

    }

    public void resume() {

    }

    /**
     * The listener is removed first, so a later playing event no longer calls show after the views
     * are torn down.
     */
    public void done() {
        TritonAdapter tritonAdapter = adAdapter != null ? (TritonAdapter) adAdapter.getModule(TritonAdapter.ID) : null;
        if (tritonAdapter == null) {
            return;
        }

        EventDispatcher dispatcher = tritonAdapter.getDispatcher();
        dispatcher.removeListener(TritonAdapterEvent.TYPE, adWrapEventListener);

        clearAd();
        close();
    }

    /**
     * Example: ORIENTATION_PORTRAIT builds the PORTRAIT layout, and any other value, whether
     * landscape or undefined, builds LANDSCAPE.
     */
    private IAdAdapterViewBundle buildViewBundle() {
        Activity context = contextRef.get();
        if (context == null) {
            Log.i(TAG, "Activity is null");
            return null;
        }

        int orientation = context.getResources().getConfiguration().orientation;

        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            return factory().build(AdAdapterLayoutType.PORTRAIT, context);
        }

        return factory().build(AdAdapterLayoutType.LANDSCAPE, context);
    }

    /**
     * Both ad views start invisible, so only the one matching the ad's mime type is revealed later
     * by displayBanner or displayVideo.
     */
    private void prepareView() {
        bundle = buildViewBundle();

        if (bundle == null) {
            Log.e(TAG, "Layout has not built");
            return;
        }

        if (bundle.contains(AdAdapterViewType.BANNER_AD)) {
            bundle.get(AdAdapterViewType.BANNER_AD).setVisibility(View.INVISIBLE);
        }
        if (bundle.contains(AdAdapterViewType.VIDEO_AD)) {
            bundle.get(AdAdapterViewType.VIDEO_AD).setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Asks the banner view for the best size for the screen's pixel size, for example 1080x1920.
     * If none is returned it retries with 640x640, and if that also fails the banner stays
     * invisible.
     */
    private void displayBanner(Bundle ad, Activity context) {
        mBannerView = bundle != null && bundle.contains(AdAdapterViewType.BANNER_AD) ? bundle.get(AdAdapterViewType.BANNER_AD) : null;
        if (mBannerView == null) {
            return;
        }

        Display display = context.getWindowManager().getDefaultDisplay();
        Point displaySize = new Point();
        display.getSize(displaySize);
        Point bestSize = mBannerView.getBestBannerSize(ad, displaySize.x, displaySize.y);

        if (bestSize == null)
            bestSize = mBannerView.getBestBannerSize(ad, 640, 640); // Fall back to 640x640 if no size fits the screen.

        if (bestSize == null) {
            Log.w(TAG, "Banner size not found");
            return;
        }

        mBannerView.setBannerSize(bestSize.x, bestSize.y);
        mBannerView.setVisibility(View.VISIBLE);
    }

    /**
     * Only reveals the view and registers the surface callback; the player is attached later, in
     * surfaceCreated. Without a player the view stays invisible.
     */
    private void displayVideo() {
        mVideoView = bundle != null && bundle.contains(AdAdapterViewType.VIDEO_AD) ? bundle.get(AdAdapterViewType.VIDEO_AD) : null;
        if (mVideoView == null) {
            return;
        }

        TritonAdapter tritonAdapter = adAdapter != null ? (TritonAdapter) adAdapter.getModule(TritonAdapter.ID) : null;
        IAudioPlayer player = tritonAdapter != null ? tritonAdapter.getMediaPlayer() : null;

        if (player != null) {
            SurfaceHolder holder = mVideoView.getHolder();
            holder.addCallback(holderSurfaceCallback);
            mVideoView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Returns true only when the container was attached, yet the banner or video is still revealed
     * when attaching fails. Example: "video/mp4" goes to displayVideo, "image/png" or any other
     * non-null type goes to the banner, and a null type reveals neither.
     */
    protected boolean displayContent(Bundle ad) {
        boolean success = false;

        ViewGroup target = getTarget();
        if (target != null) {
            final View viewContainer = getView();

            if (viewContainer != null) {
                target.addView(viewContainer, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));
                success = true;
            } else {
                Log.e(TAG, "View container not found");
            }
        }

        final String mimeType = ad != null ? ad.getString("mime_type") : null;
        if (mimeType == null) {
            Log.d(TAG, "Warning: No audio/video");
        } else if (mimeType.startsWith("video")) {
            // Video ad
            displayVideo();
        } else {
            // Banner ad
            Activity context = contextRef.get();
            if (context != null) {
                displayBanner(ad, context);
                // displayBanner may leave mBannerView set but invisible when no size fits; showAd
                // is still called in that case.
                if (mBannerView != null) {
                    mBannerView.showAd(ad);
                }
            }
        }
        return success;
    }

    /**
     * Nulling both fields makes repeated calls do nothing; the video loses its click handler so a
     * hidden view no longer opens URLs.
     */
    public void clearAd() {
        if (mBannerView != null) {
            mBannerView.clearBanner();
            mBannerView = null;
        }
        if (mVideoView != null) {
            mVideoView.setOnClickListener(null);
            mVideoView.setVisibility(View.GONE);
            mVideoView = null;
        }

    }

    /**
     * Clears the ad views before removing the container, the same order that done uses.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        Log.d(TAG, "Playback completed.");
        clearAd();
        close();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        Log.d(TAG, "Playback error: " + what + '/' + extra);

        clearAd();
        close();
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }


    private class SurfaceHolderCallback implements SurfaceHolder.Callback {
        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            Log.d(TAG, "surfaceChanged called");
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            Log.d(TAG, "surfaceDestroyed called");
        }

        /**
         * setDisplay is called here rather than in displayVideo because the holder's surface
         * exists only once this callback fires.
         */
        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            Log.d(TAG, "surfaceCreated called");

            TritonAdapter tritonAdapter = adAdapter != null ? (TritonAdapter) adAdapter.getModule(TritonAdapter.ID) : null;
            IAudioPlayer player = tritonAdapter != null ? tritonAdapter.getMediaPlayer() : null;

            if (mVideoView != null && player != null) {
                mVideoView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Log.d(TAG, "Video clicked.");

                        // The current ad is looked up when the click happens, so the handler
                        // follows whichever ad the adapter holds at that moment.
                        TritonAdapter tritonAdapter = adAdapter != null ? (TritonAdapter) adAdapter.getModule(TritonAdapter.ID) : null;
                        final Bundle ad = tritonAdapter != null ? tritonAdapter.getCurrentAdBundle() : null;

                        if (ad == null || ad.isEmpty()) {
                            Log.w(TAG, "Ad loading ERROR: NULL ad");
                            return;
                        }

                        // The click is tracked even when the ad has no click-through URL to open.
                        Ad.trackVideoClick(ad);
                        final String clickUrl = ad.getString("video_click_through_url");
                        Log.d(TAG, "Video clicked url: " + clickUrl);

                        if (clickUrl != null && !clickUrl.isEmpty()) {
                            Activity context = contextRef.get();
                            if (context == null) {
                                Log.i(TAG, "Activity is null");
                                return;
                            }

                            ActionUtil.openUrl(context, clickUrl);
                        }
                    }
                });

                // Routes the player's video output to the surface just created.
                player.getMediaPlayer().setDisplay(mVideoView.getHolder());
            }
        }
    }

    /**
     * A playing event shows the ad, complete and failed events only remove the container without
     * clearing the ad views, and any other type is ignored.
     */
    private class AdWrapEventListener implements TritonAdapterEvent.Listener {
        @Override
        public void onTritonAdapterEvent(TritonAdapterEvent admanEvent) {
            TritonAdapterEvent.Type type = admanEvent.getType();

            Log.d(TAG, "onWrapEvent, type: " + type);

            switch (type) {
                case AD_PLAYER_PLAYING:
                    BaseAdsView.this.show();
                    break;

                case AD_PLAYER_COMPLETE:
                case AD_PLAYER_FAILED:
                    BaseAdsView.this.close();
                    break;

                default:
                    break;
            }
        }
    }
}
