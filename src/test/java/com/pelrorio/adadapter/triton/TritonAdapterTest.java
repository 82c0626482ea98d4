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

import com.pelrorio.adadapter.AdAdapter;
import com.pelrorio.adadapter.AdAdapterEvent;
import com.sun.net.httpserver.HttpServer;
import com.tritondigital.ads.AdLoader;
import com.tritondigital.ads.AdRequestBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class TritonAdapterTest {

    private final Map<String, String> pages = new ConcurrentHashMap<>();
    private final List<String> hits = new CopyOnWriteArrayList<>();
    private final List<AdAdapterEvent.Type> adEvents = new CopyOnWriteArrayList<>();
    private final List<TritonAdapterEvent> moduleEvents = new CopyOnWriteArrayList<>();
    private final Context context = RuntimeEnvironment.getApplication();
    private HttpServer server;
    private String base;
    private AdAdapter adAdapter;
    private TritonAdapter triton;

    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            hits.add(exchange.getRequestURI().getPath());
            String page = pages.get(exchange.getRequestURI().getPath());
            byte[] body = page == null ? new byte[0] : page.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(page == null ? 404 : 200, body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(base + "/ad.mp3"), new ShadowMediaPlayer.MediaInfo(2000, 0));
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /**
     * A fresh adapter whose TritonAdapter requests the given path of the local server (none when
     * null), with the events of both dispatchers recorded.
     */
    private void newAdapter(String requestPath) {
        adEvents.clear();
        moduleEvents.clear();
        adAdapter = new AdAdapter();
        triton = new TritonAdapter(context, adAdapter.getDispatcher());
        adAdapter.addModule(triton);
        if (requestPath != null) {
            triton.updateRequest(new AdRequestBuilder().setHost(base + requestPath));
        }
        adAdapter.getDispatcher().addListener(AdAdapterEvent.TYPE, event -> adEvents.add(event.getType()));
        triton.getDispatcher().addListener(TritonAdapterEvent.TYPE, moduleEvents::add);
    }

    private String inlineVast(String mimeType) {
        StringBuilder tracking = new StringBuilder();
        for (String event : new String[] {"start", "firstQuartile", "midpoint", "thirdQuartile", "complete", "pause", "resume"}) {
            tracking.append("<Tracking event=\"").append(event).append("\"><![CDATA[").append(base).append('/').append(event).append("]]></Tracking>");
        }
        return "<VAST version=\"3.0\"><Ad id=\"1\"><InLine><AdSystem>Triton Digital</AdSystem>"
                + "<Impression>" + base + "/impression</Impression><Creatives><Creative><Linear>"
                + "<TrackingEvents>" + tracking + "</TrackingEvents><MediaFiles>"
                + "<MediaFile type=\"" + mimeType + "\">" + base + "/ad.mp3</MediaFile>"
                + "</MediaFiles></Linear></Creative></Creatives></InLine></Ad></VAST>";
    }

    private void await(BooleanSupplier done) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 5000; !done.getAsBoolean() && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(5);
        }
        assertTrue(done.getAsBoolean());
    }

    private List<AdAdapterEvent.Type> adEventsWithoutProgress() {
        return adEvents.stream().filter(type -> type != PROGRESS).collect(Collectors.toList());
    }

    @Test
    public void startPlaysAdAndSendsItsPixels() throws InterruptedException {
        pages.put("/vast", inlineVast("audio/mpeg"));
        newAdapter("/vast");

        adAdapter.start();
        await(() -> adEvents.contains(COMPLETED) && hits.contains("/complete"));

        assertEquals(List.of(AdAdapterEvent.Type.PREPARE, READY, STARTED, AdAdapterEvent.Type.ALMOST_COMPLETE, COMPLETED), adEventsWithoutProgress());
        assertTrue(adEvents.contains(PROGRESS));
        assertEquals(List.of(TritonAdapterEvent.Type.AD_LOADED, TritonAdapterEvent.Type.AD_PLAYER_PREPARE, TritonAdapterEvent.Type.AD_PLAYER_READY,
                        TritonAdapterEvent.Type.AD_PLAYER_PLAYING, TritonAdapterEvent.Type.AD_PLAYER_PROGRESS, TritonAdapterEvent.Type.AD_PLAYER_COMPLETE),
                moduleEvents.stream().map(TritonAdapterEvent::getType).distinct().collect(Collectors.toList()));
        assertTrue(hits.containsAll(List.of("/vast", "/impression", "/start", "/firstQuartile", "/midpoint", "/thirdQuartile", "/complete")));
        assertFalse(adAdapter.isActive());
    }

    @Test
    public void preloadedAdPlaysPausesResumesAndSkips() throws InterruptedException {
        pages.put("/vast", inlineVast("audio/mpeg"));
        newAdapter("/vast");

        adAdapter.preload();
        await(() -> adEvents.contains(READY));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertFalse(adEvents.contains(STARTED));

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
        newAdapter(null);
        adAdapter.start();
        assertEquals(List.of(FAILED), adEvents);
        assertEquals(TritonAdapterEvent.Type.AD_LOADED_ERROR, moduleEvents.get(0).getType());

        newAdapter("/missing");
        adAdapter.start();
        await(() -> !moduleEvents.isEmpty());
        assertEquals("Ad loading FAILED: " + AdLoader.debugErrorToStr(8003), moduleEvents.get(0).message);

        pages.put("/empty", "<VAST version=\"3.0\"><Error>" + base + "/noad</Error></VAST>");
        newAdapter("/empty");
        adAdapter.start();
        await(() -> hits.contains("/noad"));
        assertEquals(List.of(AdAdapterEvent.Type.PREPARE, NONE), adEvents);

        pages.put("/image", inlineVast("image/png"));
        newAdapter("/image");
        adAdapter.start();
        await(() -> adEvents.contains(FAILED));
        assertFalse(adAdapter.isPlaying());
    }

    @Test
    public void wrapperRedirectPlaysTheAdItPointsTo() throws InterruptedException {
        pages.put("/adman.example/vast", inlineVast("audio/mpeg"));
        pages.put("/wrapper", "<VAST version=\"3.0\"><Ad id=\"1\"><Wrapper><AdSystem>Triton Digital</AdSystem>"
                + "<VASTAdTagURI><![CDATA[" + base + "/adman.example/vast]]></VASTAdTagURI></Wrapper></Ad></VAST>");
        newAdapter("/wrapper");

        adAdapter.start();
        await(() -> adEvents.contains(COMPLETED));

        assertTrue(hits.containsAll(List.of("/wrapper", "/adman.example/vast", "/impression")));
    }

    @Test
    public void audioFocusLossPausesOrSkips() throws InterruptedException {
        pages.put("/vast", inlineVast("audio/mpeg"));
        newAdapter("/vast");
        Bundle parameters = new Bundle();
        parameters.putBoolean("adman.need_audio_focus", true);
        triton.setParameters(parameters);

        adAdapter.start();
        await(() -> adEvents.contains(STARTED));
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        AudioManager.OnAudioFocusChangeListener focusListener = shadowOf(audioManager).getLastAudioFocusRequest().listener;

        focusListener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        focusListener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);

        assertEquals(List.of(AdAdapterEvent.Type.PREPARE, READY, STARTED, PAUSE, SKIPPED), adEventsWithoutProgress());
        assertFalse(adAdapter.isActive());
    }
}
