// Stand-in for the UnifiedPush Android connector's data classes (see UnifiedPush.kt).
package org.unifiedpush.android.connector.data

class PushMessage(val content: ByteArray, val decrypted: Boolean)

/** The endpoint URL and this instance's web push keys (p256dh and auth, base64url). */
class PushEndpoint(val url: String, val pubKeySet: PublicKeySet?)

class PublicKeySet(val pubKey: String, val auth: String)
