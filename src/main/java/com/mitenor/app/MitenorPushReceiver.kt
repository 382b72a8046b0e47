/*
 * Handles UnifiedPush callbacks. Push payloads become local reminder notifications, and endpoint
 * lifecycle changes are persisted and passed to MitenorPushPlugin. onMessage parses the payload as
 * JSON, resolves title and body with fallbacks, builds a deep link that may carry the tap token,
 * and hands these to showNotification. onNewEndpoint, onUnregistered and onRegistrationFailed all
 * end in MitenorPushPlugin.notifyEndpoint, the first with the new values and the others with
 * nulls. The preference name and keys in the companion are shared with the plugin, which reads and
 * clears the same entries.
 */
package com.mitenor.app

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.core.app.NotificationCompat
import org.json.JSONObject
import org.unifiedpush.android.connector.FailedReason
import org.unifiedpush.android.connector.MessagingReceiver
import org.unifiedpush.android.connector.UnifiedPush
import org.unifiedpush.android.connector.data.PushEndpoint
import org.unifiedpush.android.connector.data.PushMessage

/**
 * Receives UnifiedPush messages and renders the reminder locally. The
 * `tapToken` is embedded in the notification's deep link; it is never shown
 * to the user. Endpoint changes are stored and forwarded to [MitenorPushPlugin].
 */
class MitenorPushReceiver : MessagingReceiver() {
    /**
     * The public keys are also read and cleared by MitenorPushPlugin, so changing one changes
     * where both sides look.
     */
    companion object {
        const val PREFS_NAME = "MitenorPush"
        const val KEY_ENDPOINT = "endpoint_url"
        const val KEY_P256DH = "p256dh"
        const val KEY_AUTH = "auth_secret"
        private const val CHANNEL_ID = "mitenor_reminders"
    }

    override fun onMessage(context: Context, message: PushMessage, instance: String) {
        // Malformed UTF-8 is replaced rather than thrown, so only the JSON parse below can reject
        // a payload.
        val raw = message.content.toString(Charsets.UTF_8)
        val json = try {
            JSONObject(raw)
        } catch (e: Exception) {
            // Any payload that is not a JSON object ends here, and no notification is shown.
            return // not our payload shape; ignore rather than crash
        }

        val fallbackTitle = context.getString(R.string.push_reminder_fallback)
        // optString returns an empty string for a missing key, so ifEmpty covers both a missing
        // and an empty body.
        val body = json.optString("body").ifEmpty { context.getString(R.string.push_reminder_body) }
        val tapToken = json.optString("tapToken").takeIf { it.isNotEmpty() }

        // Precedence is the decrypted e2eeTitle, then the plain title, then the fallback resource;
        // a null from decryption falls through to the plain title.
        val title = tryDecryptTitle(context, json) ?: json.optString("title").ifEmpty { fallbackTitle }
        // The token is percent-encoded as a query value; without a token the link carries no query
        // at all.
        val link = if (tapToken != null) "https://calendar.example/app?tapToken=${Uri.encode(tapToken)}" else "https://calendar.example/app"
        showNotification(context, title, body, link, tapToken)
    }

    /** Decrypt the optional end-to-end encrypted title, or null when the payload carries none. */
    private fun tryDecryptTitle(context: Context, json: JSONObject): String? {
        // Both the ciphertext and calendarId are required; if either is missing or empty, no
        // decryption is attempted and the caller falls back.
        val wire = json.optString("e2eeTitle").takeIf { it.isNotEmpty() } ?: return null
        val calendarId = json.optString("calendarId").takeIf { it.isNotEmpty() } ?: return null
        // Defaults to 1 when the key is absent or not a number.
        val keyVersion = json.optInt("e2eeKeyVersion", 1)
        // eventId is optional and passed as null when missing or empty.
        val eventId = json.optString("eventId").takeIf { it.isNotEmpty() }
        return MitenorNotificationCrypto.decryptTitle(context, wire, calendarId, eventId, keyVersion)
    }

    override fun onNewEndpoint(context: Context, endpoint: PushEndpoint, instance: String) {
        val keys = endpoint.pubKeySet
        val p256dh = keys?.pubKey
        val auth = keys?.auth
        // Keys absent from the new endpoint are removed so values from an earlier registration are
        // never paired with the new URL. apply() writes asynchronously, and the event below does
        // not wait for it.
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().apply {
            putString(KEY_ENDPOINT, endpoint.url)
            if (p256dh != null) putString(KEY_P256DH, p256dh) else remove(KEY_P256DH)
            if (auth != null) putString(KEY_AUTH, auth) else remove(KEY_AUTH)
            apply()
        }
        MitenorPushPlugin.notifyEndpoint(endpoint.url, p256dh, auth)
    }

    /**
     * Stored endpoint preferences are left as they are here, unlike in onUnregistered.
     */
    override fun onRegistrationFailed(context: Context, reason: FailedReason, instance: String) {
        // Tell the WebView that no endpoint is available.
        MitenorPushPlugin.notifyEndpoint(null, null, null)
    }

    override fun onUnregistered(context: Context, instance: String) {
        // The same three entries that MitenorPushPlugin.unregisterUnifiedPush clears.
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
            .remove(KEY_ENDPOINT).remove(KEY_P256DH).remove(KEY_AUTH).apply()
        // Reset the push connector's stored state.
        UnifiedPush.removeDistributor(context)
        MitenorPushPlugin.notifyEndpoint(null, null, null)
    }

    private fun showNotification(
        context: Context,
        title: String,
        body: String,
        link: String,
        tapToken: String?,
    ) {
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // The channel is built and registered on every notification; registering an existing
        // channel again does not reset settings the user has changed.
        val channel: NotificationChannel = PlatformApi.createReminderChannel(
            context.getString(R.string.push_channel_reminders),
        )
        PlatformApi.enableVibration(channel)
        manager.createNotificationChannel(channel)

        // Open the deep link inside this app.
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(link)).apply {
            setPackage(context.packageName)
            addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
        }
        // Request code derived from the tap token so distinct reminders keep distinct intents.
        val requestCode = tapToken?.hashCode() ?: 0
        // From API 31 a PendingIntent must declare its mutability. FLAG_UPDATE_CURRENT refreshes
        // an existing PendingIntent with the same request code and intent, as with every tokenless
        // reminder sharing code 0.
        val flags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        val pendingIntent = PendingIntent.getActivity(context, requestCode, intent, flags)

        val builder = NotificationCompat.Builder(context, CHANNEL_ID)
        builder.setSmallIcon(R.mipmap.ic_launcher)
        builder.setContentTitle(title)
        builder.setContentText(body)
        builder.setPriority(NotificationCompat.PRIORITY_HIGH)
        builder.setContentIntent(pendingIntent)
        builder.setAutoCancel(true)
        val notification: Notification = builder.build()

        // The id is the current time in milliseconds truncated to Int, so successive reminders get
        // different ids and stack instead of replacing each other, unless two land in the same
        // millisecond.
        manager.notify(System.currentTimeMillis().toInt(), notification)
    }
}
