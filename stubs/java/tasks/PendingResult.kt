// Stand-ins: a result that completes once, and the source that completes it.
package tasks

import java.util.concurrent.CompletableFuture

class PendingResult<T> {
    val future = CompletableFuture<T>()
}

class CompletionSource<T> {
    val task = PendingResult<T>()

    fun setException(e: Exception) = task.future.completeExceptionally(e)
}
