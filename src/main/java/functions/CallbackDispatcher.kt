/*
 * A single one-argument function whose behaviour is chosen by an integer type, with target holding
 * a different object for each type. invoke switches on type, casts the argument and target, and
 * returns the result. Types 5, 6, 8, 10, 11, 13, 14 and 15 treat the argument as a nullable
 * Throwable and go to handleCompletion, which runs cleanup when something completes. Type 0 fans
 * one argument out to a list of functions; GlobalSnapshot uses it to combine several apply
 * observers.
 */
package functions

import android.content.Context
import android.content.res.Configuration
import android.os.Build
import android.view.View
import async.AsyncFuture
import channels.ChannelCoroutine
import coroutines.JobHandle
import database.Database
import effects.SourceDisposer
import events.EventSource
import java.util.Collections
import java.util.concurrent.CancellationException
import kotlin.coroutines.Continuation
import kotlin.jvm.internal.Lambda
import links.Launcher
import prefs.MutablePrefs
import prefs.Prefs
import runtime.EffectScope
import runtime.MutableValue
import state.StateHolder
import store.FileStore
import store.FinalState
import sync.Signal
import util.Casts
import views.ViewNames
import views.ViewRegistry
import work.WorkFuture

class CallbackDispatcher(
    @JvmField val type: Int,
    @JvmField val target: Any?,
) : Lambda<Any?>(1), Function1<Any?, Any?> {

    /**
     * On failure the store's state receives FinalState(e) first. The path is then removed from
     * activeFiles whether or not there was an error, and only while holding the shared
     * activeFilesLock.
     */
    private fun releaseFile(e: Throwable?) {
        if (e != null) {
            (target as FileStore).state.update(FinalState(e))
        }
        val lock: Any = FileStore.activeFilesLock
        val store = target as FileStore
        synchronized(lock) {
            FileStore.activeFiles.remove(store.file().absolutePath)
        }
    }

    /**
     * A null e means normal completion. The else branch serves type 15 from invoke and any other
     * type passed in directly.
     */
    fun handleCompletion(e: Throwable?) {
        when (this.type) {
            5 -> {
                (target as AsyncFuture).cancel(false)
                return
            }
            6 -> {
                releaseFile(e)
                return
            }
            8 -> {
                (target as ChannelCoroutine).cancelWith(null)
                return
            }
            10 -> {
                val holder = target as StateHolder
                // Both fields are reset inside one synchronized block on holder.lock. The value
                // goes back to initialValue and the pending job is cleared together.
                synchronized(holder.lock) {
                    holder.currentValue = holder.initialValue
                    holder.pendingJob = null
                }
                return
            }
            11 -> {
                (target as JobHandle).complete(null)
                return
            }
            // Null e requires the underlying future to be done already, or
            // IllegalArgumentException is thrown. CancellationException cancels it with
            // interruption allowed. Any other error is set as its exception, unwrapped one level:
            // an error whose cause is an IOException sets the IOException, and an error without a
            // cause sets e itself.
            13 -> {
                val work = target
                if (e == null) {
                    if (!(work as WorkFuture).underlying.isDone) {
                        throw IllegalArgumentException("Failed requirement.")
                    }
                } else if (e is CancellationException) {
                    (work as WorkFuture).underlying.cancel(true)
                } else {
                    val future = (work as WorkFuture).underlying
                    val cause = e.cause
                    future.setException(cause ?: e)
                }
                return
            }
            14 -> {
                @Suppress("UNCHECKED_CAST")
                val continuation = target as Continuation<Unit>
                // The continuation resumes with Unit whatever e was, so errors are not passed on
                // here.
                continuation.resumeWith(Result.success(Unit))
                return
            }
            else -> {
                (target as Signal).release()
                return
            }
        }
    }

    override fun invoke(o: Any?): Any? {
        val type = this.type
        val target = this.target
        when (type) {
            0 -> {
                // Each function in the list is called in index order with the same argument, and
                // their return values are discarded.
                val list = target as List<*>
                val size = list.size
                for (i in 0 until size) {
                    @Suppress("UNCHECKED_CAST")
                    (list[i] as Function1<Any?, Any?>).invoke(o)
                }
                return Unit
            }
            1 -> {
                val configuration = o as Configuration
                val state = target as MutableValue
                // The Configuration is copied before it is stored, so later changes to the
                // caller's object do not alter the stored value.
                val copy = Configuration(configuration)
                state.setValue(copy)
                return Unit
            }
            2 -> {
                // The argument is only checked to be an EffectScope. The result is a new
                // SourceDisposer built around the target EventSource.
                o as EffectScope
                val source = target as EventSource
                return SourceDisposer(source)
            }
            3 -> {
                Casts.checkCast(o)
                throw NullPointerException()
            }
            // These are the types handled in handleCompletion. A non-Throwable argument fails the
            // cast here before any cleanup runs.
            5, 6, 8, 10, 11, 13, 14, 15 -> {
                handleCompletion(o as Throwable?)
                return Unit
            }
            7 -> {
                // Returns whether the target collection contains the name that ViewNames gives for
                // the entry's View value. The entry's key is not used.
                val entry = o as Map.Entry<*, *>
                @Suppress("UNCHECKED_CAST")
                val views = target as Collection<Any?>
                val view = entry.value as View
                ViewRegistry.registry
                return views.contains(ViewNames.nameOf(view))
            }
            9 -> {
                val preferences = o as Prefs
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                    Collections.unmodifiableMap((preferences as MutablePrefs).entries).toMutableMap()
                    Casts.checkCast(target)
                    throw NullPointerException()
                }
                // On Android S and later the preferences pass through unchanged.
                return preferences
            }
            12 -> {
                val db = o as Database
                // The target string is run as SQL on the given database, and null is returned
                // instead of Unit.
                db.execSql(target as String)
                return null
            }
            else -> {
                // This branch is reached by type 4 and by any value not listed above. The argument
                // is a string that is opened through Launcher with the target Context.
                val text = o as String
                Launcher.open(target as Context, text)
                return Unit
            }
        }
    }
}
