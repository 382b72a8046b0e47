/*
 * Meant to hold one of two things, chosen by constructor, in the same four loosely typed fields.
 * The no-argument constructor makes an identity map from values to ObserverSets. In that mode
 * first is an IntArray of slot indexes sorted by the values' identity hash codes, second holds
 * values by slot, third holds ObserverSets by slot, and count is the number of live entries. add,
 * find, remove and scopeSetAt work only on that layout. getInstance fills a marker-built object
 * with a context, a scheduled executor and a request queue, which enqueue relies on.
 */
package ipc

import android.content.Context
import android.util.Log
import collection.ObserverSet
import java.util.concurrent.Executors
import runtime.ObserverScope
import schema.Descriptor
import tasks.PendingResult
import threads.NamedThreadFactory

/**
 * Holds either a messenger client (context, executor, request queue) or an identity-ordered
 * map from values to their observer scopes, depending on the constructor used.
 */
class MessengerIpcClient {
    /**
     * In map mode this is the sorted order of slots. In client mode it is the application Context,
     * and with the named constructor it is the descriptor array.
     */
    @JvmField
    var first: Any? = null

    /**
     * In map mode this holds values indexed by slot. In client mode it is the executor service,
     * and with the named constructor it is the name.
     */
    @JvmField
    var second: Any? = null

    /**
     * In map mode this holds ObserverSets indexed by slot. In client mode it is the
     * MessengerRequestQueue that enqueue offers to.
     */
    @JvmField
    var third: Any? = null

    /**
     * In map mode this is the number of live entries, and order[count] is always the next free
     * slot.
     */
    @JvmField
    var count: Int = 0

    constructor() {
        // The starting capacity is 50. order begins as the identity permutation so that every slot
        // from count upward is free.
        val order = IntArray(50)
        for (i in 0 until 50) {
            order[i] = i
        }
        first = order
        second = arrayOfNulls<Any>(50)
        third = arrayOfNulls<ObserverSet>(50)
    }

    constructor(name: String, descriptors: Array<Descriptor>) {
        this.second = name
        third = null
        this.first = descriptors
        count = 0
    }

    /**
     * Leaves every field null or zero. getInstance fills them in afterwards.
     */
    @Suppress("UNUSED_PARAMETER")
    constructor(marker: Int)

    @Suppress("UNCHECKED_CAST")
    fun add(value: Any, scope: ObserverScope) {
        val count = this.count
        val order = first as IntArray
        val values = second as Array<Any?>
        val scopeSets = third as Array<ObserverSet?>
        var index: Int
        val scopeSet: ObserverSet
        if (count > 0) {
            index = find(value)
            if (index >= 0) {
                scopeSetAt(index).add(scope)
                return
            }
        } else {
            index = -1
        }
        index++
        val insertIndex = -index
        // With room left, the free slot at order[count] is reused together with any leftover
        // ObserverSet there. remove only vacates a slot once its set is empty. Positions from
        // insertIndex onward shift right by one.
        if (count < order.size) {
            val slot = order[count]
            values[slot] = value
            var set = scopeSets[slot]
            if (set == null) {
                set = ObserverSet()
                scopeSets[slot] = set
            }
            scopeSet = set
            if (insertIndex < count) {
                order.copyInto(order, insertIndex + 1, insertIndex, count)
            }
            order[insertIndex] = slot
            this.count++
        } else {
            val newSize = order.size * 2
            val newScopeSets = scopeSets.copyOf(newSize)
            scopeSet = ObserverSet()
            newScopeSets[count] = scopeSet
            val newValues = values.copyOf(newSize)
            newValues[count] = value
            val newOrder = IntArray(newSize)
            for (i in count + 1 until newSize) {
                newOrder[i] = i
            }
            if (insertIndex < count) {
                order.copyInto(newOrder, insertIndex + 1, insertIndex, count)
            }
            newOrder[insertIndex] = count
            if (insertIndex > 0) {
                order.copyInto(newOrder, endIndex = insertIndex)
            }
            // The larger arrays replace the old ones only after newOrder is complete.
            third = newScopeSets
            second = newValues
            first = newOrder
            this.count++
        }
        scopeSet.add(scope)
    }

    /**
     * Binary search by identity hash code; on a hash tie the neighbours are scanned.
     * Returns the index of [value], or -(insertion point + 1) when it is absent.
     */
    @Suppress("UNCHECKED_CAST")
    fun find(value: Any?): Int {
        // This searches sorted positions, not slots. The order array maps each position to the
        // slot holding the value.
        val hash = System.identityHashCode(value)
        var high = this.count - 1
        val values = second as Array<Any?>
        val order = first as IntArray
        var low = 0
        while (low <= high) {
            val mid = (low + high) ushr 1
            val midValue = values[order[mid]]
            val midHash = System.identityHashCode(midValue)
            if (midHash < hash) {
                low = mid + 1
                continue
            }
            if (midHash > hash) {
                high = mid - 1
                continue
            }
            if (value === midValue) {
                return mid
            }
            // Identity hashes can collide, so the run of equal hashes is scanned left and then
            // right. A miss returns a position at the end of that run, or -(count + 1) if the run
            // reaches the end.
            for (i in mid - 1 downTo 0) {
                val candidate = values[order[i]]
                if (candidate === value) {
                    return i
                }
                if (System.identityHashCode(candidate) != hash) {
                    break
                }
            }
            val count = this.count
            for (i in mid + 1 until count) {
                val candidate = values[order[i]]
                if (candidate === value) {
                    return i
                }
                if (System.identityHashCode(candidate) != hash) {
                    return -(i + 1)
                }
            }
            return -(this.count + 1)
        }
        return -(low + 1)
    }

    @Suppress("UNCHECKED_CAST")
    fun remove(value: Any, scope: ObserverScope): Boolean {
        // When the value's set becomes empty, later positions shift left, the slot moves to
        // order[count - 1] as free, and the value is cleared. The empty ObserverSet stays for
        // reuse. The return value is what the set's remove returned.
        val index = find(value)
        val order = first as IntArray
        val scopeSets = third as Array<ObserverSet?>
        val values = second as Array<Any?>
        var count = this.count
        if (index >= 0) {
            val slot = order[index]
            val scopeSet = scopeSets[slot] ?: return false
            val removed = scopeSet.remove(scope)
            if (scopeSet.count == 0) {
                val next = index + 1
                if (next < count) {
                    order.copyInto(order, index, next, count)
                }
                count--
                order[count] = slot
                values[slot] = null
                this.count = count
            }
            return removed
        }
        return false
    }

    @Suppress("UNCHECKED_CAST")
    fun scopeSetAt(index: Int): ObserverSet {
        // index is a sorted position such as find returns, not a slot. A slot without a set fails
        // the !! check.
        return (third as Array<ObserverSet?>)[(first as IntArray)[index]]!!
    }

    /**
     * Synchronized on this client. If the current queue rejects the request, a new queue bound to
     * this client replaces it and takes the request. The caller gets the request's completion
     * task.
     */
    @Synchronized
    fun enqueue(request: IpcRequest): PendingResult<*> {
        if (Log.isLoggable("MessengerIpcClient", Log.DEBUG)) {
            Log.d("MessengerIpcClient", "Queueing " + request.toString())
        }
        if (!(third as MessengerRequestQueue).offer(request)) {
            val requestQueue = MessengerRequestQueue(this)
            third = requestQueue
            requestQueue.offer(request)
        }
        return request.completionSource.task
    }

    companion object {
        @JvmField
        var instance: MessengerIpcClient? = null

        @JvmStatic
        fun getInstance(context: Context): MessengerIpcClient {
            // Built once under the class lock. The client gets a single-thread scheduled pool
            // wrapped so it cannot be reconfigured, and it stores the application context instead
            // of the context passed in.
            synchronized(MessengerIpcClient::class.java) {
                if (instance == null) {
                    val service = Executors.unconfigurableScheduledExecutorService(
                        Executors.newScheduledThreadPool(1, NamedThreadFactory("MessengerIpcClient"))
                    )
                    val client = MessengerIpcClient(0)
                    client.third = MessengerRequestQueue(client)
                    client.count = 1
                    client.second = service
                    client.first = context.applicationContext
                    instance = client
                }
                return instance!!
            }
        }
    }
}
