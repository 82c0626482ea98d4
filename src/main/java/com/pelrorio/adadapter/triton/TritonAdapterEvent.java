/*
 * Carries TritonAdapter's events on an EventDispatcher. The shared TYPE is the registration key,
 * and its callListener routes each event to onTritonAdapterEvent. The public constructors fill at
 * most one of the two payload fields.
 */
package com.pelrorio.adadapter.triton;

import android.os.Bundle;

import com.pelrorio.adman.event.BaseEvent;
import com.pelrorio.adman.event.EventListener;
import com.pelrorio.adman.event.EventType;

/**
 * What TritonAdapter reports on its own dispatcher: the ad's loading and its player's states.
 * AD_LOADED carries the ad's bundle and AD_LOADED_ERROR a message; the others carry neither.
 */
public class TritonAdapterEvent extends BaseEvent<TritonAdapterEvent.Type, TritonAdapterEvent.Listener> {

    /**
     * One instance for all events of this class; the dispatcher looks up listeners by this object.
     */
    public static final EventType<Type, TritonAdapterEvent, Listener> TYPE = new EventType<Type, TritonAdapterEvent, Listener>("TritonAdapter") {

        @Override
        public void callListener(TritonAdapterEvent aEvent, Listener aListener) {
            aListener.onTritonAdapterEvent(aEvent);
        }
    };

    public enum Type {
        AD_LOADED,
        AD_LOADED_ERROR,
        AD_PLAYER_PREPARE,
        AD_PLAYER_READY,
        AD_PLAYER_PLAYING,
        AD_PLAYER_PLAY,
        AD_PLAYER_PAUSE,
        AD_PLAYER_PROGRESS,
        AD_PLAYER_FAILED,
        AD_PLAYER_COMPLETE
    }

    public interface Listener extends EventListener {
        void onTritonAdapterEvent(TritonAdapterEvent event);
    }

    /**
     * message is set only by the String constructor and ad only by the Bundle one; whichever is
     * not given stays null.
     */
    public final String message;
    public final Bundle ad;

    public TritonAdapterEvent(Type aType, String aSender) {
        this(aType, aSender, null, null);
    }

    /**
     * A bare null third argument is ambiguous between this and the Bundle overload, and does not
     * compile without a cast.
     */
    public TritonAdapterEvent(Type aType, String aSender, String aMessage) {
        this(aType, aSender, aMessage, null);
    }

    public TritonAdapterEvent(Type aType, String aSender, Bundle aAd) {
        this(aType, aSender, null, aAd);
    }

    private TritonAdapterEvent(Type aType, String aSender, String aMessage, Bundle aAd) {
        super(aType, aSender);
        message = aMessage;
        ad = aAd;
    }

    @Override
    public EventType<Type, TritonAdapterEvent, Listener> getEventType() {
        return TYPE;
    }
}
