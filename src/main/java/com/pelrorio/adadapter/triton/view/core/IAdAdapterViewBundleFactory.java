/*
 * Builds a view bundle for an activity in the requested layout orientation.
 */
package com.pelrorio.adadapter.triton.view.core;

import android.app.Activity;

public interface IAdAdapterViewBundleFactory {

    IAdAdapterViewBundle build(final AdAdapterLayoutType layoutType,
                               final Activity activity);

}
