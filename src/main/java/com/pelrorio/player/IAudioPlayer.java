/*
 * Contract shared by the players: the set of states, the listener callbacks and access to the raw
 * MediaPlayer.
 */
package com.pelrorio.player;

import android.media.MediaPlayer;

/**
 * A player of one media URL that reports its states, its progress and its end to listeners.
 */
public interface IAudioPlayer {

    /**
     * AudioPlayer goes through PREPARE and READY, then PLAYING and PAUSED, and ends in STOPPED or
     * ERROR.
     */
    enum State {
        PREPARE,
        READY,
        PLAYING,
        PAUSED,
        STOPPED,
        ERROR
    }

    interface StateListener {
        void onStateChange(State state);
    }

    interface ProgressListener {
        void onProgressChange(int pos, int duration);
    }

    interface CompleteListener {
        void onComplete();
    }

    /**
     * Null once the player is disposed.
     */
    MediaPlayer getMediaPlayer();
}
