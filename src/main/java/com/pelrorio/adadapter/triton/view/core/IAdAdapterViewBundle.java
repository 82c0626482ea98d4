/*
 * Holds the views of one built ad layout, looked up by id or by typed key.
 */
package com.pelrorio.adadapter.triton.view.core;

import android.view.View;

public interface IAdAdapterViewBundle {

    AdAdapterViewBind getById(final int id);

    <T extends View> T get(final AdAdapterViewType<T> viewType);

    <T extends View> boolean contains(final AdAdapterViewType<T> viewType);

}
