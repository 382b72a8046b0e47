/*
 * Defers a call to AppUpdateManager until run, holding a weak reference, the update info and a
 * one-argument Kotlin callback. The two constructors take the same three types in different
 * orders, and that order alone sets kind and so decides which method runs.
 */
package com.mitenor.app;

import java.lang.ref.WeakReference;

import kotlin.jvm.functions.Function1;

/** Runs one of {@link AppUpdateManager}'s update-check tasks, chosen by {@code kind}. */
public final class AppUpdateManagerTask implements Runnable {
    public final int kind;
    public final UpdateInfo updateInfo;
    public final Function1 callback;
    public final WeakReference reference;

    public AppUpdateManagerTask(WeakReference weakReference, UpdateInfo updateInfo, Function1 function1) {
        // The reference, info, callback order fixes kind 0, so run opens the pending update.
        this.kind = 0;
        this.reference = weakReference;
        this.updateInfo = updateInfo;
        this.callback = function1;
    }

    public AppUpdateManagerTask(WeakReference weakReference, Function1 function1, UpdateInfo updateInfo) {
        // The callback-before-info order fixes kind 1, so run offers the update instead.
        this.kind = 1;
        this.reference = weakReference;
        this.callback = function1;
        this.updateInfo = updateInfo;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                AppUpdateManager.openPendingUpdate(this.reference, this.updateInfo, this.callback);
                return;
            default:
                AppUpdateManager.offerUpdate(this.reference, this.updateInfo, this.callback);
                return;
        }
    }
}
