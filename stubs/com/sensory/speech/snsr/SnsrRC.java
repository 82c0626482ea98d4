/*
 * Stand-in for Sensory's speech engine result codes, which no registry serves: only the codes
 * PhraseSpot and SensoryAdapter use.
 */
package com.sensory.speech.snsr;

public enum SnsrRC {
    OK,
    ERROR,
    STOP,
    TIMED_OUT
}
