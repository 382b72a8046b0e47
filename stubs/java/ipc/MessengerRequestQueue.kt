// Stand-ins for the messenger client's request and queue (see ipc/MessengerIpcClient.kt): the
// queue takes requests until it is closed, then refuses them and fails what it still holds.
package ipc

import android.os.Bundle
import tasks.CompletionSource

class IpcRequest(val what: Int, val data: Bundle?) {
    val completionSource = CompletionSource<Bundle?>()
}

class MessengerRequestQueue(val client: MessengerIpcClient) {
    val pending = ArrayDeque<IpcRequest>()
    private var open = true

    @Synchronized
    fun offer(request: IpcRequest): Boolean {
        if (!open) return false
        pending.addLast(request)
        return true
    }

    @Synchronized
    fun close(cause: Exception) {
        open = false
        while (pending.isNotEmpty()) pending.removeFirst().completionSource.setException(cause)
    }
}
