// Stand-ins for the library types that functions/CallbackDispatcher.kt calls, each with the
// members it calls: a cancellable future.
package async

import java.util.concurrent.CompletableFuture

class AsyncFuture : CompletableFuture<Any?>()
