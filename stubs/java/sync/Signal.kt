// Stand-in: a signal that waiters block on until it is released.
package sync

import java.util.concurrent.CountDownLatch

class Signal {
    private val latch = CountDownLatch(1)

    val released get() = latch.count == 0L

    fun release() = latch.countDown()
}
