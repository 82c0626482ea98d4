/*
 * Wraps one MediaPlayer and drives a State field through changeState, which subclasses override to
 * act on each transition. A Handler on the main looper runs the deferred prepare and the repeating
 * progress task. resume posts that task, and pause, completion, error and dispose remove it.
 * Listeners set right after construction still hear PREPARE, because prepare runs on a later
 * main-loop turn.
 */
package com.pelrorio.player;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

/**
 * Plays one URL with a MediaPlayer prepared asynchronously: PREPARE, then READY, then PLAYING when
 * autoPlay is set or resume() is called. While it plays, the position is reported every
 * PROGRESS_INTERVAL ms; at the end onComplete and STOPPED are reported, and ERROR on a player
 * error. Callbacks run on the main thread.
 */
public class AudioPlayer implements IAudioPlayer, MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    private static final String TAG = "AudioPlayer";
    private static final long PROGRESS_INTERVAL = 250;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final boolean autoPlay;
    private MediaPlayer mediaPlayer;
    /**
     * Null until prepare runs, so resume and pause do nothing before then.
     */
    private State state;
    /**
     * Used only in log lines.
     */
    private String name = TAG;

    private StateListener stateListener;
    private ProgressListener progressListener;
    private CompleteListener completeListener;

    private final Runnable progressTask = new Runnable() {
        @Override
        public void run() {
            // Scheduled first, so a listener that disposes the player also cancels the next run.
            handler.postDelayed(this, PROGRESS_INTERVAL);
            // Position and duration are in milliseconds.
            reportProgress(mediaPlayer.getCurrentPosition(), mediaPlayer.getDuration());
        }
    };

    public AudioPlayer(final Context context, final String url, boolean autoPlay) {
        this.autoPlay = autoPlay;
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);

        // Posted so that listeners set right after construction hear PREPARE.
        handler.post(new Runnable() {
            @Override
            public void run() {
                prepare(context, url);
            }
        });
    }

    private void prepare(Context context, String url) {
        // Reported before the data source is set, so a bad URL gives PREPARE and then ERROR.
        changeState(State.PREPARE);
        try {
            mediaPlayer.setDataSource(context, Uri.parse(url));
            // Returns at once; READY comes later through onPrepared.
            mediaPlayer.prepareAsync();
        } catch (Exception ex) {
            Log.e(TAG, name + ": cannot open " + url, ex);
            changeState(State.ERROR);
        }
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setStateListener(StateListener listener) {
        stateListener = listener;
    }

    public void setProgressListener(ProgressListener listener) {
        progressListener = listener;
    }

    public void setCompleteListener(CompleteListener listener) {
        completeListener = listener;
    }

    @Override
    public MediaPlayer getMediaPlayer() {
        return mediaPlayer;
    }

    /**
     * Plays from READY or PAUSED; otherwise does nothing.
     */
    public void resume() {
        // From PREPARE, PLAYING, STOPPED or ERROR nothing happens, so a finished player does not
        // restart.
        if (mediaPlayer != null && (state == State.READY || state == State.PAUSED)) {
            mediaPlayer.start();
            // Posted, so the first tick comes on the next main-loop turn.
            handler.post(progressTask);
            changeState(State.PLAYING);
        }
    }

    public void pause() {
        if (mediaPlayer != null && state == State.PLAYING) {
            // Ticks stop before the state changes, so no progress is reported after PAUSED.
            handler.removeCallbacks(progressTask);
            mediaPlayer.pause();
            changeState(State.PAUSED);
        }
    }

    public void setVolume(float volume) {
        if (mediaPlayer != null) {
            mediaPlayer.setVolume(volume, volume);
        }
    }

    /**
     * Releases the player and forgets the listeners; safe from inside a listener's callback.
     */
    public void dispose() {
        // The null token clears every post, including a prepare that has not yet run. A player
        // disposed straight after construction therefore never prepares.
        handler.removeCallbacksAndMessages(null);
        stateListener = null;
        progressListener = null;
        completeListener = null;
        // A second dispose finds mediaPlayer null and does nothing more.
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // READY is reported first, so with autoPlay the listeners hear READY and then PLAYING.
        changeState(State.READY);
        if (autoPlay) {
            resume();
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        handler.removeCallbacks(progressTask);
        // Called while the state is still PLAYING; STOPPED follows.
        if (completeListener != null) {
            completeListener.onComplete();
        }
        changeState(State.STOPPED);
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        Log.e(TAG, name + ": error " + what + "/" + extra);
        handler.removeCallbacks(progressTask);
        changeState(State.ERROR);
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    protected void changeState(State state) {
        Log.d(TAG, name + ": " + state);
        // Stored before the listener runs, so a listener that calls resume or pause sees the new
        // state.
        this.state = state;
        if (stateListener != null) {
            stateListener.onStateChange(state);
        }
    }

    protected void reportProgress(int pos, int duration) {
        if (progressListener != null) {
            progressListener.onProgressChange(pos, duration);
        }
    }
}
