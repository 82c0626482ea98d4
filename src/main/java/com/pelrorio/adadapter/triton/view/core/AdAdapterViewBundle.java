/*
 * bind collects the found views in order. Lookups scan that list linearly and return the first
 * match, or null.
 */
package com.pelrorio.adadapter.triton.view.core;

import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * The views of one inflated layout, each bound by its id to an AdAdapterViewType.
 */
public class AdAdapterViewBundle implements IAdAdapterViewBundle {

    private final View layout;
    private final List<AdAdapterViewBind> binds = new ArrayList<AdAdapterViewBind>();

    public AdAdapterViewBundle(final View layout) {
        this.layout = layout;
    }

    /**
     * Binds the layout's view of this id, which may be the layout itself; an id the layout lacks
     * binds nothing.
     */
    public AdAdapterViewBundle bind(final int id, final AdAdapterViewType<?> viewType) {
        View view = layout.findViewById(id);
        if (view != null) {
            binds.add(new AdAdapterViewBind(id, viewType, view));
        }
        // Returns this so that binds can be chained.
        return this;
    }

    @Override
    public AdAdapterViewBind getById(final int id) {
        for (AdAdapterViewBind bind : binds) {
            if (bind.id == id) {
                return bind;
            }
        }
        return null;
    }

    @Override
    public <T extends View> T get(final AdAdapterViewType<T> viewType) {
        for (AdAdapterViewBind bind : binds) {
            // Types compare by identity, so only the same AdAdapterViewType instance matches. When
            // a type is bound more than once, the earliest bind wins.
            if (bind.viewType == viewType) {
                // Class.cast throws ClassCastException if the view is not of the type's class.
                return viewType.type.cast(bind.view);
            }
        }
        return null;
    }

    @Override
    public <T extends View> boolean contains(final AdAdapterViewType<T> viewType) {
        // False both for a type never bound and for one whose id the layout lacked.
        return get(viewType) != null;
    }

}
