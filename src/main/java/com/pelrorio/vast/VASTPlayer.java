/*
 * Hooks AudioPlayer's two protected callbacks. changeState maps state transitions to tracking
 * events, and reportProgress turns the position into quartile pixels. The started flag and the
 * quartiles counter keep each one-off pixel from being sent twice.
 */
package com.pelrorio.vast;

import android.content.Context;

import com.pelrorio.player.AudioPlayer;

/**
 * An AudioPlayer that sends the VAST tracking pixels of its ad as playback reaches them:
 * impression and start when it first plays, the quartiles, pause, resume, complete and error.
 */
public class VASTPlayer extends AudioPlayer {
    private static final String[] QUARTILES = { "firstQuartile", "midpoint", "thirdQuartile" };

    private final VASTDispatcher vastDispatcher;
    /**
     * Separates the first PLAYING, which sends impressions and start, from later ones, which send
     * resume.
     */
    private boolean started = false;
    /**
     * How many of QUARTILES have been sent, from 0 to 3.
     */
    private int quartiles = 0;

    /**
     * The three last arguments are accepted and have no use here.
     */
    public VASTPlayer(Context context, String url, VASTDispatcher vastDispatcher, boolean autoPlay, Object unused1, Object unused2, Object unused3) {
        super(context, url, autoPlay);
        this.vastDispatcher = vastDispatcher;
    }

    @Override
    protected void changeState(State state) {
        // Sent before the listeners hear the state, since they may dispose the player.
        switch (state) {
            case PLAYING:
                if (started) {
                    vastDispatcher.sendEvent("resume");
                } else {
                    started = true;
                    vastDispatcher.sendImpressions();
                    vastDispatcher.sendEvent("start");
                }
                break;
            case PAUSED:
                vastDispatcher.sendEvent("pause");
                break;
            case STOPPED:
                vastDispatcher.sendEvent("complete");
                break;
            case ERROR:
                vastDispatcher.sendErrors();
                break;
            default:
                break;
        }
        super.changeState(state);
    }

    @Override
    protected void reportProgress(int pos, int duration) {
        // For example, pos 10500 of 20000 gives 42000 / 20000 = 2, which is the midpoint. At the
        // end, 4 is capped to 3. A duration of 0 or less gives 0.
        int reached = duration > 0 ? Math.min(4 * pos / duration, QUARTILES.length) : 0;
        // A jump past several marks sends each missed one, in order.
        while (quartiles < reached) {
            vastDispatcher.sendEvent(QUARTILES[quartiles++]);
        }
        super.reportProgress(pos, duration);
    }
}
