package com.mitenor.app;

import kotlin.jvm.functions.Function1;

/** Runs a status bar or update-failure task, chosen by {@code kind}. */
public final class StatusBarTask implements Runnable {
    public final int kind;
    public final Object target;

    /**
     * target must match kind: MitenorStatusBarPlugin for 0 and 1, Function1 for any other value.
     * Otherwise the cast in run fails.
     */
    public StatusBarTask(int i, Object obj) {
        this.kind = i;
        this.target = obj;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                MitenorStatusBarPlugin.applyConfiguredStyle((MitenorStatusBarPlugin) this.target);
                return;
            case 1:
                MitenorStatusBarPlugin.followStatusBarStyle((MitenorStatusBarPlugin) this.target);
                return;
            default:
                AppUpdateManager.reportCheckFailure((Function1) this.target);
                return;
        }
    }
}
