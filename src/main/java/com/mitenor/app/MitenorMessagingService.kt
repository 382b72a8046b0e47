/*
 * Handles incoming Firebase data messages that carry an encrypted event title and turns them into
 * a local reminder notification. onMessageReceived reads fields from the payload and asks
 * MitenorNotificationCrypto to decrypt the title with the stored calendar key. It falls back to
 * resource strings for a missing body or an undecryptable title, then hands off to
 * showNotification, which builds a tap intent into the app.
 */
package com.mitenor.app

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.net.Uri
import android.os.Build
import androidx.core.app.NotificationCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class MitenorMessagingService : FirebaseMessagingService() {

    override fun onMessageReceived(message: RemoteMessage) {
        val data = message.data
        // Messages without an encrypted title or a calendar id are dropped without showing any
        // notification.
        val e2eeTitle = data["e2eeTitle"] ?: return
        val calendarId = data["calendarId"] ?: return
        val keyVersion = data["e2eeKeyVersion"]?.toIntOrNull() ?: 1
        val eventId = data["eventId"]
        val tapToken = data["tapToken"]
        val body = data["body"] ?: getString(R.string.push_reminder_body)

        val title = MitenorNotificationCrypto.decryptTitle(
            applicationContext, e2eeTitle, calendarId, eventId, keyVersion
        ) ?: getString(R.string.push_reminder_fallback)

        showNotification(title, body, tapToken)
    }

    private fun showNotification(title: String, body: String, tapToken: String?) {
        val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = PlatformApi.createReminderChannel(getString(R.string.push_channel_reminders))
            PlatformApi.enableVibration(channel)
            nm.createNotificationChannel(channel)
        }

        val deepLink = if (tapToken != null) {
            "https://calendar.example/app?tapToken=${Uri.encode(tapToken)}"
        } else {
            "https://calendar.example/app"
        }
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(deepLink)).apply {
            setPackage(packageName)
            flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
        }
        // Using the tap token's hash as the request code keeps PendingIntents for different tokens
        // apart, while FLAG_UPDATE_CURRENT lets a repeated token refresh its existing intent.
        val pendingIntent = PendingIntent.getActivity(
            this,
            tapToken?.hashCode() ?: 0,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val builder = NotificationCompat.Builder(this, "mitenor_reminders")
        builder.setSmallIcon(R.mipmap.ic_launcher)
        builder.setContentTitle(title)
        builder.setContentText(body)
        // High priority
        builder.setPriority(NotificationCompat.PRIORITY_HIGH)
        builder.setContentIntent(pendingIntent)
        builder.setAutoCancel(true)
        val notification = builder.build()

        // Taking the current time as the id gives successive reminders separate entries instead of
        // replacing one another.
        nm.notify(System.currentTimeMillis().toInt(), notification)
    }
}
