/*
 * Declares the playback controls and state queries an ad adapter must implement.
 */
package com.pelrorio.adadapter;

public interface IAdAdapter {
    void preload();
    void start();
    void play();
    void pause();
    void reset();
    void skip();
    boolean isPlaying();
    boolean isActive();
}
