/*
 * Wraps three static AppUpdateActivity callbacks as one Runnable type; the int given to the
 * constructor picks the callback, and the stored activity is its only argument.
 */
package com.mitenor.app;

/** Runs one of {@link AppUpdateActivity}'s tasks, chosen by {@code kind}. */
public final class AppUpdateActivityTask implements Runnable {
    public final int kind;
    public final AppUpdateActivity activity;

    public AppUpdateActivityTask(AppUpdateActivity appUpdateActivity, int i) {
        this.kind = i;
        this.activity = appUpdateActivity;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                AppUpdateActivity.observeWork(this.activity);
                return;
            case 1:
                AppUpdateActivity.showScheduleErrorText(this.activity);
                return;
            // Every kind other than 0 and 1 lands here, so any unexpected value shows the error
            // controls.
            default:
                AppUpdateActivity.showScheduleErrorControls(this.activity);
                return;
        }
    }
}
