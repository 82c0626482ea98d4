/*
 * Drives TritonAdapter through AdAdapter against the local ad server. Each test checks three
 * outputs together: the AdAdapter event types, the TritonAdapter module events and the tracking
 * paths the server saw. Loading and pixels happen off the test thread, so each test serves its
 * VAST first, then starts or preloads the adapter and waits with await before asserting. PROGRESS
 * repeats a number of times that depends on how far the looper ran, so most checks compare the
 * sequence with it removed.
 */
package com.pelrorio.adadapter.triton;

import static com.pelrorio.adadapter.AdAdapterEvent.Type.COMPLETED;
import static com.pelrorio.adadapter.AdAdapterEvent.Type.FAILED;
import static com.pelrorio.adadapter.AdAdapterEvent.Type.NONE;
import static com.pelrorio.adadapter.AdAdapterEvent.Type.PAUSE;
import static com.pelrorio.adadapter.AdAdapterEvent.Type.PLAY;
import static com.pelrorio.adadapter.AdAdapterEvent.Type.PROGRESS;
import static com.pelrorio.adadapter.AdAdapterEvent.Type.READY;
import static com.pelrorio.adadapter.AdAdapterEvent.Type.SKIPPED;
import static com.pelrorio.adadapter.AdAdapterEvent.Type.STARTED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Looper;

import com.pelrorio.adadapter.AdAdapterEvent;
import com.tritondigital.ads.AdLoader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class TritonAdapterTest extends AdServerTest {

    private List<AdAdapterEvent.Type> adEventsWithoutProgress() {
        return adEvents.stream().filter(type -> type != PROGRESS).collect(Collectors.toList());
    }

    @Test
    public void startPlaysAdAndSendsItsPixels() throws InterruptedException {
        pages.put("/vast", inlineVast("audio/mpeg", "", ""));
        newAdapter("/vast");

        adAdapter.start();
        // Waits for the complete pixel as well as the event, since the pixel's request may reach
        // the server after COMPLETED is dispatched.
        await(() -> adEvents.contains(COMPLETED) && hits.contains("/complete"));

        // ALMOST_COMPLETE must fall between STARTED and COMPLETED, and nothing may follow
        // COMPLETED.
        assertEquals(List.of(AdAdapterEvent.Type.PREPARE, READY, STARTED, AdAdapterEvent.Type.ALMOST_COMPLETE, COMPLETED), adEventsWithoutProgress());
        assertTrue(adEvents.contains(PROGRESS));
        // distinct() keeps each type at its first position, collapsing the repeated
        // AD_PLAYER_PROGRESS events while keeping the order checked.
        assertEquals(List.of(TritonAdapterEvent.Type.AD_LOADED, TritonAdapterEvent.Type.AD_PLAYER_PREPARE, TritonAdapterEvent.Type.AD_PLAYER_READY,
                        TritonAdapterEvent.Type.AD_PLAYER_PLAYING, TritonAdapterEvent.Type.AD_PLAYER_PROGRESS, TritonAdapterEvent.Type.AD_PLAYER_COMPLETE),
                moduleEvents.stream().map(TritonAdapterEvent::getType).distinct().collect(Collectors.toList()));
        // containsAll checks only that each pixel was requested, not the order of the requests.
        assertTrue(hits.containsAll(List.of("/vast", "/impression", "/start", "/firstQuartile", "/midpoint", "/thirdQuartile", "/complete")));
        assertFalse(adAdapter.isActive());
    }

    @Test
    public void preloadedAdPlaysPausesResumesAndSkips() throws InterruptedException {
        pages.put("/vast", inlineVast("audio/mpeg", "", ""));
        newAdapter("/vast");

        adAdapter.preload();
        await(() -> adEvents.contains(READY));
        // Runs a further 500 ms of looper time to show that preload alone never starts the ad.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertFalse(adEvents.contains(STARTED));

        // The four calls run back to back on the test thread. The expected events show that play
        // after pause is reported as PLAY, which sends the resume pixel.
        adAdapter.play();
        adAdapter.pause();
        adAdapter.play();
        adAdapter.skip();
        await(() -> hits.containsAll(List.of("/start", "/pause", "/resume")));

        assertEquals(List.of(AdAdapterEvent.Type.PREPARE, READY, STARTED, PAUSE, PLAY, SKIPPED), adEventsWithoutProgress());
        assertFalse(adAdapter.isActive());
    }

    @Test
    public void loadFailuresAreReported() throws InterruptedException {
        // With no request, the failure arrives during start() itself, which is why the next
        // asserts run without await.
        newAdapter(null);
        adAdapter.start();
        assertEquals(List.of(FAILED), adEvents);
        assertEquals(TritonAdapterEvent.Type.AD_LOADED_ERROR, moduleEvents.get(0).getType());

        // A path with no page gets a 404 from the server, which the module reports as error code
        // 8003 in its message.
        newAdapter("/missing");
        adAdapter.start();
        await(() -> !moduleEvents.isEmpty());
        assertEquals("Ad loading FAILED: " + AdLoader.debugErrorToStr(8003), moduleEvents.get(0).message);

        // A VAST holding no Ad but an Error URL must hit that URL and end with NONE rather than
        // FAILED or READY.
        pages.put("/empty", "<VAST version=\"3.0\"><Error>" + base + "/noad</Error></VAST>");
        newAdapter("/empty");
        adAdapter.start();
        await(() -> hits.contains("/noad"));
        assertEquals(List.of(AdAdapterEvent.Type.PREPARE, NONE), adEvents);

        // The media declares an image type, which the adapter refuses to play.
        pages.put("/image", inlineVast("image/png", "", ""));
        newAdapter("/image");
        adAdapter.start();
        await(() -> adEvents.contains(FAILED));
        assertFalse(adAdapter.isPlaying());

        // The adapter's context has been collected by the time the ad starts.
        context = null;
        pages.put("/vast", inlineVast("audio/mpeg", "", ""));
        // context stays null for the rest of this test only; JUnit makes a new test instance for
        // each test, so the field's initializer runs again.
        newAdapter("/vast");
        adAdapter.start();
        await(() -> adEvents.contains(FAILED));
        // Runs another 500 ms of looper time so that any late READY or player event would show up
        // in the exact lists below.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // The load succeeds (AD_LOADED) but the player never prepares, so FAILED follows PREPARE
        // directly.
        assertEquals(List.of(AdAdapterEvent.Type.PREPARE, FAILED), adEvents);
        assertEquals(List.of(TritonAdapterEvent.Type.AD_LOADED), moduleEvents.stream().map(TritonAdapterEvent::getType).collect(Collectors.toList()));
    }

    @Test
    public void wrapperRedirectPlaysTheAdItPointsTo() throws InterruptedException {
        // adman.example is only a path segment on the local server, so the wrapper's redirect
        // stays on 127.0.0.1.
        pages.put("/adman.example/vast", inlineVast("audio/mpeg", "", ""));
        pages.put("/wrapper", "<VAST version=\"3.0\"><Ad id=\"1\"><Wrapper><AdSystem>Triton Digital</AdSystem>"
                + "<VASTAdTagURI><![CDATA[" + base + "/adman.example/vast]]></VASTAdTagURI></Wrapper></Ad></VAST>");
        newAdapter("/wrapper");

        adAdapter.start();
        await(() -> adEvents.contains(COMPLETED));

        // Hits on both VAST paths and the impression show that the adapter followed the wrapper to
        // the inline ad.
        assertTrue(hits.containsAll(List.of("/wrapper", "/adman.example/vast", "/impression")));
    }

    @Test
    public void audioFocusLossPausesOrSkips() throws InterruptedException {
        pages.put("/vast", inlineVast("audio/mpeg", "", ""));
        newAdapter("/vast");
        Bundle parameters = new Bundle();
        // With this parameter true the adapter requests audio focus, and the test then reads that
        // request back from the shadow AudioManager.
        parameters.putBoolean("adman.need_audio_focus", true);
        triton.setParameters(parameters);

        adAdapter.start();
        await(() -> adEvents.contains(STARTED));
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // Takes the focus listener the adapter registered, so the test can play the system's part.
        AudioManager.OnAudioFocusChangeListener focusListener = shadowOf(audioManager).getLastAudioFocusRequest().listener;

        // A transient loss must pause the ad, and a full loss must skip it and give up focus.
        focusListener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        focusListener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertEquals(focusListener, shadowOf(audioManager).getLastAbandonedAudioFocusListener());

        assertEquals(List.of(AdAdapterEvent.Type.PREPARE, READY, STARTED, PAUSE, SKIPPED), adEventsWithoutProgress());
        assertFalse(adAdapter.isActive());
    }
}
