// Stand-in: the components bound under their qualified keys.
package container

import components.Qualified

class ComponentContainer(private val bindings: Map<Qualified, Any>) {
    fun get(key: Qualified): Any? = bindings[key]
}
