package com.mitenor.app;

import com.getcapacitor.PluginCall;

import androidx.appcompat.app.AppCompatActivity;

/** Runs a plugin task for a pending {@link PluginCall}, chosen by {@code kind}. */
public final class PluginCallTask implements Runnable {
    public final int kind;
    public final Object target;
    public final PluginCall call;

    /**
     * target is an AppCompatActivity for kind 0 and a MitenorStatusBarPlugin otherwise. call is passed
     * unchanged to the chosen task.
     */
    public PluginCallTask(Object obj, PluginCall pluginCall, int i) {
        this.kind = i;
        this.target = obj;
        this.call = pluginCall;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                MitenorUpdatesPlugin.checkForUpdate((AppCompatActivity) this.target, this.call);
                return;
            default:
                MitenorStatusBarPlugin.applyBackgroundColor((MitenorStatusBarPlugin) this.target, this.call);
                return;
        }
    }
}
