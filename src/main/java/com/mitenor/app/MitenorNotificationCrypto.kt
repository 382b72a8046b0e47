/*
 * Decrypts the AES-GCM encrypted title of a pushed reminder with a per-calendar key read from the
 * MitenorKeyPlugin preferences. The additional authenticated data binds the ciphertext to a
 * context label, a format version, the calendar id, the event id and the key version. A title
 * moved to another event or calendar therefore fails authentication. Malformed input, a missing
 * key or a failed check yields null rather than an exception.
 */
package com.mitenor.app

import android.content.Context
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

object MitenorNotificationCrypto {
    private const val NOTIFICATION_AAD_CONTEXT = "mitenor.e2ee.notification.v1"
    private const val NOTIFICATION_AAD_VERSION = "2"
    /**
     * This equals notificationAad("cal-1", "event-9", 4). For example, "cal-1" is 5 UTF-8 bytes
     * and so encodes as 5:cal-1.
     */
    const val NOTIFICATION_AAD_VECTOR =
        "28:mitenor.e2ee.notification.v1|1:2|5:cal-1|7:event-9|1:4"

    // Prefixes each part with its UTF-8 byte length so the joined AAD is unambiguous.
    private fun encodeContext(parts: List<String>): String =
        parts.joinToString("|") { part ->
            "${part.toByteArray(Charsets.UTF_8).size}:$part"
        }

    fun notificationAad(scopeId: String, recordId: String, keyVersion: Int): String =
        encodeContext(
            listOf(
                NOTIFICATION_AAD_CONTEXT,
                NOTIFICATION_AAD_VERSION,
                scopeId,
                recordId,
                keyVersion.toString()
            )
        )

    private fun hexToBytes(hex: String): ByteArray? {
        // Odd lengths and non-hex pairs give null, while "0aff" becomes the two bytes 10 and -1.
        if (hex.length % 2 != 0) return null
        return try {
            ByteArray(hex.length / 2) { index ->
                hex.substring(index * 2, index * 2 + 2)
                    .toInt(16)
                    .toByte()
            }
        } catch (_: Exception) {
            null
        }
    }

    // Expects "e2ee2n.<keyVersion>.<base64 iv>.<base64 ciphertext>".
    fun decryptTitle(
        context: Context,
        e2eeTitle: String,
        calendarId: String,
        eventId: String?,
        version: Int
    ): String? {
        if (eventId.isNullOrEmpty() || !e2eeTitle.startsWith("e2ee2n.")) return null
        val parts = e2eeTitle.split(".")
        if (parts.size != 4) return null
        // The version embedded in the title takes precedence over the version argument, which is
        // used only when that segment is not an integer.
        val version = parts[1].toIntOrNull() ?: version
        val cacheKey = "$calendarId#$version"
        val keyHex = try {
            MitenorKeyPlugin.getPrefs(context).getString(cacheKey, null)
        } catch (_: Exception) {
            null
        } ?: return null

        return try {
            val key = hexToBytes(keyHex) ?: return null
            val iv = Base64.getDecoder().decode(parts[2])
            val ciphertext = Base64.getDecoder().decode(parts[3])
            val aad = notificationAad(calendarId, eventId, version)
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(
                Cipher.DECRYPT_MODE,
                SecretKeySpec(key, "AES"),
                GCMParameterSpec(128, iv)
            )
            cipher.updateAAD(aad.toByteArray(Charsets.UTF_8))
            String(cipher.doFinal(ciphertext), Charsets.UTF_8)
        } catch (_: Exception) {
            null
        }
    }
}
