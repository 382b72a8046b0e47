// Stand-in for the work library's future wrapper: [underlying] is the future that a finished job
// completes.
package work

import androidx.concurrent.futures.ResolvableFuture

class WorkFuture {
    @JvmField val underlying: ResolvableFuture<Any?> = ResolvableFuture.create()
}
