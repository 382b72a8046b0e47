package com.mitenor.app

import androidx.appcompat.app.AppCompatActivity
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin

/**
 * Lets the web layer trigger [AppUpdateManager.checkForUpdates]; the call
 * resolves on success and is rejected with the reported message otherwise.
 */
@CapacitorPlugin(name = "MitenorUpdates")
class MitenorUpdatesPlugin : Plugin() {

    @PluginMethod
    fun open(call: PluginCall) {
        // With no attached activity there is nothing to check updates against, so the call is
        // rejected.
        val activity = getActivity()
        if (activity == null) {
            call.reject("The app is not active.")
            return
        }
        activity.runOnUiThread(PluginCallTask(activity, call, 0))
    }

    companion object {
        @JvmStatic
        fun checkForUpdate(activity: AppCompatActivity, call: PluginCall) {
            // A null message means success; any other message becomes the rejection text.
            AppUpdateManager.checkForUpdates(activity, true) { message ->
                if (message == null) call.resolve() else call.reject(message)
            }
        }
    }
}
