/*
 * A single constant whose lowercased name isSameAdSystem searches for.
 */
package com.pelrorio.adadapter;

/**
 * The ad systems a module can play; a VAST's AdSystem is matched against these names.
 */
public enum AdSystemType {
    TRITON
}
