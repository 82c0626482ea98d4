/*
 * Gives its subclasses a loopback HTTP server and helpers to build an adapter, write VAST and
 * wait. The server answers each request with the string stored in pages under its path, and
 * records that path in hits. setUp runs before each test and binds a port the OS picks, so base is
 * known only after the server starts; inlineVast and newAdapter both read base. A test therefore
 * puts its pages, calls newAdapter, starts the adapter and waits with await.
 */
package com.pelrorio.adadapter.triton;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.pelrorio.adadapter.AdAdapter;
import com.pelrorio.adadapter.AdAdapterEvent;
import com.sun.net.httpserver.HttpServer;
import com.tritondigital.ads.AdRequestBuilder;

import org.junit.After;
import org.junit.Before;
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

/**
 * A local ad server and tracking endpoint on 127.0.0.1 for the tests of TritonAdapter and of the
 * views that show its ads.
 */
public abstract class AdServerTest {

    /**
     * Maps a request path, without its query, to a response body. It is concurrent because the
     * server thread reads it while the test thread writes it.
     */
    protected final Map<String, String> pages = new ConcurrentHashMap<>();
    /**
     * Holds every requested path in arrival order, including those that got a 404. It is a
     * copy-on-write list because the server thread appends to it while test threads read it.
     */
    protected final List<String> hits = new CopyOnWriteArrayList<>();
    /**
     * Holds only the current adapter's events, since newAdapter clears this list and moduleEvents.
     */
    protected final List<AdAdapterEvent.Type> adEvents = new CopyOnWriteArrayList<>();
    protected final List<TritonAdapterEvent> moduleEvents = new CopyOnWriteArrayList<>();
    /**
     * Not final: a test may replace it before newAdapter, which hands it to the TritonAdapter.
     */
    protected Context context = RuntimeEnvironment.getApplication();
    protected HttpServer server;
    protected String base;
    protected AdAdapter adAdapter;
    protected TritonAdapter triton;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the OS choose a free port, and a backlog of 0 takes the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // The path is recorded before the lookup, so a path with no page still shows up in
            // hits.
            hits.add(exchange.getRequestURI().getPath());
            String page = pages.get(exchange.getRequestURI().getPath());
            byte[] body = page == null ? new byte[0] : page.getBytes(StandardCharsets.UTF_8);
            // A length of -1 means no body. A missing page and an empty page both send none, and
            // only the status tells them apart: 404 for missing, 200 for empty.
            exchange.sendResponseHeaders(page == null ? 404 : 200, body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        // Robolectric's media player cannot decode audio, so this registers base/ad.mp3 as 2000 ms
        // long with no preparation delay, which the shadow needs before it will play that URL.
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
    protected void newAdapter(String requestPath) {
        // Clearing lets one test build several adapters in turn and check only the latest one's
        // events; hits is deliberately kept, so it spans them all.
        adEvents.clear();
        moduleEvents.clear();
        adAdapter = new AdAdapter();
        // The module shares adAdapter's dispatcher, so its AdAdapterEvents reach the listener
        // added below.
        triton = new TritonAdapter(context, adAdapter.getDispatcher());
        adAdapter.addModule(triton);
        if (requestPath != null) {
            // With no request set, start fails at once; loadFailuresAreReported checks this with a
            // null path.
            triton.updateRequest(new AdRequestBuilder().setHost(base + requestPath));
        }
        adAdapter.getDispatcher().addListener(AdAdapterEvent.TYPE, event -> adEvents.add(event.getType()));
        triton.getDispatcher().addListener(TritonAdapterEvent.TYPE, moduleEvents::add);
    }

    /**
     * An inline ad with every linear tracking event; videoClicks goes in its Linear and companions
     * after it, among the Creatives.
     */
    protected String inlineVast(String mimeType, String videoClicks, String companions) {
        StringBuilder tracking = new StringBuilder();
        // Every event gets its own pixel path, such as base/midpoint, so a test can tell from hits
        // which ones fired.
        for (String event : new String[] {"start", "firstQuartile", "midpoint", "thirdQuartile", "complete", "pause", "resume"}) {
            tracking.append("<Tracking event=\"").append(event).append("\"><![CDATA[").append(base).append('/').append(event).append("]]></Tracking>");
        }
        // The MediaFile always points to ad.mp3, the one source the media shadow knows; only the
        // declared type changes. An image/png type, for example, makes the adapter fail rather
        // than play.
        return "<VAST version=\"3.0\"><Ad id=\"1\"><InLine><AdSystem>Triton Digital</AdSystem>"
                + "<Impression>" + base + "/impression</Impression><Creatives><Creative><Linear>"
                + "<TrackingEvents>" + tracking + "</TrackingEvents><MediaFiles>"
                + "<MediaFile type=\"" + mimeType + "\">" + base + "/ad.mp3</MediaFile>"
                + "</MediaFiles>" + videoClicks + "</Linear></Creative>" + companions + "</Creatives></InLine></Ad></VAST>";
    }

    protected void await(BooleanSupplier done) throws InterruptedException {
        // Waits at most 5 s of wall time. Each round advances the main looper by 50 ms of
        // simulated time, then sleeps 5 ms so the server and loader threads can progress.
        for (long end = System.currentTimeMillis() + 5000; !done.getAsBoolean() && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(5);
        }
        // Checking once more makes a timeout fail the test rather than fall through silently.
        assertTrue(done.getAsBoolean());
    }
}
