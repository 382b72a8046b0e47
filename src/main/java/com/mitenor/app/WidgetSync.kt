package com.mitenor.app

import android.content.Context
import androidx.glance.appwidget.updateAll
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking

/** Schedules [WidgetSyncWorker]: periodically under its WORK_NAME, and once now. */
object WidgetSyncManager {
    private const val NOW = "_now"

    @JvmStatic
    fun schedule(context: Context) {
        val request = PeriodicWorkRequest.Builder(WidgetSyncWorker::class.java, 30, TimeUnit.MINUTES).build()
        WorkManager.getInstance(context)
            .enqueueUniquePeriodicWork(WidgetSyncWorker.WORK_NAME, ExistingPeriodicWorkPolicy.UPDATE, request)
    }

    @JvmStatic
    fun syncNow(context: Context) {
        WorkManager.getInstance(context).enqueueUniqueWork(
            WidgetSyncWorker.WORK_NAME + NOW,
            ExistingWorkPolicy.REPLACE,
            OneTimeWorkRequest.from(WidgetSyncWorker::class.java),
        )
    }

    @JvmStatic
    fun cancel(context: Context) {
        val workManager = WorkManager.getInstance(context)
        workManager.cancelUniqueWork(WidgetSyncWorker.WORK_NAME)
        workManager.cancelUniqueWork(WidgetSyncWorker.WORK_NAME + NOW)
    }
}

object WidgetUpdater {
    /** Redraws the four widgets from the cached data. */
    @JvmStatic
    fun requestUpdate(context: Context) = runBlocking {
        AgendaWidget().updateAll(context)
        CountdownWidget().updateAll(context)
        MiniCalendarWidget().updateAll(context)
        FriendActivityWidget().updateAll(context)
    }
}
