/*
 * Sends JSON requests to the web app's origin and wraps each answer in a Reply. The origin is read
 * once from the bundled Capacitor config and kept in a static field, so every later request, and
 * the cookie lookup, uses that same value. request builds each URL from the origin, sets the user
 * agent and an optional bearer token, and turns any thrown exception into status 0 with no body.
 */
package com.wellevio.shop;

import android.content.Context;
import android.os.Build;
import android.webkit.CookieManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * JSON requests against the web app's origin.
 */
public final class Api {

    /**
     * ok() needs a 2xx status, a non-null body and a body "ok" that is not false. A 2xx body
     * without an "ok" field counts as success; status 0 never does.
     */
    public static final class Reply {
        public final int status;
        public final JSONObject body;   // may be null
        Reply(int status, JSONObject body) { this.status = status; this.body = body; }
        public boolean ok() {
            return status >= 200 && status < 300
                && body != null && body.optBoolean("ok", true);
        }
    }

    private static String origin;

    /** The web app's origin, read from the bundled Capacitor config.
     *  Falls back to a default if the file or URL is missing or invalid. */
    public static synchronized String origin(Context ctx) {
        // The first result is cached, the fallback included, so the config is not reread and any
        // later context gets the same value.
        if (origin != null) return origin;
        String url = "";
        try (InputStream in = ctx.getAssets().open("capacitor.config.json")) {
            JSONObject cfg = new JSONObject(new String(readAll(in), StandardCharsets.UTF_8));
            JSONObject server = cfg.optJSONObject("server");
            if (server != null) url = server.optString("url", "");
        } catch (Exception ignored) {}
        // Used when the config has no server URL or the URL does not parse.
        String result = "https://www.shop.example";
        if (!url.isEmpty()) {
            try {
                URL u = new URL(url);
                result = u.getProtocol() + "://" + u.getHost()
                    + (u.getPort() > 0 ? ":" + u.getPort() : "");
            } catch (Exception ignored) {}
        }
        origin = result;
        return origin;
    }

    public static String userAgent() {
        return "ShopAppAndroid/1.0.0"
            + " (Android " + Build.VERSION.RELEASE + ")";
    }

    /** Cookies the web layer holds for the origin, or null. */
    public static String cookies(Context ctx) {
        try {
            CookieManager cm = CookieManager.getInstance();
            return cm.getCookie(origin(ctx));
        } catch (Exception e) {
            return null;
        }
    }

    /** POST a JSON body to `path` on the web origin, with an optional
     *  bearer token. Failure comes back as status 0. */
    public static Reply post(Context ctx, String path, JSONObject body, String bearer) {
        return request(ctx, "POST", path, body, bearer, 15000);
    }

    public static Reply get(Context ctx, String path) {
        return request(ctx, "GET", path, null, null, 15000);
    }

    static Reply request(Context ctx, String method, String path,
                         JSONObject body, String bearer, int timeout) {
        HttpURLConnection conn = null;
        try {
            // The path is appended as is, so callers pass it with a leading "/".
            conn = (HttpURLConnection) new URL(origin(ctx) + path).openConnection();
            conn.setRequestMethod(method);
            conn.setConnectTimeout(timeout);
            conn.setReadTimeout(timeout);
            conn.setUseCaches(false);
            conn.setRequestProperty("User-Agent", userAgent());
            conn.setRequestProperty("Accept", "application/json");
            if (bearer != null) {
                conn.setRequestProperty("Authorization", "Bearer " + bearer);
            }

            if (body != null) {
                byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/json");
                // Sends the body with a known length instead of buffering it first.
                conn.setFixedLengthStreamingMode(bytes.length);
                try (OutputStream os = conn.getOutputStream()) { os.write(bytes); }
            }

            int status = conn.getResponseCode();
            // Statuses of 400 and up carry their body on the error stream, which can be null.
            InputStream stream = status >= 400
                ? conn.getErrorStream() : conn.getInputStream();
            JSONObject json = null;
            if (stream != null) {
                try (InputStream s = stream) {
                    String text = new String(readAll(s), StandardCharsets.UTF_8);
                    // Only text starting with "{" is parsed; an empty body, an array or leading
                    // whitespace leaves json null. Malformed JSON throws and comes back as status
                    // 0 even though the server answered.
                    if (text.startsWith("{")) json = new JSONObject(text);
                }
            }
            return new Reply(status, json);
        } catch (Exception e) {
            return new Reply(0, null);  // no usable answer from the server
        } finally {
            // Runs on success and failure alike, so no connection is left open.
            if (conn != null) conn.disconnect();
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        return out.toByteArray();
    }
}
