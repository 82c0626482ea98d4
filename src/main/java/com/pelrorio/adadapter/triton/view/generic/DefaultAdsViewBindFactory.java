/*
 * Both orientation builders share one helper and differ only in the layout resource. Each binds
 * the same three ids to the container, banner and video types.
 */
package com.pelrorio.adadapter.triton.view.generic;

import android.app.Activity;
import android.view.View;

import com.pelrorio.adadapter.triton.R;
import com.pelrorio.adadapter.triton.view.core.AdAdapterViewBindFactory;
import com.pelrorio.adadapter.triton.view.core.AdAdapterViewBundle;
import com.pelrorio.adadapter.triton.view.core.AdAdapterViewType;
import com.pelrorio.adadapter.triton.view.core.IAdAdapterViewBundle;

/**
 * Inflates the library's portrait or landscape ads layout: a container holding a banner view and
 * a video view.
 */
public class DefaultAdsViewBindFactory extends AdAdapterViewBindFactory {

    @Override
    protected IAdAdapterViewBundle buildLandscape(Activity activity) {
        return inflate(activity, R.layout.adadapter_ads_landscape);
    }

    @Override
    protected IAdAdapterViewBundle buildPortrait(Activity activity) {
        return inflate(activity, R.layout.adadapter_ads_portrait);
    }

    private static IAdAdapterViewBundle inflate(Activity activity, int layoutId) {
        // Inflated with no parent, so the view comes back detached and the root's layout_
        // attributes are not applied.
        View layout = activity.getLayoutInflater().inflate(layoutId, null);

        // An id missing from a layout is skipped, so get returns null for that type on this
        // bundle.
        return new AdAdapterViewBundle(layout)
                .bind(R.id.adadapter_container, AdAdapterViewType.CONTAINER_AD)
                .bind(R.id.adadapter_banner, AdAdapterViewType.BANNER_AD)
                .bind(R.id.adadapter_video, AdAdapterViewType.VIDEO_AD);
    }
}
