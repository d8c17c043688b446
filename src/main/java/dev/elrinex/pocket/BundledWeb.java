/*
 * Answers WebView requests from the app's assets/web folder, and returns null whenever the WebView
 * should load from the network instead.
 */
package dev.elrinex.pocket;

import android.content.res.AssetManager;
import android.webkit.WebResourceResponse;

import java.io.IOException;
import java.net.URLConnection;

/** The app's bundled copy of the site, under assets/web, for when the site can't be reached. */
final class BundledWeb {
    private BundledWeb() {}
    /** "/" gets the bundled home page only when home is set; null lets the WebView load from the network. */
    static WebResourceResponse response(AssetManager assets, String path, boolean home) {
        // An empty path counts as "/", which maps to "/index.html" only in the home case.
        if (path == null || path.isEmpty() || "/".equals(path)) { if (!home) return null; path = "/index.html"; }
        String mime = URLConnection.guessContentTypeFromName(path);
        // A path with no asset makes open throw, so it gives null and the WebView fetches it.
        try { return new WebResourceResponse(mime == null ? "application/octet-stream" : mime, "UTF-8", assets.open("web" + path)); } catch (IOException missing) { return null; }
    }
}
