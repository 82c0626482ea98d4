/*
 * Base for dispatchable events: it holds the type value and the sender, and names the EventType
 * key.
 */
package com.pelrorio.adman.event;

/**
 * An event of type T sent by sender; getEventType() names the EventType whose listeners hear it.
 */
public abstract class BaseEvent<T, L extends EventListener> {

    private final T type;
    public final String sender;

    protected BaseEvent(T aType, String aSender) {
        type = aType;
        sender = aSender;
    }

    public T getType() {
        return type;
    }

    /**
     * EventDispatcher.dispatch uses this to find the listeners.
     */
    public abstract EventType<T, ?, L> getEventType();
}
