/*
 * Serves the bundled web UI from the app's assets to a WebView by intercepting requests to allowed
 * HTTPS origins. intercept() first asks HostedNavigation whether the URL's origin is accepted.
 * Top-level GET navigations to any non-local path get the bundled index.html, so the page's own
 * routing handles the path. Paths on the local allowlist are checked by isSafeAssetPath and
 * streamed from the "public/" asset folder with a MIME type from their suffix. All other requests
 * return null, and the WebView loads them itself.
 */
package com.alnezo.aryaledger;

import android.content.res.AssetManager;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

final class BundledUi {
    /**
     * Used only by asset() to open files under "public/".
     */
    private final AssetManager assets;

    BundledUi(AssetManager assets) {
        this.assets = assets;
    }

    /**
     * Decides which paths are answered from bundled assets: anything under "/assets/", plus a
     * fixed set of exact root files. A null path is never local.
     */
    static boolean isLocalResource(String path) {
        return path != null
                && (path.startsWith("/assets/")
                || path.equals("/app-icon.png")
                || path.equals("/app-icon.svg")
                || path.equals("/favicon.ico")
                || path.equals("/dashboard-preview.png")
                || path.equals("/company-logo.jpg")
                || path.equals("/version.json"));
    }

    /**
     * Rejects backslashes and empty, "." or ".." segments, so a path cannot climb out of
     * "public/". For example, "/assets/../x" splits into "assets", "..", "x" and fails.
     */
    static boolean isSafeAssetPath(String path) {
        if (path == null
                || !path.startsWith("/")
                || path.contains("\\")
                || path.contains("//")) {
            return false;
        }
        String[] segments = path.substring(1).split("/");
        for (String segment : segments) {
            if (segment.isEmpty()
                    || segment.equals(".")
                    || segment.equals("..")) {
                return false;
            }
        }
        return true;
    }

    /**
     * A null result lets the WebView fetch the request over the network; a response object
     * replaces that fetch.
     */
    WebResourceResponse intercept(WebResourceRequest request) {
        Uri uri = request.getUrl();
        if (!HostedNavigation.isAllowedHttpsUrl(uri.toString())) {
            return null;
        }
        String path = uri.getPath();
        boolean get = "GET".equalsIgnoreCase(request.getMethod());
        // A main-frame GET to "/dashboard" is not on the local list, so it gets index.html with
        // status 200 rather than a 404.
        if (get && request.isForMainFrame() && !isLocalResource(path)) {
            return asset("public/index.html", "text/html");
        }
        // Non-local subresources, such as API calls, are left to the network.
        if (!isLocalResource(path)) return null;
        // Local paths accept only GET; a POST to "/version.json" or an unsafe path gets an empty
        // 403.
        if (!get || !isSafeAssetPath(path)) {
            return error(403);
        }
        // Drops the leading slash: "/assets/app.js" opens "public/assets/app.js" as
        // text/javascript.
        String relativePath = path.substring(1);
        return asset("public/" + relativePath, mimeType(relativePath));
    }

    /**
     * The opened stream is handed to the WebView response, which reads it. A missing asset becomes
     * a 404. index.html and version.json are sent with no-store so a new build is picked up; every
     * other file is cached as immutable for a year.
     */
    private WebResourceResponse asset(String path, String mimeType) {
        try {
            InputStream stream = assets.open(path, AssetManager.ACCESS_STREAMING);
            Map<String, String> headers = new HashMap<>();
            headers.put("X-Content-Type-Options", "nosniff");
            headers.put("Cache-Control",
                    (path.endsWith("/index.html") || path.endsWith("/version.json"))
                            ? "no-store"
                            : "public, max-age=31536000, immutable"
            );
            return new WebResourceResponse(mimeType, "UTF-8", 200, "OK", headers, stream);
        } catch (IOException error) {
            return error(404);
        }
    }

    /**
     * Empty body with a fixed reason phrase: "Asset not bundled" for 404 and "Blocked" for any
     * other status, which is 403 here.
     */
    private static WebResourceResponse error(int status) {
        return new WebResourceResponse(
                "text/plain",
                "UTF-8",
                status,
                status == 404 ? "Asset not bundled" : "Blocked",
                Collections.emptyMap(),
                new ByteArrayInputStream(new byte[0])
        );
    }

    /**
     * Suffix checks are case-sensitive, so "logo.PNG" falls through to application/octet-stream.
     */
    private static String mimeType(String path) {
        if (path.endsWith(".js")) return "text/javascript";
        if (path.endsWith(".css")) return "text/css";
        if (path.endsWith(".json")) return "application/json";
        if (path.endsWith(".svg")) return "image/svg+xml";
        if (path.endsWith(".png")) return "image/png";
        if (path.endsWith(".jpg") || path.endsWith(".jpeg")) return "image/jpeg";
        if (path.endsWith(".ico")) return "image/x-icon";
        if (path.endsWith(".woff2")) return "font/woff2";
        if (path.endsWith(".woff")) return "font/woff";
        return "application/octet-stream";
    }
}
