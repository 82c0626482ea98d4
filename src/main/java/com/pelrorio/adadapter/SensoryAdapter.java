/*
 * Plays a stretch of silence through a SilencePlayer and listens for a spoken phrase with a
 * PhraseSpot spotter while that silence plays. Player state changes arrive in
 * SilencePlayerEventListener. A change to PLAYING starts the spotter with a timeout equal to the
 * remaining play time, and PAUSED, STOPPED or ERROR stop it. Spotter results and timeouts are
 * posted to tHandler, which resets both objects and then reports DETECT_PHRASE or
 * DETECT_PHRASE_TIMEOUT. The caller must call init before the playback controls do anything, and
 * must call init again after each reset.
 */
package com.pelrorio.adadapter;

import android.os.Handler;
import android.util.Log;

import com.pelrorio.adadapter.sensory.PhraseSpot;
import com.pelrorio.adadapter.util.SilencePlayer;
import com.sensory.speech.snsr.SnsrRC;
import com.sensory.speech.snsr.SnsrSession;

import java.io.File;

public final class SensoryAdapter {
    private static final String TAG = SensoryAdapter.class.getSimpleName();

    /**
     * The player is created by init and disposed and nulled by reset; while it is null every
     * control method does nothing and the getters return -1.
     */
    private SilencePlayer player;

    /**
     * This is non-null only between startDetectPhrase and stopDetectPhrase, which keeps a second
     * spotter from starting while one runs.
     */
    private PhraseSpot mPhraseSpot = null;
    private PhraseSpot.EventListener phraseSpotEventListener = new PhraseSpotEventListener();
    private String mPhraseFile;

    /**
     * Set on the first PLAYING callback and cleared by stopDetectPhrase, so repeated PLAYING
     * callbacks do not emit STARTED again or start another spotter.
     */
    private boolean playing;

    public enum State {DETECT_PHRASE, DETECT_PHRASE_TIMEOUT, FAILED, READY, STARTED, COMPLETED }

    public interface EventListener {
        void onChangeState(SensoryAdapter.State state);
    }

    private EventListener eventListener;

    /**
     * The no-argument Handler binds to the Looper of the thread that runs the constructor, so that
     * thread must have one; spotter events and spotter start and stop all run on it.
     */
    Handler tHandler;

    public SensoryAdapter(EventListener listener) {
        this.eventListener = listener;

        this.playing = false;

        if (this.tHandler == null) {
            this.tHandler = new Handler();
        }
    }

    /**
     * A null phraseFile leaves everything unchanged; if a player already exists, initPlayer keeps
     * it, so a new duration only takes effect after reset.
     */
    public void init(int silenceDurationMs, String phraseFile) {
        if(phraseFile == null) {
            Log.d(TAG, "mPhraseFile is null");
            return;
        }

        this.mPhraseFile = phraseFile;

        this.playing = false;

        this.initPlayer(silenceDurationMs);
    }

    public void pause() {
        if (player != null) {
            player.pause();
        }
    }

    public void play() {
        if (player != null) {
            player.play();
        }
    }

    public void stop() {
        if (player != null) {
            player.stop();
        }
    }

    public void rewind() {
        if (player != null) {
            player.rewind();
        }
    }

    /**
     * A player in READY, PLAYING or PAUSED counts as active; no player, ERROR or STOPPED does not.
     */
    public boolean isActive() {
        SilencePlayer.State state = player != null ? player.getState() : null;
        return state != null && state != SilencePlayer.State.ERROR && state != SilencePlayer.State.STOPPED;
    }

    public boolean isPlaying() {
        return this.playing;
    }

    /**
     * The spotter is stopped first, which also clears playing; after this the adapter needs init
     * before it can play again.
     */
    public void reset() {
        stopDetectPhrase();
        if (player != null) {
            player.dispose();
            player = null;
        }
    }

    public int getPosition() {
        if (player != null) {
            return player.getPosition();
        }
        return -1;
    }

    public int getDuration() {
        if (player != null) {
            return player.getDuration();
        }
        return -1;
    }

    private void initPlayer(int duration) {
        if (player != null) {
            Log.d(TAG, "player is not null");
            return;
        }

        player = new SilencePlayer(duration, 500L);
        player.setCompleteListener(silencePlayerEventListener);
        player.setStateListener(silencePlayerEventListener);
        // The player became READY in its constructor, before it had this listener.
        silencePlayerEventListener.onStateChange(player.getState());
        player.setProgressListener(silencePlayerEventListener);
    }

    private void startDetectPhrase(double timeout) {
        if (mPhraseSpot != null) {
            Log.d(TAG, "PhraseSpot is not null");
            return;
        }

        Log.d(TAG, "Phrase from: '" + mPhraseFile + "' among other speech.");

        // This yields a relative path of the form assets/models/<phraseFile>, resolved by
        // PhraseSpot.
        final String PATH_TO_TRIGGER_FILE  = new File("assets/models", mPhraseFile).toString();

        mPhraseSpot = new PhraseSpot(PATH_TO_TRIGGER_FILE, timeout);
        mPhraseSpot.setEventListener(phraseSpotEventListener);
        mPhraseSpot.start();
    }

    private void stopDetectPhrase() {
        playing = false;

        Log.d(TAG, "stop detect phrase");

        // The listener is detached before stop, so this adapter is no longer registered on the
        // spotter it discards.
        if (mPhraseSpot != null) {
            mPhraseSpot.setEventListener(null);
            mPhraseSpot.stop();

            mPhraseSpot = null;
        }
    }

    class PhraseSpotEventListener implements PhraseSpot.EventListener {

        @Override
        public void onEvent(SnsrSession s, String e_string, SnsrRC e_rc) {
            // STOP and TIMED_OUT are both reported as DETECT_PHRASE_TIMEOUT, and any other return
            // code is ignored.
            if (e_rc == SnsrRC.STOP || e_rc == SnsrRC.TIMED_OUT) { // Timeout
                Log.d(TAG, "phrase: STOP or TIMED_OUT");

                // Posting moves the reset and the listener call from the spotter's calling thread
                // onto the handler's thread.
                tHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        reset();
                        if (eventListener != null) {
                            eventListener.onChangeState(State.DETECT_PHRASE_TIMEOUT);
                        }
                    }
                });
            }
        }

        @Override
        public void onNLUEvent(String s_name, String s_value) {
        }

        @Override
        public void onChangeProgress(double position, double duration) {
        }

        @Override
        public void onResult(String text) {
            Log.d(TAG, "phrase: text");

            // Any result counts as a detection, because the text is never compared against
            // anything.
            tHandler.post(new Runnable() {
                @Override
                public void run() {
                    reset();
                    if (eventListener != null) {
                        eventListener.onChangeState(State.DETECT_PHRASE);
                    }
                }
            });
        }
    }

    private SilencePlayerEventListener silencePlayerEventListener = new SilencePlayerEventListener();

    private class SilencePlayerEventListener implements
            SilencePlayer.CompleteListener,
            SilencePlayer.ProgressListener,
            SilencePlayer.StateListener
    {
        @Override
        public void onStateChange(SilencePlayer.State state) {
            State localState = null;

            switch (state) {
                case READY: {
                    localState = State.READY;
                    break;
                }

                case PLAYING: {
                    // A second PLAYING while already playing falls through with no state reported.
                    if(playing) break;

                    playing = true;
                    localState = State.STARTED;

                    // With duration 10000 and position 2500, the timeout is 7500; at the end of
                    // the track it is 0, so STARTED is still reported but no spotter starts.
                    final double timeout = getDuration() - getPosition();

                    Log.d(TAG, "startDetectPhrase, timeout: " + timeout);

                    // Start detect phrase only if timeout more that 0
                    if(timeout > 0) {
                        tHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                startDetectPhrase(timeout);
                            }
                        });
                    }

                    break;
                }

                // A pause clears playing through stopDetectPhrase, so resuming reports STARTED
                // again with a timeout based on the new position.
                case PAUSED:
                case STOPPED: {
                    tHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            stopDetectPhrase();
                        }
                    });
                    break;
                }

                case ERROR: {
                    localState = State.FAILED;
                    tHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            stopDetectPhrase();
                        }
                    });
                    break;
                }
            }

            // This runs on whatever thread the player uses for its callback, while spotter
            // outcomes arrive through tHandler.
            if (localState != null && eventListener != null) {
                eventListener.onChangeState(localState);
            }
        }

        @Override
        public void onComplete() {
            if (eventListener != null) {
                eventListener.onChangeState(State.COMPLETED);
            }
        }

        @Override
        public void onProgressChange(int current, int duration) {

        }
    }
}
