/*
 * The shared TYPE named "Control" is the listener key, and its callListener routes each event to
 * onControlEvent.
 */
package com.pelrorio.adman.event;

/**
 * A request to the listeners of a dispatcher to act on playback, such as RESUME once audio focus
 * is back. It carries no sender.
 */
public class ControlEvent extends BaseEvent<ControlEvent.Type, ControlEvent.Listener> {

    /**
     * Shared key; only listeners added under this instance hear control events.
     */
    public static final EventType<Type, ControlEvent, Listener> TYPE = new EventType<Type, ControlEvent, Listener>("Control") {

        @Override
        public void callListener(ControlEvent aEvent, Listener aListener) {
            aListener.onControlEvent(aEvent);
        }
    };

    public enum Type {
        RESUME
    }

    public interface Listener extends EventListener {
        void onControlEvent(ControlEvent event);
    }

    public ControlEvent(Type aType) {
        // The sender is always null for this event.
        super(aType, null);
    }

    @Override
    public EventType<Type, ControlEvent, Listener> getEventType() {
        return TYPE;
    }
}
