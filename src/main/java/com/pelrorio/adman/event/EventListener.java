package com.pelrorio.adman.event;

/**
 * Marker for every listener an EventDispatcher holds; each event class declares its own.
 */
public interface EventListener {
}
