/*
 * Static helper that launches a view Intent for a URL.
 */
package com.pelrorio.adman;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public final class ActionUtil {

    private ActionUtil() {
    }

    /**
     * Opens the URL in whatever app views it, such as a browser.
     */
    public static void openUrl(Context context, String url) {
        // Throws ActivityNotFoundException when no app can handle the URI; nothing here catches
        // it.
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }
}
