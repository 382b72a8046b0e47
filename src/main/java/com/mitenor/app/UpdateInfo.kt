/*
 * Turns a JSON update description into validated metadata and back. parse caps the input size,
 * reads the required fields, validates them and lowercases the checksum. encode writes every field
 * back, so an instance built by parse parses again.
 */
package com.mitenor.app

import org.json.JSONException
import org.json.JSONObject
import java.util.Locale

/**
 * Parsed update metadata. [parse] validates the version name, size, checksum
 * and download URL before building an instance.
 */
data class UpdateInfo(
    val versionName: String,
    val versionCode: Int,
    val minCode: Int,
    val apkUrl: String,
    val apkSha256: String,
    val apkSize: Long,
    val releaseNotes: String
) {
    /** Serializes all fields back into a JSON string. */
    fun encode(): String = JSONObject().apply {
        put("versionName", versionName)
        put("versionCode", versionCode)
        // This key differs from the property name and must match the key parse reads with optInt.
        put("minPublishedVersionCode", minCode)
        put("apkUrl", apkUrl)
        put("apkSha256", apkSha256)
        put("apkSize", apkSize)
        put("releaseNotes", releaseNotes)
    }.toString()

    companion object {
        /** Decodes and validates an update description from a JSON string. */
        @Throws(JSONException::class)
        fun parse(value: String): UpdateInfo {
            // ── Parse ──────────────────────────────────────────────────────────
            require(value.length <= 64 * 1024)
            // Malformed JSON, or a missing or mistyped required field, throws JSONException, while
            // each failed require throws IllegalArgumentException.
            val json = JSONObject(value)
            val versionName = json.getString("versionName")
            val versionCode = json.getInt("versionCode")
            val apkUrl = json.getString("apkUrl")
            val apkSha256 = json.getString("apkSha256")
            val apkSize = json.getLong("apkSize")

            // ── Validation ─────────────────────────────────────────────────────
            require(versionName.length <= 80)
            // Needs three dot-separated numeric parts, for example 1.4.2 or 1.4.2-beta.1, and any
            // suffix must follow a hyphen or dot.
            require(versionName.matches("[0-9]+\\.[0-9]+\\.[0-9]+(?:[-.][a-zA-Z0-9]+)*".toRegex()))
            require(versionCode > 0)
            require(apkSize in 1..100_000_000L)
            require(apkSha256.matches("[a-fA-F0-9]{64}".toRegex()))
            // apkUrl must equal this exact string built from the validated versionName, so version
            // 1.4.2 must point at app-1.4.2.apk.
            val expected = "https://dl.vendor.example/android/app-$versionName.apk"
            require(apkUrl == expected)
            // Optional: an absent key gives 0, and unlike versionCode the value is not
            // range-checked.
            val minPublished = json.optInt("minPublishedVersionCode", 0)
            return UpdateInfo(
                versionName = versionName,
                versionCode = versionCode,
                minCode = minPublished,
                apkUrl = apkUrl,
                apkSha256 = valueLower(apkSha256),
                apkSize = apkSize,
                releaseNotes = json.optString("releaseNotes").trim()
            )
        }

        private fun valueLower(s: String): String = s.lowercase(Locale.ROOT)
    }
}
