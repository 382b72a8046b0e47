/*
 * Wraps the push-notifications plugin behind a check for a `google_app_id` string resource.
 * `register` is rejected and `unregister` succeeds as a no-op when the resource is absent.
 * `isAvailable` reports whether it is present.
 */
package com.mitenor.app;

import com.capacitorjs.plugins.pushnotifications.PushNotificationsPlugin;
import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Push notifications that only register when the google_app_id string
 * resource exists in this build.
 */
@CapacitorPlugin(name = "PushNotifications")
public class SafePushNotificationsPlugin extends PushNotificationsPlugin {
    private boolean isFirebaseReady() {
        // The lookup by name at runtime lets builds without the resource compile. `getIdentifier`
        // returns 0 when no such resource exists.
        int appIdRes = getContext().getResources()
            .getIdentifier("google_app_id", "string", getContext().getPackageName());
        return appIdRes != 0;
    }

    @Override
    @PluginMethod
    public void register(PluginCall call) {
        if (!isFirebaseReady()) {
            call.reject("Firebase is not configured in this app build");
            return;
        }
        super.register(call);
    }

    @PluginMethod
    public void isAvailable(PluginCall call) {
        JSObject result = new JSObject();
        result.put("available", isFirebaseReady());
        call.resolve(result);
    }

    @Override
    @PluginMethod
    public void unregister(PluginCall call) {
        // Nothing can have been registered without the resource, so this resolves successfully.
        if (!isFirebaseReady()) {
            call.resolve();
            return;
        }
        super.unregister(call);
    }
}
