// Stand-in for the library collection that ipc/MessengerIpcClient.kt keeps per value: the scopes
// observing it, each once.
package collection

class ObserverSet {
    private val scopes = LinkedHashSet<Any>()

    val count get() = scopes.size

    fun add(scope: Any) = scopes.add(scope)

    fun remove(scope: Any) = scopes.remove(scope)
}
