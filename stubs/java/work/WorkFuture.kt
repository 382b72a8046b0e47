// Stand-in for the work library's future wrapper: [c] is the future that a finished job completes.
package work

import androidx.concurrent.futures.ResolvableFuture

class WorkFuture {
    @JvmField val c: ResolvableFuture<Any?> = ResolvableFuture.create()
}
