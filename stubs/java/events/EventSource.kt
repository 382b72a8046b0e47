// Stand-ins: an event source with listeners, and the disposer that detaches from it.
package events

class EventSource {
    val listeners = mutableListOf<Any>()
}
