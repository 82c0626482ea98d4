/*
 * Screen orientations that select which ad view layout a factory builds.
 */
package com.pelrorio.adadapter.triton.view.core;

public enum AdAdapterLayoutType {
    LANDSCAPE,
    PORTRAIT
}
