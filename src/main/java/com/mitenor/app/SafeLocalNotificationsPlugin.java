/*
 * Replaces the local-notifications plugin's permission methods. The state reported to web code
 * comes from `NotificationManager` and, on Android 13+, the POST_NOTIFICATIONS runtime permission.
 * Requests go through an activity-result launcher registered in `load`. At most one request call
 * is pending at a time, and it is resolved once the result arrives.
 */
package com.mitenor.app;

import android.Manifest;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;

import com.capacitorjs.plugins.localnotifications.LocalNotificationsPlugin;
import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "LocalNotifications")
public class SafeLocalNotificationsPlugin extends LocalNotificationsPlugin {

    /**
     * Null until `load` has run.
     */
    private ActivityResultLauncher<String> notificationPermission;
    /**
     * The single call waiting for the permission dialog. It is cleared as soon as the result
     * arrives.
     */
    private PluginCall pendingPermission;

    /**
     * Check order matters: notifications switched off report "denied" before the Android 13
     * runtime permission is consulted, which would report "prompt".
     */
    private String displayPermission() {
        Context context = getContext();
        if (context == null) return "prompt";

        // `areNotificationsEnabled` exists only from API 24, so older devices report "granted".
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            return "granted";
        }

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null || !manager.areNotificationsEnabled()) {
            return "denied";
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !hasPostNotifications()) {
            return "prompt";
        }
        return "granted";
    }

    private boolean hasPostNotifications() {
        Context context = getContext();
        return context != null
                && ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED;
    }

    private void onPermissionResult(Boolean granted) {
        // The pending call is cleared before resolving, so a new request can start. A result with
        // no pending call is ignored.
        PluginCall call = pendingPermission;
        pendingPermission = null;
        if (call == null) return;

        // Report the launcher's result directly.
        JSObject response = new JSObject();
        // A null result counts as denied.
        response.put("display", Boolean.TRUE.equals(granted) ? "granted" : "denied");
        call.resolve(response);
    }

    @Override
    public void load() {
        super.load();
        // Registered in `load`, which runs while the bridge is being set up; an activity-result
        // launcher has to be registered before the activity is started.
        notificationPermission = bridge.registerForActivityResult(
                new ActivityResultContracts.RequestPermission(),
                this::onPermissionResult
        );
    }

    @Override
    @PluginMethod
    public void checkPermissions(PluginCall call) {
        JSObject response = new JSObject();
        response.put("display", displayPermission());
        call.resolve(response);
    }

    @Override
    @PluginMethod
    public void requestPermissions(PluginCall call) {
        // No dialog is needed here. The current state is reported, which can still be "denied" if
        // notifications are switched off.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || hasPostNotifications()) {
            JSObject response = new JSObject();
            response.put("display", displayPermission());
            call.resolve(response);
            return;
        }

        ActivityResultLauncher<String> launcher = notificationPermission;
        if (launcher == null) {
            call.reject("Notification permission is not available yet.");
            return;
        }
        // A concurrent request is rejected rather than replacing the pending call, which would
        // leave the first call unresolved.
        if (pendingPermission != null) {
            call.reject("A notification permission request is already in progress.");
            return;
        }
        pendingPermission = call;
        launcher.launch(Manifest.permission.POST_NOTIFICATIONS);
    }
}
