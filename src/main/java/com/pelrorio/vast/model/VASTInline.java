/*
 * The subclass VASTParser builds for an element that holds an InLine; toVASTInline filters a
 * parsed list down to these.
 */
package com.pelrorio.vast.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * An Ad that holds an InLine: its impression pixels and its linear tracking pixels by event.
 */
public class VASTInline extends VASTAd {
    public final List<String> impressions = new ArrayList<>();
    /**
     * Keyed by each Tracking element's event attribute; the lists keep document order.
     */
    public final Map<String, List<String>> trackingEvents = new HashMap<>();

    /**
     * A new list of the inline ads among the given ones, in their order.
     */
    public static List<VASTInline> toVASTInline(List<VASTAd> ads) {
        List<VASTInline> inlines = new ArrayList<>();
        for (VASTAd ad : ads) {
            // Plain VASTAd entries are dropped; an empty input gives an empty list.
            if (ad instanceof VASTInline) {
                inlines.add((VASTInline) ad);
            }
        }
        return inlines;
    }
}
