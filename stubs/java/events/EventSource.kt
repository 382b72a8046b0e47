// Stand-in: an event source that effects attach to.
package events

class EventSource
