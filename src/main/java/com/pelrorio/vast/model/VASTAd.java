/*
 * Filled by VASTParser; adSystem stays null when no child names one.
 */
package com.pelrorio.vast.model;

import java.util.ArrayList;
import java.util.List;

/**
 * One element of a VAST document (an Ad, or the VAST root): the AdSystem it names, if any, and
 * its Error pixels.
 */
public class VASTAd {
    public String adSystem;
    public final List<String> errors = new ArrayList<>();
}
