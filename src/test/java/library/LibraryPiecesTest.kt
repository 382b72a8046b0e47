/*
 * Exercises library pieces in the Robolectric host. It covers GlobalSnapshot observer merging and
 * id pinning, MessengerIpcClient's value table and queue replacement, the executor component
 * factories, and the many behaviours of CallbackDispatcher chosen by its integer tag. Some of
 * these tests read or write shared global state: applyObservers, pinnedIds, ViewRegistry.registry
 * and FileStore.activeFiles.
 */
package library

import android.content.res.Configuration
import android.database.sqlite.SQLiteDatabase
import android.os.Build
import android.view.View
import async.AsyncFuture
import channels.ChannelCoroutine
import components.Qualified
import container.ComponentContainer
import coroutines.ExecutorProvider
import coroutines.JobHandle
import database.Database
import effects.SourceDisposer
import events.EventSource
import executor.ExecutorComponentFactory
import functions.CallbackDispatcher
import functions.GlobalSnapshot
import functions.MutableSnapshot
import functions.SnapshotIdSet
import functions.applyObservers
import functions.pinnedIds
import host.AppHost
import ipc.IpcRequest
import ipc.MessengerIpcClient
import ipc.MessengerRequestQueue
import java.io.File
import java.util.concurrent.CancellationException
import java.util.concurrent.Executor
import kotlin.coroutines.Continuation
import kotlin.coroutines.EmptyCoroutineContext
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import prefs.MutablePrefs
import qualifiers.BackgroundQualifier
import qualifiers.BlockingQualifier
import qualifiers.LightweightQualifier
import qualifiers.UiQualifier
import runtime.EffectScope
import runtime.MutableValue
import runtime.ObserverScope
import state.StateHolder
import store.FileStore
import store.FinalState
import sync.Signal
import views.ViewRegistry
import work.WorkFuture

class LibraryPiecesTest : AppHost() {
    @Test
    fun globalSnapshotObserversNestingAndDisposal() {
        val calls = mutableListOf<String>()
        // applyObservers is global, so it is cleared first to make the observer calls below exact.
        applyObservers.clear()
        applyObservers += { o: Any? -> calls += "first $o" }
        // With a single observer, the snapshot uses that observer directly as writeObserver. With
        // two, it wraps them in a CallbackDispatcher that calls each in the order they were added.
        assertSame(applyObservers[0], GlobalSnapshot(1, SnapshotIdSet(emptySet())).writeObserver)
        applyObservers += { o: Any? -> calls += "second $o" }
        val global = GlobalSnapshot(2, SnapshotIdSet(emptySet()))
        assertTrue(global.writeObserver is CallbackDispatcher)
        global.writeObserver!!("x")
        assertEquals(listOf("first x", "second x"), calls)

        // The nested snapshot gets its own id and reports reads and writes to the two observers
        // passed here. The first two entries of calls come from the global observers above, hence
        // drop(2).
        val nested: MutableSnapshot = global.takeNestedMutableSnapshot({ calls += "read"; Unit }, { calls += "write"; Unit })
        assertNotEquals(global.id, nested.id)
        nested.recordRead(global)
        nested.recordWrite(global)
        assertEquals(listOf("read", "write"), calls.drop(2))

        // Creating the snapshot pinned id 2, and the first dispose unpins it. After the id is
        // pinned again by hand, a second dispose leaves it in place, so dispose does not unpin
        // twice.
        assertTrue(2 in pinnedIds)
        global.dispose()
        assertFalse(2 in pinnedIds)
        pinnedIds += 2
        global.dispose()
        assertTrue(2 in pinnedIds)
        assertEquals("Cannot apply the global snapshot directly. Call Snapshot.advanceGlobalSnapshot",
            assertThrows(IllegalStateException::class.java) { global.makeCurrent() }.message)
    }

    @Test
    fun ipcClientKeepsValuesByIdentityAndRequeues() {
        val client = MessengerIpcClient()
        // With 120 values, the IntArray held in first grows beyond 50 slots.
        val values = List(120) { Any() }
        val scopes = List(120) { ObserverScope() }
        values.forEachIndexed { i, value -> client.add(value, scopes[i]) }
        // Adding a value that is already present with another scope extends that value's scope set
        // instead of adding an entry, so count stays at 120. Removing one of the two scopes keeps
        // the value; removing the last one drops it.
        client.add(values[0], scopes[1])
        assertEquals(120, client.count)
        assertTrue((client.first as IntArray).size > 50)
        values.forEach { assertTrue(client.find(it) >= 0) }
        assertEquals(2, client.scopeSetAt(client.find(values[0])).count)
        assertTrue(client.remove(values[0], scopes[0]))
        assertTrue(client.find(values[0]) >= 0)
        assertTrue(client.remove(values[0], scopes[1]))
        assertTrue(client.find(values[0]) < 0)
        assertEquals(119, client.count)

        val shared = MessengerIpcClient.getInstance(RuntimeEnvironment.getApplication())
        assertSame(shared, MessengerIpcClient.getInstance(RuntimeEnvironment.getApplication()))
        // Closing the current queue makes the next enqueue create a new MessengerRequestQueue. The
        // request then waits in that queue's pending list, and enqueue returns the request's
        // completion task.
        val first = shared.third as MessengerRequestQueue
        first.close(IllegalStateException("closed"))
        val request = IpcRequest(1, null)
        assertSame(request.completionSource.task, shared.enqueue(request))
        assertNotEquals(first, shared.third)
        assertEquals(listOf(request), (shared.third as MessengerRequestQueue).pending.toList())
    }

    @Test
    fun executorFactoriesProvideTheQualifiedExecutor() {
        // Each qualifier maps to its own executor instance, so assertSame shows that each factory
        // picks the executor registered under its own qualifier.
        val executors = listOf(UiQualifier::class, BlockingQualifier::class, LightweightQualifier::class, BackgroundQualifier::class)
            .associate { Qualified(it.java, Executor::class.java) to Executor { it.run() } }
        val container = ComponentContainer(executors)
        listOf(
            ExecutorComponentFactory.UI_EXECUTOR to UiQualifier::class, ExecutorComponentFactory.BLOCKING_EXECUTOR to BlockingQualifier::class,
            ExecutorComponentFactory.LIGHTWEIGHT_EXECUTOR to LightweightQualifier::class, ExecutorComponentFactory.BACKGROUND_EXECUTOR to BackgroundQualifier::class,
        ).forEach { (factory, qualifier) ->
            assertSame(executors[Qualified(qualifier.java, Executor::class.java)], (factory.create(container) as ExecutorProvider).get())
        }
    }

    @Test
    fun callbackDispatcherTypes() {
        // With tag 1, the Configuration stored in the MutableValue is a separate object: setting
        // fontScale to 1f afterwards leaves the stored 2f.
        val configuration = Configuration().apply { fontScale = 2f }
        val value = MutableValue(null)
        CallbackDispatcher(1, value).invoke(configuration)
        configuration.fontScale = 1f
        assertEquals(2f, (value.getValue() as Configuration).fontScale)

        val source = EventSource()
        assertSame(source, (CallbackDispatcher(2, source).invoke(EffectScope()) as SourceDisposer).source)
        assertThrows(NullPointerException::class.java) { CallbackDispatcher(3, null).invoke(Any()) }

        // Tags 5, 8, 11 and 15 each end their target when invoked with null: they cancel the
        // future or channel, complete the job, or release the signal.
        val future = AsyncFuture()
        CallbackDispatcher(5, future).invoke(null)
        assertTrue(future.isCancelled)

        val store = FileStore(File("/tmp/store"))
        val failure = RuntimeException("disk")
        // Tag 6 stores the throwable as the cause in the store's FinalState and removes the
        // store's path from activeFiles.
        CallbackDispatcher(6, store).invoke(failure)
        assertSame(failure, (store.state.value as FinalState).cause)
        assertFalse(FileStore.activeFiles.contains("/tmp/store"))

        val view = View(RuntimeEnvironment.getApplication())
        ViewRegistry.registry[view] = "header"
        // Tag 7 returns true when the entry's view is registered under a name in the given list.
        assertEquals(true, CallbackDispatcher(7, listOf("header")).invoke(java.util.AbstractMap.SimpleEntry("k", view)))

        val channel = ChannelCoroutine()
        CallbackDispatcher(8, channel).invoke(null)
        assertTrue(channel.cancelled)

        // Pins the host SDK level, on which tag 9 returns the prefs argument itself.
        assertEquals(Build.VERSION_CODES.VANILLA_ICE_CREAM, Build.VERSION.SDK_INT)
        val prefs = MutablePrefs()
        assertSame(prefs, CallbackDispatcher(9, null).invoke(prefs))

        val holder = StateHolder("initial").apply { currentValue = "changed"; pendingJob = Any() }
        // Tag 10 resets the holder to its initial value and clears its pending job.
        CallbackDispatcher(10, holder).invoke(null)
        assertEquals("initial", holder.currentValue)
        assertEquals(null, holder.pendingJob)

        val job = JobHandle()
        CallbackDispatcher(11, job).invoke(null)
        assertTrue(job.completed)

        val db = SQLiteDatabase.create(null)
        // Tag 12 runs its SQL string on the wrapped database. The new table exists and is empty,
        // so queryNumEntries gives 0.
        CallbackDispatcher(12, "CREATE TABLE t (x)").invoke(Database(db))
        assertEquals(0L, android.database.DatabaseUtils.queryNumEntries(db, "t"))

        val pending = WorkFuture()
        // Tag 13 requires a throwable. Null throws IllegalArgumentException, and a
        // CancellationException cancels the future. Another throwable fails the future with that
        // throwable's cause, which here is failure.
        assertThrows(IllegalArgumentException::class.java) { CallbackDispatcher(13, pending).invoke(null) }
        CallbackDispatcher(13, pending).invoke(CancellationException())
        assertTrue(pending.underlying.isCancelled)
        val failed = WorkFuture()
        CallbackDispatcher(13, failed).invoke(RuntimeException(failure))
        assertSame(failure, assertThrows(java.util.concurrent.ExecutionException::class.java) { failed.underlying.get() }.cause)

        var resumed = false
        // Tag 14 resumes the continuation with a success result.
        CallbackDispatcher(14, Continuation<Unit>(EmptyCoroutineContext) { resumed = it.isSuccess }).invoke(null)
        assertTrue(resumed)

        val signal = Signal()
        CallbackDispatcher(15, signal).invoke(null)
        assertTrue(signal.released)

        // Tag 4 starts an activity for the URL string from the application. The recorded intent
        // carries that URL as its data.
        CallbackDispatcher(4, RuntimeEnvironment.getApplication()).invoke("https://calendar.example/u/ann")
        assertEquals("https://calendar.example/u/ann",
            shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity.dataString)

        val seen = mutableListOf<Any?>()
        // Tag 0 calls each function in the list with the argument, in list order.
        CallbackDispatcher(0, listOf<(Any?) -> Any?>({ seen += "a$it" }, { seen += "b$it" })).invoke(1)
        assertEquals(listOf("a1", "b1"), seen)
    }
}
