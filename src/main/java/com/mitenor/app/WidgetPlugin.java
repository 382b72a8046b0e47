package com.mitenor.app;

import android.content.Context;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.UUID;

/**
 * Capacitor bridge for the native widget: activation, deactivation and the
 * stable device id.
 */
@CapacitorPlugin(name = "Widget")
public class WidgetPlugin extends Plugin {

  /** Returns the stored device id, creating and storing a new one if none exists. */
  private static String ensureDeviceId(Context ctx) {
    String id = EncryptedPrefs.get(ctx, EncryptedPrefsKeys.DEVICE_ID);
    // A null id means none is stored yet. The new id is persisted so that every later call returns
    // the same value.
    if (id == null) {
      id = UUID.randomUUID().toString();
      EncryptedPrefs.put(ctx, EncryptedPrefsKeys.DEVICE_ID, id);
    }
    return id;
  }

  /**
   * Activate the widget with a token. Persists token, schedules sync, pushes an
   * immediate fetch.
   */
  @PluginMethod
  public void activate(PluginCall call) {
    String token = call.getString("token", null);
    call.getString("deviceHint", "Android");
    // An empty token is rejected just like a missing one, before anything is stored or scheduled.
    if (token == null || token.isEmpty()) {
      call.reject("token is required");
      return;
    }
    Context ctx = getContext();
    // Creates the device id on first activation. The returned value is not needed here.
    ensureDeviceId(ctx);
    // The token is stored before scheduling because WidgetSyncWorker returns failure when no token
    // is stored.
    EncryptedPrefs.put(ctx, EncryptedPrefsKeys.TOKEN, token);
    WidgetSyncManager.schedule(ctx);
    WidgetSyncManager.syncNow(ctx);
    call.resolve();
  }

  /**
   * Deactivate the widget: clear the token, cancel sync and clear the cache.
   */
  @PluginMethod
  public void deactivate(PluginCall call) {
    Context ctx = getContext();
    // With the token removed, any sync that starts after this point finds no token and returns
    // failure instead of refilling the cache.
    EncryptedPrefs.remove(ctx, EncryptedPrefsKeys.TOKEN);
    WidgetSyncManager.cancel(ctx);
    WidgetCache.clear(ctx);
    call.resolve();
  }

  /** Returns the stable device id to the web layer. */
  @PluginMethod
  public void getDeviceId(PluginCall call) {
    Context ctx = getContext();
    String id = ensureDeviceId(ctx);
    JSObject ret = new JSObject();
    ret.put("deviceId", id);
    call.resolve(ret);
  }
}
