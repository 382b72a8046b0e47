// Stand-ins: a scope that effects run in, and a value holder that notifies on change.
package runtime

class EffectScope

class MutableValue(private var value: Any?) {
    fun getValue(): Any? = value

    fun setValue(value: Any?) {
        this.value = value
    }
}

/** A scope that observes values (see ipc/MessengerIpcClient.kt). */
class ObserverScope
