/*
 * Each start() loads and runs the shared SnsrSession on a new thread named TAG, then hands the
 * outcome to whichever listener is set at that moment. stop() acts on the same session from the
 * caller's thread.
 */
package com.pelrorio.adadapter.sensory;

import android.util.Log;

import com.sensory.speech.snsr.SnsrRC;
import com.sensory.speech.snsr.SnsrSession;

/**
 * Spots the phrase of the model at modelPath on a thread of its own. The listener hears onResult
 * with the heard text, or onEvent with TIMED_OUT, STOP (after stop()) or ERROR (model not loaded).
 * A listener detached before the end hears nothing.
 */
public class PhraseSpot {
    private static final String TAG = PhraseSpot.class.getSimpleName();

    public interface EventListener {
        void onEvent(SnsrSession s, String e_string, SnsrRC e_rc);

        void onNLUEvent(String s_name, String s_value);

        void onChangeProgress(double position, double duration);

        void onResult(String text);
    }

    private final String modelPath;
    private final double timeoutMs;
    private final SnsrSession session = new SnsrSession();
    /**
     * volatile because it is set from the caller's thread and read on the worker thread.
     */
    private volatile EventListener eventListener;

    public PhraseSpot(String modelPath, double timeoutMs) {
        this.modelPath = modelPath;
        this.timeoutMs = timeoutMs;
    }

    public void setEventListener(EventListener listener) {
        this.eventListener = listener;
    }

    public void start() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                SnsrRC rc;
                String message;
                try {
                    // The timeout is truncated to a whole number, so 1500.9 becomes 1500.
                    rc = session.load(modelPath).run((long) timeoutMs);
                    message = rc.name();
                } catch (Exception ex) {
                    Log.e(TAG, "Session failed: " + modelPath, ex);
                    rc = SnsrRC.ERROR;
                    message = ex.toString();
                }

                // Read once, so a listener cleared between the null check and the call cannot
                // cause a NullPointerException.
                EventListener listener = eventListener;
                if (listener == null) {
                    return;
                }
                if (rc == SnsrRC.OK) {
                    listener.onResult(session.getResult());
                } else {
                    listener.onEvent(session, message, rc);
                }
            }
        }, TAG).start();
    }

    public void stop() {
        session.stop();
    }
}
