/*
 * Keeps the stored pending release in step with the installed version code. Reads and writes of
 * the pending_release preference share one lock, so a check thread and other callers cannot
 * interleave a read with a change.
 */
@file:JvmName("AppUpdateManagerKt")

package com.mitenor.app

import android.content.Context
import android.os.Build

/**
 * The monitor is reentrant, so clearInstalledUpdate can call pendingUpdate while it holds the
 * lock.
 */
private val updateStateLock = Any()

/**
 * Any parse exception yields null, so a corrupt entry reads as no pending release.
 */
internal fun pendingUpdate(context: Context): UpdateInfo? = synchronized(updateStateLock) {
    try {
        UpdateInfo.parse(
            context.getSharedPreferences(UPDATE_PREFS, Context.MODE_PRIVATE)
                .getString("pending_release", "").orEmpty(),
        )
    } catch (_: Exception) {
        null
    }
}

internal fun rememberPendingUpdate(context: Context, info: UpdateInfo) = synchronized(updateStateLock) {
    context.getSharedPreferences(UPDATE_PREFS, Context.MODE_PRIVATE).edit()
        .putString("pending_release", info.encode()).apply()
}

internal fun clearInstalledUpdate(context: Context, info: UpdateInfo) = synchronized(updateStateLock) {
    updateFile(context, info.versionCode).delete()
    val pending = pendingUpdate(context)
    // pending_release is removed only when nothing parses or it names this same version, so a
    // newer release stored in the meantime is kept.
    context.getSharedPreferences(UPDATE_PREFS, Context.MODE_PRIVATE).edit()
        .remove("session-${info.versionCode}")
        .remove("before-${info.versionCode}")
        .apply { if (pending == null || pending.versionCode == info.versionCode) remove("pending_release") }
        .apply()
}

internal fun updateWasInstalled(context: Context, info: UpdateInfo): Boolean {
    val installed = context.packageManager.getPackageInfo(context.packageName, 0)
    val code = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) installed.longVersionCode
    else @Suppress("DEPRECATION") installed.versionCode.toLong()
    // Example: an installed code of 17 against release 17 or 16 gives true; against 18 it gives
    // false.
    return code >= info.versionCode
}

internal const val UPDATE_PREFS = "app_update"
internal const val UPDATE_INFO = "update_info"
internal const val UPDATE_BYTES = "update_bytes"
internal const val UPDATE_ERROR = "update_error"
internal const val UPDATE_WORK = "mitenor-update-"
