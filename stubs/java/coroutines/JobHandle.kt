// Stand-in: a job that completion marks done with its result.
package coroutines

import java.util.concurrent.Executor

class JobHandle {
    var completed = false
    var result: Any? = null

    fun complete(result: Any?) {
        completed = true
        this.result = result
    }
}

/** Hands out the executor it was made with (see executor/ExecutorComponentFactory.kt). */
class ExecutorProvider(private val executor: Executor) : javax.inject.Provider<Executor> {
    override fun get(): Executor = executor
}
