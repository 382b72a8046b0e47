/*
 * Runs a release check on a background thread for an activity and shows the outcome on the main
 * thread. checkForUpdates first clears a stored pending release once the installed app has reached
 * it. A manual check then offers a stored release that is still newer without contacting the
 * server. Otherwise it fetches and parses the release feed and either stays quiet, reports that
 * the app is up to date, or posts a task that offers the release. The activity is held only
 * through a WeakReference, and each dialog path re-checks that it is still alive. The Later button
 * saves a dismissed version code that silences later automatic checks for that release.
 */
package com.mitenor.app

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.os.Handler
import android.os.Looper
import androidx.appcompat.view.ContextThemeWrapper
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import java.io.ByteArrayOutputStream
import java.lang.ref.WeakReference
import java.net.HttpURLConnection
import java.net.URL

object AppUpdateManager {
    /**
     * Checks the release feed and offers a release newer than this
     * installation. UI work is posted to the main thread.
     */
    @JvmStatic
    @JvmOverloads
    fun checkForUpdates(
        activity: Activity,
        manual: Boolean = false,
        completed: (String?) -> Unit = {},
    ) {
        // Held weakly so the background thread does not keep a finished activity alive; the
        // application context is used for preferences and package queries off the main thread.
        val context = WeakReference(activity)
        val applicationContext = activity.applicationContext
        Thread(
            {
                // A stored pending release whose version code the installed app has already
                // reached is cleaned up, along with its downloaded file and session keys.
                pendingUpdate(applicationContext)?.takeIf {
                    updateWasInstalled(
                        applicationContext,
                        it,
                    )
                }?.also { clearInstalledUpdate(applicationContext, it) }
                // For a manual check, a stored release above code 16 is offered at once with no
                // network request; pendingUpdate is read again so a release cleared just above is
                // not offered.
                if (manual) pendingUpdate(applicationContext)?.takeIf {
                    it.versionCode > 16
                }?.let { update ->
                    Handler(Looper.getMainLooper()).post(AppUpdateManagerTask(context, update, completed))
                    return@Thread
                }
                val update = try {
                    val connection =
                        URL("https://daystack.example/api/app/release").openConnection() as HttpURLConnection
                    try {
                        connection.connectTimeout = 10000
                        connection.readTimeout = 15000
                        // Redirects are not followed, so any status other than 200, a redirect
                        // included, fails the require and ends in the catch below.
                        connection.instanceFollowRedirects = false
                        connection.setRequestProperty("Accept", "application/json")
                        require(connection.responseCode == 200)
                        // Read the release description, refusing anything over 64 KiB.
                        val body = connection.inputStream.use { input ->
                            val output = ByteArrayOutputStream()
                            val buffer = ByteArray(4096)
                            while (true) {
                                val read = input.read(buffer)
                                if (read < 0) break
                                // require throws IllegalArgumentException, which the outer catch
                                // treats the same as a network failure.
                                require(output.size() + read <= 65536)
                                output.write(buffer, 0, read)
                            }
                            output.toByteArray()
                        }
                        UpdateInfo.parse(String(body, Charsets.UTF_8))
                    } finally {
                        connection.disconnect()
                    }
                } catch (_: Exception) {
                    // Failures are silent for automatic checks; only a manual check reports them.
                    if (manual) Handler(Looper.getMainLooper()).post(StatusBarTask(2, completed))
                    return@Thread
                }
                // Release codes of 16 or below count as up to date; only a manual check shows the
                // dialog, and completed still gets null even if the activity is gone.
                if (update.versionCode <= 16) {
                    if (manual) Handler(Looper.getMainLooper()).post {
                        currentActivity(context)?.let { current ->
                            MaterialAlertDialogBuilder(ContextThemeWrapper(current, R.style.AppTheme_Update))
                                .setTitle("Daystack is up to date")
                                .setMessage("Installed version: 1.2.12")
                                .setPositiveButton("OK", null)
                                .create().show()
                        }
                        completed(null)
                    }
                    return@Thread
                }

                val preferences =
                    applicationContext.getSharedPreferences(UPDATE_PREFS, Context.MODE_PRIVATE)
                // Automatic checks skip a release the user dismissed with Later unless its minCode
                // is above 16. Example: dismissed 20 and release 20 with minCode 10 stays silent;
                // with minCode 18 it is offered again.
                if (!manual && preferences.getInt(
                        "dismissed_version_code",
                        0,
                    ) >= update.versionCode && 16 >= update.minCode
                ) return@Thread

                // Reached only for a release above code 16 that was not silenced.
                Handler(Looper.getMainLooper()).post(AppUpdateManagerTask(context, completed, update))
            },
            "daystack-release-check",
        ).apply { isDaemon = true }.start()
    }

    /**
     * Returns null when the reference was cleared or the activity is finishing or destroyed, so no
     * dialog or screen is attached to a dead window.
     */
    private fun currentActivity(context: WeakReference<*>) = (context.get() as Activity?)
        ?.takeUnless { it.isFinishing || it.isDestroyed }

    /**
     * completed always gets null here, whether or not the activity was still available to open the
     * update screen.
     */
    @JvmStatic
    fun openPendingUpdate(context: WeakReference<*>, update: UpdateInfo, completed: (String?) -> Unit) {
        currentActivity(context)?.let { AppUpdateActivity.open(it, update) }
        completed(null)
    }

    /**
     * Same contract as openPendingUpdate, but shows the offer dialog instead.
     */
    @JvmStatic
    fun offerUpdate(context: WeakReference<*>, update: UpdateInfo, completed: (String?) -> Unit) {
        currentActivity(context)?.let { presentUpdate(it, update) }
        completed(null)
    }

    @JvmStatic
    fun reportCheckFailure(completed: (String?) -> Unit) {
        // A non-null argument to completed is the error text to show; the success paths pass null.
        completed("Could not check for updates. Check your connection and try again.")
    }

    @JvmStatic
    fun onUpdateClick(current: Activity, info: UpdateInfo, dialog: DialogInterface?, which: Int) {
        AppUpdateActivity.open(current, info)
    }

    /**
     * Saves the code that automatic checks compare against, so a later and higher release is still
     * offered.
     */
    @JvmStatic
    fun onLaterClick(current: Activity, info: UpdateInfo, dialog: DialogInterface?, which: Int) {
        val remember =
            current.getSharedPreferences(UPDATE_PREFS, Context.MODE_PRIVATE)
        remember.edit().putInt("dismissed_version_code", info.versionCode).apply()
    }

    internal fun presentUpdate(current: Activity, info: UpdateInfo) {
        val message = buildString {
            append("Installed: 1.2.12")
            if (!info.releaseNotes.isNullOrBlank()) {
                append("\n\n")
                append(info.releaseNotes)
            }
            // The unsupported notice is added only when minCode exceeds 16.
            if (16 < info.minCode) {
                append("\n\nYour installed version is no longer supported. Your local calendars remain available while you arrange an update.")
            }
        }
        MaterialAlertDialogBuilder(ContextThemeWrapper(current, R.style.AppTheme_Update))
            .setTitle("Daystack ${info.versionName} is available")
            .setMessage(message)
            .setPositiveButton("Update", DialogClickListener(current, info, 0))
            .setNegativeButton("Later", DialogClickListener(current, info, 1))
            .create().show()
    }

}
