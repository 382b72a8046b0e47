// Stand-in: the handle that detaches an effect from its event source.
package effects

import events.EventSource

class SourceDisposer(val source: EventSource)
