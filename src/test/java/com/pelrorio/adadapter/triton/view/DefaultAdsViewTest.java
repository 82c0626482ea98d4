/*
 * Checks that DefaultAdsView, bound to an AdAdapter, adds its ad container to the activity's
 * content view while an ad plays. It also checks that the container is removed when the ad ends or
 * the view is unbound. JUnit runs AdServerTest's setUp before setUpView, so the server is up
 * before the activity and view are made. The play helper waits until the container is attached;
 * tests then inspect the banner companion, the video surface, the click path and the layout chosen
 * for the orientation.
 */
package com.pelrorio.adadapter.triton.view;

import static com.pelrorio.adadapter.AdAdapterEvent.Type.COMPLETED;
import static com.pelrorio.adadapter.AdAdapterEvent.Type.STARTED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.pelrorio.adadapter.triton.AdServerTest;
import com.pelrorio.adadapter.triton.R;
import com.tritondigital.ads.SyncBannerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class DefaultAdsViewTest extends AdServerTest {

    private Activity activity;
    private DefaultAdsView adsView;

    @Before
    public void setUpView() {
        // setup() takes the activity through create, start and resume, so its content view exists
        // to receive the ad container.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        adsView = new DefaultAdsView(activity);
    }

    /**
     * Binds the view to a new adapter playing the given ad and waits until the ad is shown.
     */
    private View play(String vast) throws InterruptedException {
        pages.put("/vast", vast);
        newAdapter("/vast");
        adsView.bindAd(adAdapter);
        adAdapter.start();
        // The view is added through the main looper, so this waits for both a view and its
        // attachment to android.R.id.content.
        await(() -> adsView.getView() != null && adsView.getView().getParent() == activity.findViewById(android.R.id.content));
        return adsView.getView();
    }

    private String bannerVast() {
        StringBuilder companions = new StringBuilder();
        // Areas are 7200, 75000 and 65520, so 300x250 is the largest whether or not 728x90 would
        // fit.
        for (String size : new String[] {"120x60", "300x250", "728x90"}) {
            String[] wh = size.split("x");
            companions.append("<Companion width=\"").append(wh[0]).append("\" height=\"").append(wh[1]).append("\"><StaticResource>")
                    .append(base).append('/').append(size).append("</StaticResource></Companion>");
        }
        // The companions form their own Creative after the Linear one, as inlineVast places them.
        return inlineVast("audio/mpeg", "", "<Creative><CompanionAds>" + companions + "</CompanionAds></Creative>");
    }

    @Test
    public void bannerAdShowsTheLargestBannerThatFitsUntilComplete() throws InterruptedException {
        View container = play(bannerVast());

        SyncBannerView banner = container.findViewById(R.id.adadapter_banner);
        assertEquals(View.VISIBLE, banner.getVisibility());
        // The banner view takes the chosen banner's size as its layout size.
        assertEquals(300, banner.getLayoutParams().width);
        assertEquals(250, banner.getLayoutParams().height);
        // The banner's first child is the WebView showing that companion's resource.
        assertEquals(base + "/300x250", shadowOf((WebView) banner.getChildAt(0)).getLastLoadedUrl());
        // For an audio ad the video surface is INVISIBLE rather than GONE.
        assertEquals(View.INVISIBLE, container.findViewById(R.id.adadapter_video).getVisibility());

        await(() -> adEvents.contains(COMPLETED));
        // Completion must detach the container from the content view.
        assertNull(container.getParent());
    }

    @Test
    public void videoAdClickTracksAndOpensItsUrlUntilUnbound() throws InterruptedException {
        View container = play(inlineVast("video/mp4", "<VideoClicks><ClickThrough>" + base + "/landing</ClickThrough>"
                + "<ClickTracking>" + base + "/click</ClickTracking></VideoClicks>", ""));

        SurfaceView video = container.findViewById(R.id.adadapter_video);
        assertEquals(View.VISIBLE, video.getVisibility());
        // Robolectric creates no real surface, so the test calls each registered callback itself,
        // as the system would once the surface exists.
        for (SurfaceHolder.Callback callback : shadowOf(video).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(video.getHolder());
        }
        // A click must both send the click-tracking pixel and start an activity for the
        // click-through URL.
        video.performClick();
        await(() -> hits.contains("/click"));
        assertEquals(base + "/landing", shadowOf(activity).getNextStartedActivity().getDataString());

        adsView.unbindAd();
        assertNull(container.getParent());
        // Skipping and starting again plays a second ad on the same adapter. The wait ends once a
        // second STARTED is recorded, since lastIndexOf exceeds indexOf only with two of them.
        adAdapter.skip();
        adAdapter.start();
        await(() -> adEvents.lastIndexOf(STARTED) > adEvents.indexOf(STARTED));
        // An unbound view must not show the second ad.
        assertEquals(0, ((ViewGroup) activity.findViewById(android.R.id.content)).getChildCount());
    }

    @Test
    public void closeRightAfterShowRemovesTheAd() throws InterruptedException {
        pages.put("/vast", inlineVast("audio/mpeg", "", ""));
        newAdapter("/vast");
        adsView.bindAd(adAdapter);
        adAdapter.preload();
        // Waits for a loaded ad bundle so that show() below has an ad to display.
        await(() -> triton.getCurrentAdBundle() != null);

        // An ad that fails or completes on another thread before the posted show has run.
        Thread events = new Thread(() -> {
            // Here show and close run back to back off the main thread, before the main looper has
            // run anything show posted.
            adsView.show();
            adsView.close();
        });
        events.start();
        events.join();
        // Running the looper now lets any posted show run after close; the content view must still
        // end up empty.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(0, ((ViewGroup) activity.findViewById(android.R.id.content)).getChildCount());
    }

    @Test
    @Config(qualifiers = "land")
    public void landscapeConfigurationUsesTheLandscapeLayout() throws InterruptedException {
        LinearLayout container = (LinearLayout) play(bannerVast());

        // Landscape must lay the container out horizontally.
        assertEquals(LinearLayout.HORIZONTAL, container.getOrientation());
    }
}
