/*
 * Exposes `persist` to web code: it flushes the WebView's in-memory cookies to persistent storage.
 * The call resolves on success or is rejected with the caught exception.
 */
package com.mitenor.app;

import android.webkit.CookieManager;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Tells Android's cookie manager to persist the WebView's cookies.
 */
@CapacitorPlugin(name = "MitenorSession")
public class MitenorSessionPlugin extends Plugin {
    @PluginMethod
    public void persist(PluginCall call) {
        try {
            // Writes cookies now rather than waiting for the cookie manager's own timing.
            CookieManager.getInstance().flush();
            call.resolve();
        } catch (Exception e) {
            call.reject("Could not persist the app session", null, e);
        }
    }
}
