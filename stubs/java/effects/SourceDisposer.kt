// Stand-in: removes the listeners attached to its event source when disposed.
package effects

import events.EventSource

class SourceDisposer(val source: EventSource) {
    fun dispose() = source.listeners.clear()
}
