/*
 * Stand-in for Triton's ad loader, which no registry serves: only the text of the error codes
 * TritonAdapter reports.
 */
package com.tritondigital.ads;

public final class AdLoader {

    private AdLoader() {
    }

    public static String debugErrorToStr(int error) {
        switch (error) {
            case 8001:
                return "Unknown host";
            case 8003:
                return "Download failed";
            case 8004:
                return "Nothing downloaded";
            default:
                return "Error " + error;
        }
    }
}
