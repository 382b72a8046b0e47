// Stand-in: a value with its initial value and the job that is computing a new one.
package state

class StateHolder(@JvmField val initialValue: Any?) {
    @JvmField val lock = Any()
    @JvmField var currentValue: Any? = initialValue
    @JvmField var pendingJob: Any? = null
}
