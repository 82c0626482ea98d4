/*
 * Immutable tuple made by AdAdapterViewBundle.bind, one per id whose view was found.
 */
package com.pelrorio.adadapter.triton.view.core;

import android.view.View;

/**
 * One of a layout's view ids, bound to its AdAdapterViewType and the view inflated for it.
 */
public final class AdAdapterViewBind {

    public final int id;
    public final AdAdapterViewType<?> viewType;
    /**
     * Never null when made by bind, which skips missing views.
     */
    public final View view;

    public AdAdapterViewBind(final int id, final AdAdapterViewType<?> viewType, final View view) {
        this.id = id;
        this.viewType = viewType;
        this.view = view;
    }

}
