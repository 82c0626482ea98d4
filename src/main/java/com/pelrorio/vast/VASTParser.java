/*
 * Walks the DOM with a small path matcher, select, which follows child element names step by step,
 * and with texts, which trims the text of each match. parseDocument builds one model per matched
 * element, then fills adSystem and errors the same way for both kinds.
 */
package com.pelrorio.vast;

import com.pelrorio.vast.model.VASTAd;
import com.pelrorio.vast.model.VASTInline;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Reads the elements of a VAST document into models: an element holding an InLine becomes a
 * VASTInline, any other a VASTAd.
 */
public final class VASTParser {

    private VASTParser() {
    }

    public static List<VASTAd> parseDocument(Document document) {
        return parseDocument(document, "/VAST/Ad");
    }

    /**
     * The elements at an absolute path of element names, such as "/VAST/Ad" or "/VAST".
     */
    public static List<VASTAd> parseDocument(Document document, String path) {
        List<VASTAd> ads = new ArrayList<>();
        for (Node element : select(document, path)) {
            // Only the first InLine of an element is read.
            List<Node> inline = select(element, "InLine");
            VASTAd ad = inline.isEmpty() ? new VASTAd() : parseInline(inline.get(0));
            // Looks one level down, such as InLine/AdSystem or Wrapper/AdSystem. The first one
            // found wins, and the result is null if there is none.
            List<String> adSystems = texts(element, "*/AdSystem");
            ad.adSystem = adSystems.isEmpty() ? null : adSystems.get(0);
            // Error children of the element itself come first, then those one level below.
            ad.errors.addAll(texts(element, "Error"));
            ad.errors.addAll(texts(element, "*/Error"));
            ads.add(ad);
        }
        return ads;
    }

    private static VASTInline parseInline(Node inline) {
        VASTInline ad = new VASTInline();
        ad.impressions.addAll(texts(inline, "Impression"));
        for (Node tracking : select(inline, "Creatives/Creative/Linear/TrackingEvents/Tracking")) {
            String event = tracking.getAttributes().getNamedItem("event").getNodeValue();
            // Repeated events append to the same list, keeping document order; the text is
            // trimmed.
            ad.trackingEvents.computeIfAbsent(event, e -> new ArrayList<>()).add(tracking.getTextContent().trim());
        }
        return ad;
    }

    /**
     * The elements reached from a node through a path of child element names; "*" matches any.
     */
    private static List<Node> select(Node from, String path) {
        List<Node> nodes = Collections.singletonList(from);
        for (String name : path.split("/")) {
            // A leading "/" gives an empty first segment. So "/VAST/Ad" from the document first
            // matches the root VAST element, then its Ad children.
            if (name.isEmpty()) {
                continue;
            }
            List<Node> children = new ArrayList<>();
            for (Node node : nodes) {
                for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
                    // Only element nodes count, and names must equal getNodeName exactly, so a
                    // prefixed "v:Ad" does not match "Ad".
                    if (child.getNodeType() == Node.ELEMENT_NODE && (name.equals("*") || name.equals(child.getNodeName()))) {
                        children.add(child);
                    }
                }
            }
            nodes = children;
        }
        return nodes;
    }

    private static List<String> texts(Node from, String path) {
        List<String> texts = new ArrayList<>();
        for (Node node : select(from, path)) {
            // getTextContent joins all descendant text, CDATA included.
            texts.add(node.getTextContent().trim());
        }
        return texts;
    }
}
