// Stand-ins: read-only and mutable preference maps.
package prefs

open class Prefs(open val entries: Map<String, Any?>)

class MutablePrefs(override val entries: MutableMap<String, Any?> = mutableMapOf()) : Prefs(entries)
