/*
 * Stand-in for Triton's ad-request builder, which no registry serves: the app sets the ad
 * server's address and query parameters, and build() joins them into the request URL.
 */
package com.tritondigital.ads;

import android.net.Uri;

import java.util.LinkedHashMap;
import java.util.Map;

public class AdRequestBuilder {

    private String host;
    private final Map<String, String> queryParameters = new LinkedHashMap<>();

    public AdRequestBuilder setHost(String host) {
        this.host = host;
        return this;
    }

    public AdRequestBuilder addQueryParameter(String name, String value) {
        queryParameters.put(name, value);
        return this;
    }

    public String build() {
        if (host == null || host.isEmpty()) {
            throw new IllegalArgumentException("No ad server address");
        }
        Uri.Builder uri = Uri.parse(host).buildUpon();
        for (Map.Entry<String, String> parameter : queryParameters.entrySet()) {
            uri.appendQueryParameter(parameter.getKey(), parameter.getValue());
        }
        return uri.build().toString();
    }
}
