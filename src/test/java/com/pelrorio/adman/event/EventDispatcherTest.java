/*
 * Checks EventDispatcher's contract. Listeners are registered under an event TYPE, so a dispatch
 * reaches only listeners of that event's type, and it stops reaching a listener once that listener
 * is removed. A listener may also remove itself during a dispatch without upsetting the others.
 */
package com.pelrorio.adman.event;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.pelrorio.adadapter.AdAdapterEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class EventDispatcherTest {

    @Test
    public void listenerHearsEventsOfItsTypeUntilRemoved() {
        EventDispatcher dispatcher = new EventDispatcher();
        List<AdAdapterEvent> heard = new ArrayList<>();
        // The listener is kept in one variable because each evaluation of heard::add makes a new
        // object, and removeListener must be given the same one.
        AdAdapterEvent.Listener listener = heard::add;
        List<ControlEvent> controls = new ArrayList<>();
        dispatcher.addListener(AdAdapterEvent.TYPE, listener);
        // This ControlEvent listener must hear nothing from an AdAdapterEvent dispatch.
        dispatcher.addListener(ControlEvent.TYPE, controls::add);

        dispatcher.dispatch(new AdAdapterEvent(AdAdapterEvent.Type.STARTED, "sender", "message"));

        assertEquals(1, heard.size());
        assertSame(AdAdapterEvent.Type.STARTED, heard.get(0).getType());
        assertEquals("sender", heard.get(0).sender);
        assertEquals("message", heard.get(0).message);
        assertEquals(0, controls.size());

        dispatcher.removeListener(AdAdapterEvent.TYPE, listener);
        dispatcher.dispatch(new AdAdapterEvent(AdAdapterEvent.Type.COMPLETED, "sender"));
        assertEquals(1, heard.size());
    }

    @Test
    public void listenerMayRemoveItselfWhileCalled() {
        EventDispatcher dispatcher = new EventDispatcher();
        List<String> heard = new ArrayList<>();
        // An anonymous class is used so that this names the listener itself when it removes
        // itself.
        dispatcher.addListener(AdAdapterEvent.TYPE, new AdAdapterEvent.Listener() {
            @Override
            public void onAdAdapterEvent(AdAdapterEvent event) {
                heard.add("once");
                dispatcher.removeListener(AdAdapterEvent.TYPE, this);
            }
        });
        dispatcher.addListener(AdAdapterEvent.TYPE, event -> heard.add("always"));

        dispatcher.dispatch(new AdAdapterEvent(AdAdapterEvent.Type.PLAY, "sender"));
        dispatcher.dispatch(new AdAdapterEvent(AdAdapterEvent.Type.PAUSE, "sender"));

        // In the first dispatch, "once" precedes "always" in registration order; the second
        // dispatch reaches only the remaining listener.
        assertEquals(List.of("once", "always", "always"), heard);
    }
}
