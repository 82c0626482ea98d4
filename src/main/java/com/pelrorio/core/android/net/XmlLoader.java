/*
 * Static helpers that turn a response stream into a DOM Document or a byte array.
 */
package com.pelrorio.core.android.net;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

/**
 * Reads a downloaded stream into bytes or into a DOM Document. The stream is not closed.
 */
public final class XmlLoader {

    private XmlLoader() {
    }

    public static Document extractDocument(InputStream is) throws ParserConfigurationException, SAXException, IOException {
        // A default factory is used, so parsing is not namespace-aware and node names keep any
        // prefix.
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(is);
    }

    public static byte[] toByteArray(InputStream is) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // Copies in 4096-byte chunks until the end of the stream; the whole body is held in
        // memory.
        for (int read; (read = is.read(buffer)) != -1; ) {
            out.write(buffer, 0, read);
        }
        return out.toByteArray();
    }
}
