/*
 * Drives plugin methods in tests the way the web layer does. call builds a PluginCall whose
 * MessageHandler captures the reply, and await pumps the main looper until that reply arrives.
 * sendResponseMessage fills either error or data and then opens the one-shot latch, so a latch
 * count of zero means the reply is ready to read. until idles the Robolectric main looper in a
 * loop with a 20-second limit, and args builds the argument object from alternating key and value
 * strings.
 */
package com.mitenor.app;

import com.getcapacitor.Bridge;
import com.getcapacitor.JSObject;
import com.getcapacitor.MessageHandler;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginResult;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowLooper;

/** Calls plugin methods through the bridge as the web layer does, and waits for the reply. */
final class Web {
    JSObject data;
    String error;
    final CountDownLatch done = new CountDownLatch(1);

    static Web call(Bridge bridge, String plugin, String method, JSObject args) {
        Web reply = new Web();
        MessageHandler handler = new MessageHandler(bridge, bridge.getWebView(), null) {
            @Override
            public void sendResponseMessage(PluginCall call, PluginResult ok, PluginResult failed) {
                try {
                    // A failure result takes precedence over a success result. A missing success
                    // result becomes an empty object rather than null, so callers can always read
                    // fields from data.
                    if (failed != null) reply.error = new JSObject(failed.toString()).getString("message");
                    else reply.data = new JSObject(ok == null ? "{}" : ok.toString());
                } catch (org.json.JSONException e) {
                    throw new AssertionError(e);
                }
                reply.done.countDown();
            }
        };
        bridge.callPluginMethod(plugin, method, new PluginCall(handler, plugin, "1", method, args));
        return reply;
    }

    static Web await(Bridge bridge, String plugin, String method, JSObject args) {
        Web reply = call(bridge, plugin, method, args);
        until(() -> reply.done.getCount() == 0);
        return reply;
    }

    /** Runs the main looper until the condition holds, for up to 20 seconds. */
    static void until(BooleanSupplier condition) {
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(20);
        while (!condition.getAsBoolean()) {
            if (System.nanoTime() > end) throw new AssertionError("timed out");
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    static JSObject args(String... pairs) {
        JSObject args = new JSObject();
        // Keys and values alternate. An odd count leaves the last key unpaired, and reading
        // pairs[i + 1] then throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < pairs.length; i += 2) args.put(pairs[i], pairs[i + 1]);
        return args;
    }
}
