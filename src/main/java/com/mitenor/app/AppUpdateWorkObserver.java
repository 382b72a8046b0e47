package com.mitenor.app;

import android.view.View;

import androidx.lifecycle.Observer;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import java.util.List;

/** Follows the update screen's download work and renders its newest state. */
public final class AppUpdateWorkObserver implements Observer<List<WorkInfo>> {
    private final AppUpdateActivity activity;

    public AppUpdateWorkObserver(AppUpdateActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onChanged(List<WorkInfo> works) {
        if (works != null && !works.isEmpty()) activity.render(works.get(works.size() - 1));
    }

    public static void cancelDownloadOnClick(AppUpdateActivity activity, View view) {
        WorkManager.getInstance(activity).cancelUniqueWork(activity.workName());
    }

    public static void retryDownloadOnClick(AppUpdateActivity activity, View view) {
        activity.schedule(androidx.work.ExistingWorkPolicy.REPLACE);
    }
}
