// Stand-ins: the registry of inspectable views and the names it gives them.
package views

import android.view.View

object ViewRegistry {
    @JvmStatic val registry: MutableMap<View, String> = java.util.WeakHashMap()
}

object ViewNames {
    /** The registered name of [view], else its class name. */
    @JvmStatic
    fun nameOf(view: View): String = ViewRegistry.registry[view] ?: view.javaClass.name
}
