// Stand-ins for the component library that executor/ExecutorComponentFactory.kt uses: a factory
// of components, and a binding key made of a qualifier annotation and a type.
package components

import container.ComponentContainer

interface ComponentFactory {
    fun create(container: ComponentContainer): Any
}

data class Qualified(val qualifier: Class<out Annotation>, val type: Class<*>)
