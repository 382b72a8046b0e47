/*
 * Routes a click on the update screen's buttons to one of six static handlers, split between
 * AppUpdateWorkObserver and AppUpdateActivity. The constructor's int picks the handler, and the
 * activity and the clicked view pass through unchanged.
 */
package com.mitenor.app;

import android.view.View;

/** Click listener for the update screen's buttons, chosen by {@code kind}. */
public final class AppUpdateClickListener implements View.OnClickListener {
    public final int kind;
    public final AppUpdateActivity activity;

    public AppUpdateClickListener(AppUpdateActivity appUpdateActivity, int i) {
        this.kind = i;
        this.activity = appUpdateActivity;
    }

    @Override
    public final void onClick(View view) {
        switch (this.kind) {
            case 0:
                AppUpdateWorkObserver.cancelDownloadOnClick(this.activity, view);
                return;
            case 1:
                AppUpdateWorkObserver.retryDownloadOnClick(this.activity, view);
                return;
            case 2:
                AppUpdateActivity.dismissFailedOnClick(this.activity, view);
                return;
            case 3:
                AppUpdateActivity.onInstallClick(this.activity, view);
                return;
            case 4:
                AppUpdateActivity.dismissReadyOnClick(this.activity, view);
                return;
            // Kinds 0 to 4 map one to one; 5 and any other value, negatives included, fall through
            // to dismissing the download.
            default:
                AppUpdateActivity.dismissDownloadOnClick(this.activity, view);
                return;
        }
    }
}
