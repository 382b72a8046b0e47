// Stand-in: a channel that a completion closes, with the cause it was cancelled with.
package channels

class ChannelCoroutine {
    var cancelled = false
    var cause: Throwable? = null

    fun cancelWith(cause: Throwable?) {
        cancelled = true
        this.cause = cause
    }
}
