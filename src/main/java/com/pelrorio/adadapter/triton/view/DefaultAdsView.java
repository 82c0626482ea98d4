/*
 * Concrete ad view that builds its layouts with one DefaultAdsViewBindFactory, created per
 * instance and returned by every factory() call.
 */
package com.pelrorio.adadapter.triton.view;

import android.app.Activity;

import com.pelrorio.adadapter.triton.view.core.IAdAdapterViewBundleFactory;
import com.pelrorio.adadapter.triton.view.generic.DefaultAdsViewBindFactory;

public class DefaultAdsView extends BaseAdsView {
    private static final String TAG = "DefaultAdsView";

    private IAdAdapterViewBundleFactory factory = new DefaultAdsViewBindFactory();

    public DefaultAdsView(Activity activity) {
        super(activity);
    }

    @Override
    public IAdAdapterViewBundleFactory factory() {
        return factory;
    }
}
