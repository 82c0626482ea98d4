/*
 * Stand-in for Sensory's speech engine session and the microphone it hears, which no registry
 * serves. The model is a text file holding the phrase to spot. The microphone hears lines of text
 * from the stream given to setMicrophone (a test's call only); unset, it hears silence. The phrase
 * is spotted when a heard line contains it, ignoring case.
 */
package com.sensory.speech.snsr;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Locale;

public class SnsrSession {

    private static volatile BufferedReader microphone;

    private String phrase;
    private String result;
    private volatile boolean stopped;

    public static void setMicrophone(InputStream in) {
        microphone = in == null ? null : new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
    }

    public SnsrSession load(String modelPath) throws IOException {
        phrase = new String(Files.readAllBytes(Paths.get(modelPath)), StandardCharsets.UTF_8).trim().toLowerCase(Locale.ROOT);
        return this;
    }

    /**
     * Listens until the phrase is heard (OK, getResult() holds the line), timeoutMs has passed
     * (TIMED_OUT) or stop() is called (STOP).
     */
    public SnsrRC run(long timeoutMs) throws IOException {
        long deadline = System.currentTimeMillis() + timeoutMs;
        while (!stopped) {
            BufferedReader mic = microphone;
            String line = mic != null && mic.ready() ? mic.readLine() : null;
            if (line != null && line.toLowerCase(Locale.ROOT).contains(phrase)) {
                result = line;
                return SnsrRC.OK;
            }
            if (System.currentTimeMillis() >= deadline) {
                return SnsrRC.TIMED_OUT;
            }
            if (line == null) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    break;
                }
            }
        }
        return SnsrRC.STOP;
    }

    public String getResult() {
        return result;
    }

    public void stop() {
        stopped = true;
    }
}
