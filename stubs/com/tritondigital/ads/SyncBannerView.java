/*
 * Stand-in for Triton's companion banner view, which no registry serves: picks the largest of an
 * ad's "banners" that fits and shows its resource in a WebView.
 */
package com.tritondigital.ads;

import android.content.Context;
import android.graphics.Point;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;

import java.util.ArrayList;

public class SyncBannerView extends FrameLayout {

    private int bannerWidth;
    private int bannerHeight;

    public SyncBannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The size of the largest banner within maxWidth x maxHeight, or null when none fits.
     */
    public Point getBestBannerSize(Bundle ad, int maxWidth, int maxHeight) {
        Bundle banner = bestBanner(ad, maxWidth, maxHeight);
        return banner != null ? new Point(banner.getInt("width"), banner.getInt("height")) : null;
    }

    public void setBannerSize(int width, int height) {
        bannerWidth = width;
        bannerHeight = height;
        ViewGroup.LayoutParams params = getLayoutParams();
        params.width = width;
        params.height = height;
        setLayoutParams(params);
    }

    /**
     * Shows the largest banner that fits the size set by setBannerSize; none before it is set.
     */
    public void showAd(Bundle ad) {
        Bundle banner = bestBanner(ad, bannerWidth, bannerHeight);
        if (banner == null) {
            return;
        }
        clearBanner();
        WebView webView = new WebView(getContext());
        addView(webView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        webView.loadUrl(banner.getString("url"));
    }

    public void clearBanner() {
        removeAllViews();
    }

    private static Bundle bestBanner(Bundle ad, int maxWidth, int maxHeight) {
        ArrayList<Bundle> banners = ad.getParcelableArrayList("banners");
        Bundle best = null;
        if (banners != null) {
            for (Bundle banner : banners) {
                int width = banner.getInt("width");
                int height = banner.getInt("height");
                if (width <= maxWidth && height <= maxHeight
                        && (best == null || width * height > best.getInt("width") * best.getInt("height"))) {
                    best = banner;
                }
            }
        }
        return best;
    }
}
