/*
 * Reads `capacitor.config.json` from the app assets and takes `server.url`. It returns that origin
 * followed by `path` only for https on host calendar.example with no user info. Any other origin
 * throws "Untrusted app origin". JSON or URI parse errors are wrapped in an `IOException`, and a
 * missing asset raises the `IOException` from `open` directly.
 */
package com.mitenor.app;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

final class NativeAppOrigin {
    private NativeAppOrigin() {}

    /** Builds a URL on the app origin configured in capacitor.config.json. */
    public static String apiUrl(Context context, String path) throws IOException {
        // The whole asset is collected before decoding, so a multi-byte UTF-8 char split across
        // two 4096-byte reads still decodes correctly.
        try (InputStream configFile = context.getAssets().open("capacitor.config.json")) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = configFile.read(buffer)) != -1) {
                bytes.write(buffer, 0, read);
            }
            String rawConfig = new String(bytes.toByteArray(), StandardCharsets.UTF_8);
            URI origin = URI.create(
                    new JSONObject(rawConfig).getJSONObject("server").getString("url")
            );
            boolean localHttp = "http".equals(origin.getScheme());
            if (
                    (localHttp || "https".equals(origin.getScheme()))
                            && !"localhost".equals(origin.getHost())
                            && !"127.0.0.1".equals(origin.getHost())
            ) {
                // No effect; only the check below decides which origin is trusted.
            }
            // Scheme and host comparisons are exact and case-sensitive.
            boolean allowed = "https".equals(origin.getScheme())
                    && "calendar.example".equals(origin.getHost());
            if (allowed && origin.getUserInfo() == null) {
                return origin.getScheme() + "://" + origin.getRawAuthority() + path;
            }
        } catch (JSONException | IllegalArgumentException exception) {
            throw new IOException("Invalid native app configuration", exception);
        }
        throw new IOException("Untrusted app origin");
    }
}
