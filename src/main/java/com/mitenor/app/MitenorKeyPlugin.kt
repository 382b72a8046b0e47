/*
 * Stores end-to-end encryption keys for calendars on the device and exposes them to the web layer
 * as the MitenorKey Capacitor plugin. Every method opens the same encrypted preferences file
 * through getPrefs. The notification decrypter reads that file too, so keys written here are the
 * ones that decrypt pushed titles. Calendar keys sit under "<calendarId>#<version>" entries, and a
 * separate entry holds the master key value. Each call resolves on success or rejects with a short
 * message and the caught exception.
 */
package com.mitenor.app

import android.content.Context
import android.content.SharedPreferences
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import java.io.IOException
import java.security.GeneralSecurityException

@CapacitorPlugin(name = "MitenorKey")
class MitenorKeyPlugin : Plugin() {

    companion object {
        private const val PREFS_NAME = "mitenor_cal_keys"
        /**
         * This is the name of a preference entry in the file, not the alias of the Keystore
         * MasterKey that getPrefs builds, which keeps the builder's default alias.
         */
        private const val MASTER_KEY = "mitenor.e2ee.master"

        /**
         * Builds a new encrypted preferences wrapper on every call. Entry names are encrypted
         * deterministically with AES-SIV, so lookups by name still work, and values are encrypted
         * with AES-GCM. Keystore or file failures surface as the declared exceptions.
         */
        @Throws(IOException::class, GeneralSecurityException::class)
        fun getPrefs(context: Context): SharedPreferences {
            val keyBuilder = MasterKey.Builder(context)
            keyBuilder.setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
            return EncryptedSharedPreferences.create(
                context, PREFS_NAME, keyBuilder.build(),
                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
            )
        }
    }

    @PluginMethod
    fun setCalendarKey(call: PluginCall) {
        val calendarId = call.getString("calendarId") ?: return call.reject("missing calendarId")
        // An absent version defaults to 1, which is also the default the messaging service uses
        // when a push carries no version.
        val keyVersion = call.getInt("version", null) ?: 1
        val keyHex = call.getString("keyHex") ?: return call.reject("missing keyHex")
        try {
            // The "<calendarId>#<version>" key must match the lookup in
            // MitenorNotificationCrypto.decryptTitle, or pushed titles fall back to generic text.
            val cacheKey = "$calendarId#$keyVersion"
            getPrefs(context).edit().putString(cacheKey, keyHex).apply()
            call.resolve()
        } catch (e: Exception) {
            call.reject("key store failed", e)
        }
    }

    @PluginMethod
    fun clearCalendarKeys(call: PluginCall) {
        try {
            // This removes every calendar key and keeps the master key stored in the same file.
            val prefs = getPrefs(context)
            val editor = prefs.edit()
            (prefs.all.keys - MASTER_KEY).forEach { editor.remove(it) }
            editor.apply()
            call.resolve()
        } catch (e: Exception) {
            call.reject("key clear failed", e)
        }
    }

    @PluginMethod
    fun setMasterKey(call: PluginCall) {
        val value = call.getString("value") ?: return call.reject("missing value")
        try {
            getPrefs(context).edit().putString(MASTER_KEY, value).apply()
            call.resolve()
        } catch (e: Exception) {
            call.reject("master key store failed", e)
        }
    }

    @PluginMethod
    fun getMasterKey(call: PluginCall) {
        try {
            val value = getPrefs(context).getString(MASTER_KEY, null)
            // A missing master key resolves as an empty string, so callers cannot tell it apart
            // from a stored empty value.
            call.resolve(JSObject().put("value", value ?: ""))
        } catch (e: Exception) {
            call.reject("master key read failed", e)
        }
    }

    @PluginMethod
    fun clearMasterKey(call: PluginCall) {
        try {
            getPrefs(context).edit().remove(MASTER_KEY).apply()
            call.resolve()
        } catch (e: Exception) {
            call.reject("master key clear failed", e)
        }
    }
}
