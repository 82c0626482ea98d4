/*
 * Tests SilencePlayer as these tests use it: play runs silence for the first constructor argument
 * in ms and reports progress every second argument in ms. player() records state changes and the
 * complete call in one list, so their order relative to each other is checked; progress goes in a
 * second list as "current/total" strings. Both lists are copy-on-write because the player calls
 * its listeners while the test thread sleeps and reads them.
 */
package com.pelrorio.adadapter.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class SilencePlayerTest {

    private final List<Object> heard = new CopyOnWriteArrayList<>();
    private final List<String> progress = new CopyOnWriteArrayList<>();

    private SilencePlayer player(long interval, long period) {
        SilencePlayer player = new SilencePlayer(interval, period);
        player.setStateListener(heard::add);
        player.setProgressListener((current, total) -> progress.add(current + "/" + total));
        player.setCompleteListener(() -> heard.add("complete"));
        return player;
    }

    private void awaitComplete() throws InterruptedException {
        // Waits up to 300 rounds of 10 ms, about 3 s, without asserting; the asserts that follow
        // fail if completion never came.
        for (int i = 0; i < 300 && !heard.contains("complete"); i++) {
            Thread.sleep(10);
        }
    }

    @Test
    public void playsToTheEndAndResumesAfterPause() throws InterruptedException {
        // With 800 ms in steps of 200, play ends after four progress reports.
        SilencePlayer player = player(800, 200);
        player.play();
        Thread.sleep(300);
        player.pause();
        // Pausing after about 300 ms, the position must not move during the next 300 ms of sleep.
        int position = player.getPosition();
        Thread.sleep(300);
        assertEquals(position, player.getPosition());
        assertEquals(SilencePlayer.State.PAUSED, player.getState());

        player.play();
        awaitComplete();

        assertEquals(List.of(SilencePlayer.State.PLAYING, SilencePlayer.State.PAUSED, SilencePlayer.State.PLAYING,
                SilencePlayer.State.STOPPED, "complete"), heard);
        // The count carries on from 200 after the pause instead of starting over, and 800/800
        // comes before STOPPED and complete.
        assertEquals(List.of("200/800", "400/800", "600/800", "800/800"), progress);
    }

    @Test
    public void periodNotBelowIntervalIsAnError() throws InterruptedException {
        // A period equal to the total puts the player in ERROR on play, with no PLAYING, no
        // progress and no completion.
        SilencePlayer player = player(500, 500);
        player.play();
        Thread.sleep(100);

        assertEquals(List.of(SilencePlayer.State.ERROR), heard);
        assertEquals(SilencePlayer.State.ERROR, player.getState());
    }
}
