/*
 * Subclasses report an id and a priority, which AdAdapter uses to store and rank them. They also
 * expose their dispatcher, player, request builder and current ad bundle.
 */
package com.pelrorio.adadapter.module;

import android.os.Bundle;

import com.pelrorio.adadapter.AdAdapter;
import com.pelrorio.adadapter.AdSystemType;
import com.pelrorio.adadapter.IAdAdapter;
import com.pelrorio.adman.event.EventDispatcher;
import com.pelrorio.player.IAudioPlayer;
import com.tritondigital.ads.AdRequestBuilder;

/**
 * A module that plays ads of some ad systems for an AdAdapter, which hands itself in when the
 * module is added.
 */
public abstract class BaseAdAdapterModule implements IAdAdapter {

    /**
     * Null until AdAdapter.addModule calls setAdAdapter.
     */
    protected AdAdapter adAdapter;

    public void setAdAdapter(AdAdapter adAdapter) {
        this.adAdapter = adAdapter;
    }

    /**
     * AdAdapter sends start and preload to the module with the highest value; ties go to the one
     * added first.
     */
    public abstract int modulePriority();

    /**
     * Key in AdAdapter's module map; reusing an id replaces the earlier module.
     */
    public abstract String getId();

    public abstract AdSystemType[] adSystemTypes();

    public abstract EventDispatcher getDispatcher();

    public abstract IAudioPlayer getMediaPlayer();

    public abstract Bundle getMetadata();

    public abstract void sendCanShow();

    public abstract AdRequestBuilder getRequest();

    public abstract AdRequestBuilder updateRequest(AdRequestBuilder adRequestBuilder);

    public abstract Bundle getCurrentAdBundle();

    public abstract void setParameters(Bundle parameters);

    public abstract void setVolume(float volume);
}
