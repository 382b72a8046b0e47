// Stand-in for the snapshot library internals that GlobalSnapshot.kt and DualFunction.kt use:
// snapshots with ids, their read and write observers, pinned ids, and the package's shared state.
package functions

import results.ApplyResult

@JvmField val lock = Any()
@JvmField var nextSnapshotId = 1
@JvmField val applyObservers = mutableListOf<(Any?) -> Any?>()
/** Ids pinned by live snapshots, released by [disposePinnedSnapshot]. */
@JvmField val pinnedIds = mutableListOf<Int>()
@JvmField var globalInvalid = SnapshotIdSet(emptySet())

class SnapshotIdSet(val ids: Set<Int>) {
    fun set(id: Int) = SnapshotIdSet(ids + id)
}

abstract class Snapshot(val id: Int, val invalid: SnapshotIdSet) {
    open fun dispose() {}
}

open class MutableSnapshot(
    id: Int,
    invalid: SnapshotIdSet,
    val readObserver: ((Any?) -> Any?)?,
    val writeObserver: ((Any?) -> Any?)?,
) : Snapshot(id, invalid) {
    var pinnedSnapshotId: Int = synchronized(lock) { pinnedIds.add(id); id }

    open fun makeCurrent(): ApplyResult = ApplyResult.Success

    open fun recordRead(snapshot: Snapshot) {
        readObserver?.invoke(snapshot)
    }

    open fun recordWrite(snapshot: Snapshot) {
        writeObserver?.invoke(snapshot)
    }

    open fun takeNestedMutableSnapshot(
        readObserver: ((Any?) -> Any?)?,
        writeObserver: ((Any?) -> Any?)?,
    ): MutableSnapshot = takeNewSnapshot(WrappingFunction(0, DualFunction(readObserver, writeObserver, 0))) as MutableSnapshot

    open fun advanceGlobal() {}
}

/** Calls [function] with its argument; type 0 is the only kind used here. */
class WrappingFunction(@JvmField val type: Int, @JvmField val function: (Any?) -> Any?) : (Any?) -> Any? {
    override fun invoke(o: Any?): Any? = function(o)
}

/** Builds a snapshot from the current invalid set; its id is marked invalid for later ones. */
fun takeNewSnapshot(block: (Any?) -> Any?): Snapshot {
    val snapshot = block(synchronized(lock) { globalInvalid }) as Snapshot
    synchronized(lock) { globalInvalid = globalInvalid.set(snapshot.id) }
    return snapshot
}

/** Starts a new global snapshot id, leaving the old one invalid. */
fun advanceGlobalSnapshot() {
    synchronized(lock) { globalInvalid = globalInvalid.set(nextSnapshotId++) }
}

fun disposePinnedSnapshot(id: Int) {
    synchronized(lock) { pinnedIds.remove(id) }
}
