/*
 * Defines an event that carries one of a fixed set of ad states, a sender string and an optional
 * message. The single shared TYPE instance delivers an event by calling the listener's
 * onAdAdapterEvent, and getEventType returns that same instance for every event.
 */
package com.pelrorio.adadapter;

import com.pelrorio.adman.event.BaseEvent;
import com.pelrorio.adman.event.EventListener;
import com.pelrorio.adman.event.EventType;

public class AdAdapterEvent extends BaseEvent<AdAdapterEvent.Type, AdAdapterEvent.Listener> {

	/**
	 * An anonymous subclass supplies the dispatch step for the "AdAdapter" event type.
	 */
	public static final EventType<Type, AdAdapterEvent, Listener> TYPE = new EventType<Type, AdAdapterEvent, Listener>("AdAdapter") {

		@Override
		public void callListener(AdAdapterEvent aEvent, Listener aListener){
			aListener.onAdAdapterEvent(aEvent);
		}
	};

	public enum Type {
		PREPARE,
		NONE,
		FAILED,
		READY,
		STARTED,
		ALMOST_COMPLETE,
		COMPLETED,
		SKIPPED,
		START_DETECT,
		STOP_DETECT,
		START_RECOGNITION,
		STOP_RECOGNITION,
		PAUSE,
		PLAY,
        PROGRESS
	}

	public interface Listener extends EventListener {
		void onAdAdapterEvent(AdAdapterEvent event);
	}

	public final String message;

	public AdAdapterEvent(Type aType, String aSender){
		// Events built this way have a null message.
		this(aType, aSender, null);
	}

	public AdAdapterEvent(Type aType, String aSender, String aMessage){
		super(aType, aSender);
		message = aMessage;
	}

    @Override
    public EventType<Type, AdAdapterEvent, Listener> getEventType() {
        return TYPE;
    }
}
