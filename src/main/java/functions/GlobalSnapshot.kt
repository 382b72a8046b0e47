/*
 * The global MutableSnapshot. It refuses direct application and read or write recording, and its
 * apply observer is built from the registered applyObservers at construction time. Nested
 * snapshots get read and write observers combined into one function, and advancing is handed to
 * advanceGlobalSnapshot.
 */
package functions

import results.ApplyResult

class GlobalSnapshot(snapshotId: Int, invalid: SnapshotIdSet) :
    MutableSnapshot(snapshotId, invalid, null, createApplyObserver()) {

    override fun makeCurrent(): ApplyResult =
        error("Cannot apply the global snapshot directly. Call Snapshot.advanceGlobalSnapshot")

    override fun recordRead(snapshot: Snapshot) {
        throw UnsupportedOperationException()
    }

    override fun recordWrite(snapshot: Snapshot) {
        throw UnsupportedOperationException()
    }

    override fun dispose() {
        synchronized(lock) {
            // Setting -1 marks the pinned id as released, so a second dispose does nothing.
            if (pinnedSnapshotId >= 0) {
                disposePinnedSnapshot(pinnedSnapshotId)
                pinnedSnapshotId = -1
            }
        }
    }

    override fun takeNestedMutableSnapshot(
        readObserver: ((Any?) -> Any?)?,
        writeObserver: ((Any?) -> Any?)?
    ): MutableSnapshot {
        // Type 0 makes DualFunction build a MutableSnapshot that receives both observers when it
        // is given an invalid set.
        val observer = DualFunction(readObserver, writeObserver, 0)
        return takeNewSnapshot(WrappingFunction(0, observer)) as MutableSnapshot
    }

    override fun advanceGlobal() {
        advanceGlobalSnapshot()
    }

    private companion object {
        /**
         * The observers are copied under lock. An empty list gives null, a single element is
         * returned as it is, and two or more are wrapped in a type 0 CallbackDispatcher that calls
         * each one in order.
         */
        fun createApplyObserver(): ((Any?) -> Any?)? {
            synchronized(lock) {
                val observers = applyObservers
                val observersList = if (observers.isNotEmpty()) observers.toMutableList() else null
                return if (observersList != null) {
                    @Suppress("UNCHECKED_CAST")
                    (observersList.singleOrNull() as ((Any?) -> Any?)?) ?: CallbackDispatcher(0, observersList)
                } else {
                    null
                }
            }
        }
    }
}
