/*
 * Listener lookup uses object identity, since equals is not overridden, so two types with the same
 * name are separate keys.
 */
package com.pelrorio.adman.event;

/**
 * The key listeners are registered under; callListener hands an event to one of them.
 */
public abstract class EventType<T, E extends BaseEvent<T, L>, L extends EventListener> {

    public final String name;

    public EventType(String aName) {
        name = aName;
    }

    public abstract void callListener(E aEvent, L aListener);
}
