/*
 * Exposes UnifiedPush distributor selection, registration and the stored endpoint to the WebView,
 * and relays endpoint changes as unifiedPushEndpoint events. The receiver writes endpoint, p256dh
 * and auth into shared preferences and calls notifyEndpoint. That call either fires the event on
 * the currently loaded plugin instance or parks it in pending until load() runs. instance and
 * pending live in the companion and are guarded by the companion's monitor, which load() also
 * takes. getEndpoint reads the same preferences, so the web side can ask for the current value
 * instead of waiting for an event.
 */
package com.mitenor.app

import android.content.Context
import com.getcapacitor.JSArray
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import org.json.JSONObject
import org.unifiedpush.android.connector.UnifiedPush

/**
 * Bridges native UnifiedPush events to the WebView: lists and selects
 * distributors, (un)registers, and forwards endpoint changes as
 * `unifiedPushEndpoint` events.
 */
@CapacitorPlugin(name = "MitenorPush")
class MitenorPushPlugin : Plugin() {

    /**
     * Snapshot of one endpoint update held until a plugin instance loads; all three fields are
     * null when the update means no endpoint is available.
     */
    data class PendingEvent(val url: String?, val p256dh: String?, val auth: String?)

    override fun load() {
        super.load()
        /**
         * Same monitor as notifyEndpoint, so setting instance and draining pending cannot
         * interleave with an incoming update.
         */
        synchronized(Companion) {
            instance = this
            // Deliver an endpoint that arrived while no plugin instance was loaded.
            pending?.let { pending = null; fireEndpointEvent(it.url, it.p256dh, it.auth) }
        }
    }

    public override fun handleOnDestroy() {
        super.handleOnDestroy()
        // Cleared only when it still points to this object, so destroying an older instance after
        // a newer one has loaded leaves the newer one receiving events.
        if (instance === this) instance = null
    }

    @PluginMethod
    fun isDistributorAvailable(call: PluginCall) {
        val result = JSObject().put("available", UnifiedPush.getDistributors(context).isNotEmpty())
        call.resolve(result)
    }

    @PluginMethod
    fun getDistributors(call: PluginCall) {
        val array = JSArray()
        UnifiedPush.getDistributors(context).forEach { array.put(it) }
        call.resolve(JSObject().put("distributors", array))
    }

    /** Persist the chosen distributor and register with it. */
    @PluginMethod
    fun selectDistributor(call: PluginCall) {
        // A missing key yields null and is rejected; an empty string is not rejected and passes
        // straight to saveDistributor.
        val packageName = call.getString("packageName", null)
        if (packageName == null) {
            call.reject("packageName required")
            return
        }
        UnifiedPush.saveDistributor(context, packageName)
        // The endpoint is not part of this result; it reaches the web side later through the
        // receiver and notifyEndpoint.
        UnifiedPush.register(context)
        call.resolve()
    }

    @PluginMethod
    fun registerUnifiedPush(call: PluginCall) {
        val distributors = UnifiedPush.getDistributors(context)
        if (distributors.isEmpty()) {
            call.resolve(JSObject().put("available", false))
            return
        }
        // Takes the first listed distributor without asking, replacing any earlier choice;
        // selectDistributor is the path for picking a specific one.
        UnifiedPush.saveDistributor(context, distributors.first())
        UnifiedPush.register(context)
        call.resolve(JSObject().put("available", true))
    }

    @PluginMethod
    fun unregisterUnifiedPush(call: PluginCall) {
        UnifiedPush.unregister(context, "default")
        // Clears the stored endpoint and keys at once, so getEndpoint returns nulls without
        // waiting for the receiver's onUnregistered.
        context.getSharedPreferences(MitenorPushReceiver.PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .remove(MitenorPushReceiver.KEY_ENDPOINT)
            .remove(MitenorPushReceiver.KEY_P256DH)
            .remove(MitenorPushReceiver.KEY_AUTH)
            .apply()
        call.resolve()
    }

    @PluginMethod
    fun getEndpoint(call: PluginCall) {
        val prefs = context.getSharedPreferences(MitenorPushReceiver.PREFS_NAME, Context.MODE_PRIVATE)
        val url = prefs.getString(MitenorPushReceiver.KEY_ENDPOINT, null)
        val p256dh = prefs.getString(MitenorPushReceiver.KEY_P256DH, null)
        val auth = prefs.getString(MitenorPushReceiver.KEY_AUTH, null)
        val result = JSObject()
        // Each absent field is written as JSON null instead of being left out, so the web side
        // always sees all three keys.
        if (url != null) result.put("endpointUrl", url) else result.put("endpointUrl", JSONObject.NULL)
        if (p256dh != null) result.put("p256dh", p256dh) else result.put("p256dh", JSONObject.NULL)
        if (auth != null) result.put("auth", auth) else result.put("auth", JSONObject.NULL)
        call.resolve(result)
    }

    /**
     * Same null-to-JSON-null shape as getEndpoint, so event payloads and getEndpoint results
     * match; both callers hold the companion monitor.
     */
    private fun fireEndpointEvent(endpointUrl: String?, p256dh: String?, auth: String?) {
        val data = JSObject()
        if (endpointUrl != null) data.put("endpointUrl", endpointUrl) else data.put("endpointUrl", JSONObject.NULL)
        if (p256dh != null) data.put("p256dh", p256dh) else data.put("p256dh", JSONObject.NULL)
        if (auth != null) data.put("auth", auth) else data.put("auth", JSONObject.NULL)
        notifyListeners("unifiedPushEndpoint", data)
    }

    companion object {
        /**
         * The loaded plugin that receives events, or null between a destroy and the next load.
         */
        @Volatile private var instance: MitenorPushPlugin? = null
        /**
         * Holds at most one update: each notifyEndpoint call while no instance exists replaces the
         * previous one, so only the latest is fired by load(), which then clears it.
         */
        @Volatile private var pending: PendingEvent? = null

        /** Called by [MitenorPushReceiver] when the endpoint changes or goes away. */
        internal fun notifyEndpoint(endpointUrl: String?, p256dh: String?, auth: String?) {
            // Locked with load(), so an update is either seen by load() in pending or fired to it.
            synchronized(this) {
                val current = instance
                if (current != null) {
                    current.fireEndpointEvent(endpointUrl, p256dh, auth)
                } else {
                    // No loaded instance yet; fired on the next load().
                    pending = PendingEvent(endpointUrl, p256dh, auth)
                }
            }
        }
    }
}
