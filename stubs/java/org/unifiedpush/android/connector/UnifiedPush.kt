// Stand-in for the UnifiedPush Android connector (org.unifiedpush.android:connector, not served
// here), written from the app's calls and the UnifiedPush Android specification: distributors are
// the installed receivers of the distributor REGISTER action, registration and unregistration are
// broadcasts to the saved distributor, each instance registers under a token of its own.
package org.unifiedpush.android.connector

import android.content.Context
import android.content.Intent
import android.util.Base64
import java.security.KeyPairGenerator
import java.security.SecureRandom
import java.security.interfaces.ECPublicKey
import java.util.UUID

object UnifiedPush {
    const val ACTION_REGISTER = "org.unifiedpush.android.distributor.REGISTER"
    const val ACTION_UNREGISTER = "org.unifiedpush.android.distributor.UNREGISTER"
    private const val PREFS = "unifiedpush.connector"
    private const val DISTRIBUTOR = "distributor"

    internal fun prefs(context: Context) = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** Packages of the installed distributors. */
    @JvmStatic
    fun getDistributors(context: Context): List<String> =
        context.packageManager.queryBroadcastReceivers(Intent(ACTION_REGISTER), 0)
            .map { it.activityInfo.packageName }.distinct()

    @JvmStatic
    fun saveDistributor(context: Context, distributor: String) {
        prefs(context).edit().putString(DISTRIBUTOR, distributor).apply()
    }

    /** Asks the saved distributor for an endpoint for [instance]; its answer comes as NEW_ENDPOINT. */
    @JvmStatic
    @JvmOverloads
    fun register(context: Context, instance: String = "default") {
        val prefs = prefs(context)
        val distributor = prefs.getString(DISTRIBUTOR, null) ?: return
        val token = prefs.getString("token/$instance", null) ?: UUID.randomUUID().toString().also { token ->
            // The web push keys of this instance (P-256 public key and auth secret), sent with
            // each endpoint.
            val keys = KeyPairGenerator.getInstance("EC").apply { initialize(256) }.generateKeyPair()
            val point = (keys.public as ECPublicKey).w
            val publicKey = byteArrayOf(4) + fixed(point.affineX.toByteArray()) + fixed(point.affineY.toByteArray())
            val auth = ByteArray(16).also { SecureRandom().nextBytes(it) }
            prefs.edit().putString("token/$instance", token).putString("instance/$token", instance)
                .putString("pubKey/$instance", encode(publicKey)).putString("auth/$instance", encode(auth)).apply()
        }
        context.sendBroadcast(
            Intent(ACTION_REGISTER).setPackage(distributor)
                .putExtra("token", token).putExtra("application", context.packageName),
        )
    }

    @JvmStatic
    fun unregister(context: Context, instance: String) {
        val prefs = prefs(context)
        val distributor = prefs.getString(DISTRIBUTOR, null) ?: return
        val token = prefs.getString("token/$instance", null) ?: return
        context.sendBroadcast(Intent(ACTION_UNREGISTER).setPackage(distributor).putExtra("token", token))
        forget(context, instance, token)
    }

    /** Clears the saved distributor and every instance with its keys. */
    @JvmStatic
    fun removeDistributor(context: Context) {
        prefs(context).edit().clear().apply()
    }

    internal fun forget(context: Context, instance: String, token: String) {
        prefs(context).edit().remove("token/$instance").remove("instance/$token")
            .remove("pubKey/$instance").remove("auth/$instance").apply()
    }

    private fun fixed(coordinate: ByteArray) = ByteArray(32).also {
        val bytes = coordinate.takeLast(32).toByteArray()
        bytes.copyInto(it, 32 - bytes.size)
    }

    private fun encode(bytes: ByteArray) =
        Base64.encodeToString(bytes, Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)
}
