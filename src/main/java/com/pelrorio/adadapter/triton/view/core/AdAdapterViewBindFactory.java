/*
 * Dispatches build requests by orientation to the two abstract hooks that subclasses implement.
 */
package com.pelrorio.adadapter.triton.view.core;

import android.app.Activity;

public abstract class AdAdapterViewBindFactory implements IAdAdapterViewBundleFactory {
    protected abstract IAdAdapterViewBundle buildLandscape(Activity activity);
    protected abstract IAdAdapterViewBundle buildPortrait(Activity activity);

    @Override
    public IAdAdapterViewBundle build(AdAdapterLayoutType layoutType, Activity activity) {
        switch (layoutType) {
            case PORTRAIT:
                return buildPortrait(activity);
            case LANDSCAPE:
                return buildLandscape(activity);
        }
        // Reached only by an enum constant with no case; a null layoutType throws at the switch.
        return null;
    }
}
