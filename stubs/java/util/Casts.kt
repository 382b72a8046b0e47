// Stand-in: the null check that a cast to a non-null type makes.
package util

object Casts {
    @JvmStatic
    fun checkCast(value: Any?) {
        if (value == null) throw NullPointerException("null cannot be cast to a non-null type")
    }
}
