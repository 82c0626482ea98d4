/*
 * Typed keys pairing a View subclass with its Class, so bundle lookups return the matching view
 * type without casts.
 */
package com.pelrorio.adadapter.triton.view.core;

import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.tritondigital.ads.SyncBannerView;

public final class AdAdapterViewType<T extends View> {

    public static final AdAdapterViewType<ViewGroup>     CONTAINER_AD = new AdAdapterViewType<ViewGroup>(ViewGroup.class);
    public static final AdAdapterViewType<SyncBannerView> BANNER_AD = new AdAdapterViewType<SyncBannerView>(SyncBannerView.class);
    public static final AdAdapterViewType<SurfaceView> VIDEO_AD = new AdAdapterViewType<SurfaceView>(SurfaceView.class);

    public final Class<T> type;

    /**
     * The private constructor limits the set of keys to the three constants declared here.
     */
    private AdAdapterViewType(final Class<T> type) {
        this.type = type;
    }

}
