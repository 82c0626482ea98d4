/*
 * Keeps a copy-on-write list of listeners for each EventType and calls them through that type's
 * callListener.
 */
package com.pelrorio.adman.event;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Listeners are kept per EventType. A dispatch walks a snapshot of the list, so a listener may
 * remove itself, or add others, while it is being called.
 */
public class EventDispatcher {

    /**
     * The concurrent structures let adding, removing and dispatching happen on different threads
     * without locking.
     */
    private final Map<EventType<?, ?, ?>, CopyOnWriteArrayList<EventListener>> listeners = new ConcurrentHashMap<>();

    public <L extends EventListener> void addListener(EventType<?, ?, L> aType, L aListener) {
        // addIfAbsent means a listener added twice is held, and called, once.
        listeners.computeIfAbsent(aType, t -> new CopyOnWriteArrayList<>()).addIfAbsent(aListener);
    }

    public <L extends EventListener> void removeListener(EventType<?, ?, L> aType, L aListener) {
        List<EventListener> list = listeners.get(aType);
        if (list != null) {
            // Removing an unknown listener does nothing; an emptied list stays in the map.
            list.remove(aListener);
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public void dispatch(BaseEvent<?, ?> aEvent) {
        EventType type = aEvent.getEventType();
        List<EventListener> list = listeners.get(type);
        if (list == null) {
            return;
        }
        for (EventListener listener : list) {
            // Calls run synchronously on the dispatching thread, in the order listeners were
            // added. An exception from one listener stops the rest.
            type.callListener(aEvent, listener);
        }
    }
}
