/*
 * Robolectric tests that drive SensoryAdapter through init and play and compare the exact sequence
 * of states its listener reports. Each test first writes a small model file and, where needed,
 * feeds input to SnsrSession's static microphone. tearDown resets the adapter, clears the
 * microphone and deletes the file.
 */
package com.pelrorio.adadapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sensory.speech.snsr.SnsrSession;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class SensoryAdapterTest {

    private static final File MODEL = new File("assets/models", "test-phrase.snsr");

    /**
     * Copy-on-write because states may be appended off the test thread while await reads the list.
     */
    private final List<SensoryAdapter.State> states = new CopyOnWriteArrayList<>();
    private SensoryAdapter adapter;

    @Before
    public void setUp() throws Exception {
        MODEL.getParentFile().mkdirs();
        Files.write(MODEL.toPath(), "Hello Radio\n".getBytes(StandardCharsets.UTF_8));
        adapter = new SensoryAdapter(states::add);
    }

    @After
    public void tearDown() {
        adapter.reset();
        // The microphone is static, so clearing it keeps one test's input from reaching the next.
        SnsrSession.setMicrophone(null);
        MODEL.delete();
    }

    /**
     * Polls until the state appears or ms pass, idling the main looper so that posted callbacks
     * run. On timeout it returns quietly and leaves the outcome to the assertions.
     */
    private void await(SensoryAdapter.State state, long ms) throws InterruptedException {
        for (long end = System.currentTimeMillis() + ms; !states.contains(state) && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    @Test
    public void heardPhraseIsDetected() throws InterruptedException {
        SnsrSession.setMicrophone(new ByteArrayInputStream("some talk\nsay hello radio now\n".getBytes(StandardCharsets.UTF_8)));
        adapter.init(1500, MODEL.getName());
        adapter.play();
        await(SensoryAdapter.State.DETECT_PHRASE, 1000);

        assertEquals(List.of(SensoryAdapter.State.READY, SensoryAdapter.State.STARTED, SensoryAdapter.State.DETECT_PHRASE), states);
        assertFalse(adapter.isActive());
    }

    @Test
    public void silenceTimesOutDetection() throws InterruptedException {
        adapter.init(1500, MODEL.getName());
        adapter.play();
        // states never holds null, so this waits the full 700 ms while still running main-looper
        // work.
        await(null, 700);
        adapter.rewind();
        await(SensoryAdapter.State.DETECT_PHRASE_TIMEOUT, 1500);

        assertEquals(List.of(SensoryAdapter.State.READY, SensoryAdapter.State.STARTED, SensoryAdapter.State.DETECT_PHRASE_TIMEOUT), states);
        assertFalse(adapter.isActive());
    }

    @Test
    public void nullModelChangesNothing() {
        // With a null model name, nothing is reported at all.
        adapter.init(1500, null);
        adapter.play();

        assertEquals(List.of(), states);
        assertFalse(adapter.isActive());
    }
}
