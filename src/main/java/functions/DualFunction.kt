/*
 * A function built from two optional functions: with type 0 it creates a MutableSnapshot that
 * takes the argument as its invalid set and first and second as observers; with any other type it
 * calls first and then second with the same argument.
 */
package functions

import kotlin.jvm.internal.Lambda

class DualFunction(
    @JvmField val first: Function1<Any?, Any?>?,
    @JvmField val second: Function1<Any?, Any?>?,
    @JvmField val type: Int,
) : Lambda<Any?>(1), Function1<Any?, Any?> {
    override fun invoke(o: Any?): Any? {
        if (type == 0) {
            val invalid = o as SnapshotIdSet
            // The id is read and the shared counter advanced under lock, so concurrent calls never
            // get the same id.
            val id = synchronized(lock) { nextSnapshotId++ }
            return MutableSnapshot(id, invalid, first, second)
        }

        first!!.invoke(o)
        second!!.invoke(o)
        return Unit
    }
}
