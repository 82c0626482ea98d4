/*
 * Stand-in for Triton's VAST parser, which no registry serves: reads the first Ad of a VAST into
 * the bundle that TritonAdapter and the ads view read. A wrapper gives "VASTAdTagURI"; an inline
 * ad gives "mime_type" and "url" of its media file, "video_click_through_url",
 * "video_click_tracking_urls" and "banners", its companions (each "width", "height" and the
 * "url" of its resource).
 */
package com.tritondigital.ads;

import android.os.Bundle;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.InputStream;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilderFactory;

public class AdParser {

    /**
     * Null when the VAST holds no Ad.
     */
    public Bundle a(InputStream is) throws Exception {
        Element ad = first(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(is).getDocumentElement(), "Ad");
        if (ad == null) {
            return null;
        }

        Bundle bundle = new Bundle();
        putText(bundle, "VASTAdTagURI", first(ad, "VASTAdTagURI"));
        putText(bundle, "video_click_through_url", first(ad, "ClickThrough"));
        Element media = first(ad, "MediaFile");
        if (media != null) {
            bundle.putString("mime_type", media.getAttribute("type"));
            putText(bundle, "url", media);
        }

        ArrayList<String> clickTracking = new ArrayList<>();
        NodeList clicks = ad.getElementsByTagName("ClickTracking");
        for (int i = 0; i < clicks.getLength(); i++) {
            clickTracking.add(clicks.item(i).getTextContent().trim());
        }
        if (!clickTracking.isEmpty()) {
            bundle.putStringArrayList("video_click_tracking_urls", clickTracking);
        }

        ArrayList<Bundle> banners = new ArrayList<>();
        NodeList companions = ad.getElementsByTagName("Companion");
        for (int i = 0; i < companions.getLength(); i++) {
            Element companion = (Element) companions.item(i);
            Element resource = first(companion, "StaticResource");
            Bundle banner = new Bundle();
            banner.putInt("width", Integer.parseInt(companion.getAttribute("width")));
            banner.putInt("height", Integer.parseInt(companion.getAttribute("height")));
            putText(banner, "url", resource != null ? resource : first(companion, "IFrameResource"));
            banners.add(banner);
        }
        if (!banners.isEmpty()) {
            bundle.putParcelableArrayList("banners", banners);
        }
        return bundle;
    }

    private static Element first(Element parent, String name) {
        return (Element) parent.getElementsByTagName(name).item(0);
    }

    private static void putText(Bundle bundle, String key, Element element) {
        if (element != null) {
            bundle.putString(key, element.getTextContent().trim());
        }
    }
}
