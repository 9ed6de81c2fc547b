/*
 * Returns a constant false whenever invoked, so it fits any no-argument Boolean function slot; the
 * shared INSTANCE avoids new allocations, and the companion getters return fixed integers.
 */
package app.codec

/**
 * Function that always returns false.
 */
class FalseSupplier : () -> Boolean {

    override fun invoke(): Boolean = alwaysFalse

    val alwaysFalse: Boolean
        get() = false

    companion object {
        @JvmField
        val INSTANCE = FalseSupplier()

        @JvmStatic
        val one: Int
            get() = 1

        @JvmStatic
        val ninetyFive: Int
            get() = 95

        @JvmStatic
        val zero: Int
            get() = 0

        @JvmStatic
        val two: Int
            get() = 2
    }
}
