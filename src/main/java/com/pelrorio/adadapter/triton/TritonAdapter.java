/*
 * Fetches, parses and plays one ad of the TRITON ad system as an ad-adapter module. A request
 * string from the AdRequestBuilder is loaded on a background AsyncTask. The returned VAST bytes
 * are parsed twice: into a Bundle by the Triton AdParser, and into VAST inline ads. The Bundle's
 * audio or video URL is then handed to an AudioPlayer, or to a VASTPlayer when an inline exists.
 * Player state and progress come back as TritonAdapterEvents on the module's own dispatcher and
 * AdAdapterEvents on the parent dispatcher. The fields tAd, mediaPlayerAD, vastLoaderTask and
 * playing describe the current ad; reset clears them all, and load is refused while playing is
 * true.
 */
package com.pelrorio.adadapter.triton;

import android.annotation.TargetApi;
import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.pelrorio.adadapter.AdAdapterEvent;
import com.pelrorio.adadapter.AdSystemType;
import com.pelrorio.adadapter.module.BaseAdAdapterModule;
import com.pelrorio.adman.event.BaseEvent;
import com.pelrorio.adman.event.ControlEvent;
import com.pelrorio.adman.event.EventDispatcher;
import com.pelrorio.core.android.net.XmlLoader;
import com.pelrorio.player.AudioPlayer;
import com.pelrorio.player.IAudioPlayer;
import com.pelrorio.vast.AdSelector;
import com.pelrorio.vast.VASTDispatcher;
import com.pelrorio.vast.VASTParser;
import com.pelrorio.vast.VASTPlayer;
import com.pelrorio.vast.model.VASTAd;
import com.pelrorio.vast.model.VASTInline;
import com.tritondigital.ads.AdLoader;
import com.tritondigital.ads.AdParser;
import com.tritondigital.ads.AdRequestBuilder;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.List;

import org.w3c.dom.Document;

@SuppressWarnings({"unused", "WeakerAccess"})
public final class TritonAdapter extends BaseAdAdapterModule implements AudioManager.OnAudioFocusChangeListener {
    private static final String TAG = "TritonAdapter";

    // Module id and log tag are the same string, so getId returns "TritonAdapter".
    public static final String ID = TAG;

    // Receives the detailed TritonAdapterEvents, while parentDispatcher receives only the generic
    // AdAdapterEvents such as PREPARE, STARTED or COMPLETED.
    private EventDispatcher dispatcher;
    private EventDispatcher parentDispatcher;
    // Held weakly so the adapter does not keep the Context alive; every use checks get() for null
    // and fails or skips the step when it is gone.
    private WeakReference<Context> contextRef;

    // Stays null until updateRequest is called, and while it is null every load ends in
    // AD_LOADED_ERROR plus FAILED.
    private AdRequestBuilder tAdRequestBuilder;

    // Exists only between a successful startAd and the next reset; getMediaPlayer, play, pause and
    // setVolume all tolerate null.
    private ADMediaPlayer mediaPlayerAD;
    private Bundle tAd;
    private VASTLoaderTask vastLoaderTask;

    private boolean needAudioFocus = false;
    // Passed to the player as autoPlay: true after start, false after preload, so a preloaded ad
    // is prepared without sounding.
    private boolean startPlaying = false;
    // Set only on the first PLAYING state of the current player and cleared by reset; it gates
    // load and decides whether focus is abandoned.
    private boolean playing = false;

    public TritonAdapter(Context context, EventDispatcher parentDispatcher) {
        contextRef = new WeakReference<>(context);
        this.parentDispatcher = parentDispatcher;
        this.dispatcher = new EventDispatcher();
    }

    @Override
    public int modulePriority() {
        return 1;
    }

    @Override
    public String getId() {
        return TritonAdapter.ID;
    }

    @Override
    public AdSystemType[] adSystemTypes() {
        return new AdSystemType[] { AdSystemType.TRITON };
    }

    @Override
    public EventDispatcher getDispatcher() {
        return dispatcher;
    }

    @Override
    public IAudioPlayer getMediaPlayer() {
        return mediaPlayerAD != null ? mediaPlayerAD.audioPlayer : null;
    }

    @Override
    public Bundle getMetadata() {
        return tAd;
    }

    @Override
    public void start() {
        // start and preload differ only in the autoPlay flag passed down to the player.
        load(true);
    }

    @Override
    public void sendCanShow() {
        //do nothing
    }

    @Override
    public void preload() {
        load(false);
    }

    public void load(boolean startPlaying) {
        if(isPlaying()) {
            Log.w(TAG, "Ad is already playing! Please complete the playback then request the new ad.");
            return;
        }
        this.startPlaying = startPlaying;

        // Disposes any previous player and cancels a pending loader, so at most one request is in
        // flight at a time.
        reset();

        String adRequest = null;
        try {
            // A builder that rejects its parameters counts the same as a missing builder: the null
            // request below reports failure.
            adRequest = tAdRequestBuilder != null ? tAdRequestBuilder.build() : null;
        } catch (IllegalArgumentException ignore) {
        }

        loaderTaskExecute(adRequest);
    }

    private void loaderTaskExecute(String adRequest) {
        // A null request never reaches the network. The module dispatcher gets AD_LOADED_ERROR and
        // the parent gets FAILED.
        if(adRequest == null) {
            dispatcher.dispatch(new TritonAdapterEvent(TritonAdapterEvent.Type.AD_LOADED_ERROR, ID, "Ad parameters request  FAILED"));
            parentDispatcher.dispatch(new AdAdapterEvent(AdAdapterEvent.Type.FAILED, ID));
            return;
        }

        Log.d(TAG, "adRequest: " + adRequest);

        vastLoaderTask = new VASTLoaderTask();
        // From Honeycomb on, plain execute runs tasks one at a time on a shared serial executor,
        // so the thread pool is named to keep this download from waiting behind other tasks.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
            vastLoaderTask.execute(adRequest);
        else
            vastLoaderTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, adRequest);
    }

    @Override
    public void pause() {
        if(mediaPlayerAD != null)
            mediaPlayerAD.pause();
    }

    @Override
    public void play() {
        if(mediaPlayerAD != null)
            mediaPlayerAD.play();
    }

    @Override
    public void skip() {
        // SKIPPED goes out before reset, so listeners still see the current ad's metadata when
        // they handle it.
        parentDispatcher.dispatch(new AdAdapterEvent(AdAdapterEvent.Type.SKIPPED, ID));
        reset();
    }

    @Override
    public void reset() {
        Log.d(TAG, "Reset");

        if (mediaPlayerAD != null) {
            mediaPlayerAD.dispose();
            mediaPlayerAD = null;
        }

        if (vastLoaderTask != null) {
            // A cancelled AsyncTask gets onCancelled instead of onPostExecute, so a response
            // arriving after reset cannot start an old ad.
            vastLoaderTask.cancel(true);
            vastLoaderTask = null;
        }

        tAd = null;
        // Focus requested when the ad started is given up however it ends. Clearing this lets
        // load accept a new request.
        if (playing) abandonAudioFocus();
        playing = false;
    }

    @Override
    public AdRequestBuilder getRequest() {
        return tAdRequestBuilder;
    }

    @Override
    public AdRequestBuilder updateRequest(AdRequestBuilder adRequestBuilder) {
        Log.d(TAG, "Update ad request");
        // Only stores the builder; the request string is built later, on each load.
        tAdRequestBuilder = adRequestBuilder;
        return adRequestBuilder;
    }

    @Override
    public boolean isPlaying() {
        return playing;
    }

    @Override
    public boolean isActive() {
        // True from the moment startAd stores the ad Bundle, even before playback begins.
        return isPlaying() || getCurrentAdBundle() != null;
    }

    @Override
    public Bundle getCurrentAdBundle() {
        return tAd;
    }

    @Override
    public void setParameters(Bundle parameters) {
        if(parameters != null) {
            // A missing key keeps the current value rather than resetting it to false.
            needAudioFocus = parameters.getBoolean("adman.need_audio_focus", needAudioFocus);
        }
    }

    // Public entry for VAST bytes from any source; the loader task also ends here through
    // doAdLoaded. The two parse blocks fail independently, and either may leave its result null.
    public void setVASTBytes(byte[] vastBytes, boolean isStartPlaying) {
        Bundle bundle = null;
        {
            AdParser adParser = new AdParser();
            try {
                InputStream is = new ByteArrayInputStream(vastBytes);
                // The Bundle from this parser later supplies mime_type and url for playback; a
                // parse exception leaves it null, which startAd reports as NONE.
                bundle = adParser.a(is);

                //check for nested ad map
                String redirectUrl = bundle != null ? bundle.getString("VASTAdTagURI") : null;

                // A nested tag URI that matches the redirect rule starts a new load and abandons
                // these bytes, so no AD_LOADED or PREPARE is sent for them.
                if(redirectToAdman(redirectUrl))
                    return;
            } catch (Exception ex) {
                Log.e(TAG, "VAST a_parser exception", ex);
            }
        }

        List<VASTInline> inlines = null;
        {
            VASTAd ad;
            try {
                InputStream is = new ByteArrayInputStream(vastBytes);
                Document document = XmlLoader.extractDocument(is);
                // The whole DOM is held in document, so the stream can be closed before parsing; a
                // second /VAST pass below reuses it.
                is.close();

                List<VASTAd> ads = VASTParser.parseDocument(document);

                inlines = ads == null ? null : VASTInline.toVASTInline(ads);

                String tritonAdSystem;

                // With no inline ad, the root VAST element is parsed again only to fire its error
                // pixels.
                if(inlines == null || inlines.size() == 0) {
                    ads = VASTParser.parseDocument(document, "/VAST");
                    ad = ads != null && ads.size() > 0 ? ads.get(0) : null;
                    if(ad != null && ad.errors != null) {
                        Log.d(TAG, "Send no_ad-pixel");

                        VASTDispatcher.send(ad.errors);
                    }
                } else {
                    ad = inlines != null && inlines.size() > 0 ? inlines.get(0) : null;
                    tritonAdSystem = ad != null ? ad.adSystem : "";

                    // The ad-system check only logs a mismatch; playback still goes ahead with the
                    // Bundle.
                    boolean isTritonVast = adAdapter != null ? adAdapter.isSameAdSystem(tritonAdSystem, vastBytes, AdSystemType.TRITON) : false;
                    if(!isTritonVast)
                        Log.d(TAG, "adSystem VAST does not match the current adapter");
                }
            } catch (Exception ex) {
                Log.e(TAG, "VAST v_parser exception", ex);
            }
        }

        this.startPlaying = isStartPlaying;

        // AD_LOADED and PREPARE are sent even when parsing produced nothing; startAd then decides
        // between NONE, FAILED and playback.
        dispatcher.dispatch(new TritonAdapterEvent(TritonAdapterEvent.Type.AD_LOADED, ID, bundle));

        parentDispatcher.dispatch(new AdAdapterEvent(AdAdapterEvent.Type.PREPARE, ID));

        startAd(bundle, inlines);
    }

    private boolean redirectToAdman(String redirectUrl) {
        // Only an http(s) URL containing that host fragment is followed. For any other wrapper
        // URL, the bytes are handled here as they stand.
        if(redirectUrl != null && redirectUrl.startsWith("http") && redirectUrl.contains("adman.example")) {
            // Called from the loader's onPostExecute, so reset cancels an already finished task,
            // and a fresh task replaces it.
            reset();
            loaderTaskExecute(redirectUrl);
            return true;
        }

        return false;
    }

    private void startAd(Bundle adBundle, List<VASTInline> vastInlines) {
        // A null or empty Bundle means no ad to play; NONE is reported rather than FAILED.
        if (adBundle == null || adBundle.isEmpty()) {
            parentDispatcher.dispatch(new AdAdapterEvent(AdAdapterEvent.Type.NONE, ID));
            return;
        }

        Context context = contextRef.get();
        if (context == null) {
            parentDispatcher.dispatch(new AdAdapterEvent(AdAdapterEvent.Type.FAILED, ID));
            return;
        }

        VASTDispatcher vastDispatcher = null;

        if (vastInlines != null && !vastInlines.isEmpty()) {
            AdSelector adSelector = new AdSelector();
            // Takes the first inline out of the caller's list to drive VAST tracking for this
            // playback.
            adSelector.ad = vastInlines.remove(0);
            vastDispatcher = new VASTDispatcher(adSelector);
        }

        tAd = adBundle;
        String mimeType = tAd.getString("mime_type");
        Log.d(TAG, "Ad is mime_type: " + mimeType);

        // The check is on the prefix: "audio/mpeg" or "video/mp4" plays, while "image/png" or a
        // missing mime_type sends FAILED with tAd still set.
        if (mimeType != null && (mimeType.startsWith("audio") || mimeType.startsWith("video"))) {
            String url = tAd.getString("url");
            mediaPlayerAD = new ADMediaPlayer(context, url, vastDispatcher, startPlaying);
        } else {
            parentDispatcher.dispatch(new AdAdapterEvent(AdAdapterEvent.Type.FAILED, ID));
        }
    }

    @Override
    public void setVolume(float volume) {
        if (mediaPlayerAD != null)
            mediaPlayerAD.setVolume(volume);
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        String command = "";
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                command = "AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK";
                // Ducking halves the volume instead of pausing; GAIN sets it back to 1.0.
                setVolume(0.5f);
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                command = "AUDIOFOCUS_LOSS_TRANSIENT";
                pause();
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
                command = "AUDIOFOCUS_LOSS";
                // Permanent loss skips the ad, which sends SKIPPED and resets it, which in turn
                // abandons focus.
                skip();
                break;
            case AudioManager.AUDIOFOCUS_GAIN:
                command = "AUDIOFOCUS_GAIN";
                // GAIN does not resume the player itself; it posts RESUME on the module dispatcher
                // and restores full volume.
                dispatcher.dispatch(new ControlEvent(ControlEvent.Type.RESUME));
                setVolume(1.0f);
                break;
        }
        Log.d(TAG, "onAudioFocusChange: " + command + " (" + focusChange + ")");
    }

    @TargetApi(Build.VERSION_CODES.O)
    private void requestAudioFocus() {
        Context context = contextRef.get();
        if (!needAudioFocus || context == null)
            return;

        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (audioManager != null) {
            Log.d(TAG, "requestAudioFocus");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                final AudioAttributes audioAttributes =
                        new AudioAttributes.Builder()
                                .setUsage(AudioAttributes.USAGE_MEDIA)
                                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                                .build();
                // Asks for transient focus. Accepting delayed gain lets the system grant focus
                // later through onAudioFocusChange instead of refusing at once.
                AudioFocusRequest audioFocusRequest =
                        new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                                .setAudioAttributes(audioAttributes)
                                .setAcceptsDelayedFocusGain(true)
                                .setOnAudioFocusChangeListener(this)
                                .build();

                audioManager.requestAudioFocus(audioFocusRequest);
            } else {
                // Before Android O, the listener-based form is used with the music stream and the
                // same transient gain.
                audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.FROYO)
    private void abandonAudioFocus() {
        Context context = contextRef.get();
        if (!needAudioFocus || context == null)
            return;

        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (audioManager != null) {
            Log.d(TAG, "abandonAudioFocus");
            audioManager.abandonAudioFocus(this);
        }
    }

    private class ADMediaPlayer implements IAudioPlayer.CompleteListener, IAudioPlayer.ProgressListener, IAudioPlayer.StateListener {
        public AudioPlayer audioPlayer;

        /**
         * Makes ALMOST_COMPLETE fire once per playing stretch instead of on every progress tick
         * after the threshold.
         */
        private boolean needAlmostComplete = true;

        @SuppressWarnings("deprecation")
        ADMediaPlayer(Context context, String mediaURL, VASTDispatcher vastDispatcher, boolean autoPlay) {
            // With an inline ad, a VASTPlayer is used so the VAST dispatcher can track the
            // playback; without one, a plain AudioPlayer plays the URL.
            audioPlayer = vastDispatcher == null ?
                    new AudioPlayer(context, mediaURL, autoPlay) :
                    new VASTPlayer(context, mediaURL, vastDispatcher, autoPlay, null, null, null);

            audioPlayer.setName("AdPlayerTriton");
            audioPlayer.setCompleteListener(this);
            audioPlayer.setStateListener(this);
            audioPlayer.setProgressListener(this);
        }

        public void dispose() {
            if (audioPlayer != null) {
                audioPlayer.dispose();
                audioPlayer = null;
            }
        }

        public void setVolume(float volume) {
            if (audioPlayer != null) {
                audioPlayer.setVolume(volume);
            }
        }

        public void pause() {
            if (audioPlayer != null) audioPlayer.pause();
        }

        public void play() {
            if (audioPlayer != null) audioPlayer.resume();
        }

        @Override
        public void onComplete() {
            Log.d(TAG, "AudioPlayer.onComplete");
        }

        @Override
        public void onProgressChange(int pos, int duration) {
            dispatcher.dispatch(new TritonAdapterEvent(TritonAdapterEvent.Type.AD_PLAYER_PROGRESS, ID));
            parentDispatcher.dispatch(new AdAdapterEvent(AdAdapterEvent.Type.PROGRESS, ID));

            // Progress as a whole percentage, e.g. pos 45000 of duration 60000 gives 4500000/60000
            // = 75, which fires ALMOST_COMPLETE. A zero duration yields 0, which avoids dividing
            // by zero.
            int currRate = duration > 0 ? (100 * pos) / duration : 0;

            if ((currRate >= 75) && needAlmostComplete) {
                needAlmostComplete = false;
                parentDispatcher.dispatch(new AdAdapterEvent(AdAdapterEvent.Type.ALMOST_COMPLETE, ID));
            }
        }

        @Override
        public void onStateChange(IAudioPlayer.State state) {
            Log.d(TAG, "AudioPlayer.onStateChange, state: " + state);

            switch (state) {
                case PREPARE:
                    dispatcher.dispatch(new TritonAdapterEvent(TritonAdapterEvent.Type.AD_PLAYER_PREPARE, ID));
                    break;
                case READY:
                    dispatcher.dispatch(new TritonAdapterEvent(TritonAdapterEvent.Type.AD_PLAYER_READY, ID));
                    parentDispatcher.dispatch(new AdAdapterEvent(AdAdapterEvent.Type.READY, ID));
                    break;
                case PLAYING:
                    // Re-armed on every PLAYING state, including a resume after pause, so passing
                    // 75% again can send ALMOST_COMPLETE again.
                    needAlmostComplete = true;

                    // A later PLAYING, such as after a pause, is reported as PLAY. Only the first
                    // one sets playing, requests focus and reports STARTED.
                    if (playing) {
                        dispatcher.dispatch(new TritonAdapterEvent(TritonAdapterEvent.Type.AD_PLAYER_PLAY, ID));
                        parentDispatcher.dispatch(new AdAdapterEvent(AdAdapterEvent.Type.PLAY, ID));
                    } else {
                        playing = true;
                        requestAudioFocus();

                        dispatcher.dispatch(new TritonAdapterEvent(TritonAdapterEvent.Type.AD_PLAYER_PLAYING, ID));
                        parentDispatcher.dispatch(new AdAdapterEvent(AdAdapterEvent.Type.STARTED, ID));
                    }
                    break;
                case PAUSED:
                    dispatcher.dispatch(new TritonAdapterEvent(TritonAdapterEvent.Type.AD_PLAYER_PAUSE, ID));
                    parentDispatcher.dispatch(new AdAdapterEvent(AdAdapterEvent.Type.PAUSE, ID));
                    break;
                case ERROR:
                    dispatcher.dispatch(new TritonAdapterEvent(TritonAdapterEvent.Type.AD_PLAYER_FAILED, ID));
                    // On error, only the module dispatcher is told before the ad is cleared; the
                    // parent receives no event here.
                    reset();
                    break;
                case STOPPED:
                    // Completion gives up focus, reports COMPLETED and then resets, which disposes
                    // this player from inside its own callback.
                    abandonAudioFocus();

                    dispatcher.dispatch(new TritonAdapterEvent(TritonAdapterEvent.Type.AD_PLAYER_COMPLETE, ID));
                    parentDispatcher.dispatch(new AdAdapterEvent(AdAdapterEvent.Type.COMPLETED, ID));
                    reset();
                    break;
            }
        }
    }

    private class VASTLoaderTask extends AsyncTask<String, Void, byte[]> {
        /**
         * Written on the background thread and read in onPostExecute on the main thread; zero
         * means no failure.
         */
        private volatile int mParseError;

        @Override
        protected byte[] doInBackground(String... params) {
            InputStream is = null;
            byte[] vastPlaylist = null;
            try {
                if (params[0] != null) {
                    // A parameter starting with http is downloaded. Anything else is treated as
                    // the VAST XML text itself, encoded with the platform default charset.
                    if (params[0].startsWith("http")) {
                        URL url = new URL(params[0]);

                        is = url.openStream();

                        vastPlaylist = XmlLoader.toByteArray(is);
                    } else {
                        vastPlaylist = params[0].getBytes();
                    }
                }
            } catch (UnknownHostException ex) {
                Log.e(TAG, "Download exception", ex);
                // The code is stored for onPostExecute, which converts it with
                // AdLoader.debugErrorToStr into the error message.
                mParseError = 8001;
            } catch (FileNotFoundException ex) {
                Log.w(TAG, "Download exception: " + params[0], ex);
                mParseError = 8003;
            } catch (Exception ex) {
                mParseError = 8003;
                Log.e(TAG, "VAST exception: " + params[0], ex);
            } finally {
                try {
                    if (is != null) is.close();
                } catch (IOException ignore) {
                }
            }

            return vastPlaylist;
        }

        @Override
        protected void onPostExecute(byte[] vastPlaylist) {
            // A recorded error wins over any bytes; a null result with no recorded error falls
            // through to the next code.
            if(mParseError != 0) {
                doAdError(mParseError);
                return;
            }

            if (vastPlaylist == null) {
                doAdError(8004);
                return;
            }

            doAdLoaded(vastPlaylist);
        }
    }

    private void doAdLoaded(byte[] vastPlaylist) {
        // Uses the startPlaying value set by the load that started this task.
        setVASTBytes(vastPlaylist, startPlaying);
    }

    private void doAdError(int error) {
        // A load failure reaches only the module dispatcher, then reset clears any partial state.
        dispatcher.dispatch(new TritonAdapterEvent(TritonAdapterEvent.Type.AD_LOADED_ERROR, ID, "Ad loading FAILED: " + AdLoader.debugErrorToStr(error)));
        reset();
    }
}
