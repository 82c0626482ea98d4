/*
 * Shared holder; VASTDispatcher reads ad afresh on every send.
 */
package com.pelrorio.vast;

import com.pelrorio.vast.model.VASTInline;

/**
 * Holds the inline ad chosen to be played and tracked.
 */
public class AdSelector {
    public VASTInline ad;
}
