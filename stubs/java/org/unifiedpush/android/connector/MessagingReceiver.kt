// Stand-in for the UnifiedPush Android connector's receiver (see UnifiedPush.kt): turns the
// distributor's broadcasts for a registered token into the four callbacks.
package org.unifiedpush.android.connector

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import org.unifiedpush.android.connector.data.PublicKeySet
import org.unifiedpush.android.connector.data.PushEndpoint
import org.unifiedpush.android.connector.data.PushMessage

abstract class MessagingReceiver : BroadcastReceiver() {
    open fun onNewEndpoint(context: Context, endpoint: PushEndpoint, instance: String) {}

    open fun onMessage(context: Context, message: PushMessage, instance: String) {}

    open fun onRegistrationFailed(context: Context, reason: FailedReason, instance: String) {}

    open fun onUnregistered(context: Context, instance: String) {}

    override fun onReceive(context: Context, intent: Intent) {
        val token = intent.getStringExtra("token") ?: return
        val prefs = UnifiedPush.prefs(context)
        val instance = prefs.getString("instance/$token", null) ?: return
        when (intent.action) {
            ACTION_NEW_ENDPOINT -> {
                val url = intent.getStringExtra("endpoint") ?: return
                val pubKey = prefs.getString("pubKey/$instance", null)
                val auth = prefs.getString("auth/$instance", null)
                val keys = if (pubKey != null && auth != null) PublicKeySet(pubKey, auth) else null
                onNewEndpoint(context, PushEndpoint(url, keys), instance)
            }
            ACTION_MESSAGE -> {
                val content = intent.getByteArrayExtra("bytesMessage")
                    ?: intent.getStringExtra("message")?.toByteArray() ?: return
                // The content is passed on as received and marked not decrypted, while the
                // connector library decrypts web push messages with the instance's stored keys.
                onMessage(context, PushMessage(content, false), instance)
            }
            ACTION_REGISTRATION_FAILED -> {
                val reason = FailedReason.values().firstOrNull { it.name == intent.getStringExtra("reason") }
                onRegistrationFailed(context, reason ?: FailedReason.INTERNAL_ERROR, instance)
            }
            ACTION_UNREGISTERED -> {
                UnifiedPush.forget(context, instance, token)
                onUnregistered(context, instance)
            }
        }
    }

    companion object {
        const val ACTION_NEW_ENDPOINT = "org.unifiedpush.android.connector.NEW_ENDPOINT"
        const val ACTION_MESSAGE = "org.unifiedpush.android.connector.MESSAGE"
        const val ACTION_REGISTRATION_FAILED = "org.unifiedpush.android.connector.REGISTRATION_FAILED"
        const val ACTION_UNREGISTERED = "org.unifiedpush.android.connector.UNREGISTERED"
    }
}

enum class FailedReason { INTERNAL_ERROR, NETWORK, ACTION_REQUIRED, VAPID_REQUIRED }
