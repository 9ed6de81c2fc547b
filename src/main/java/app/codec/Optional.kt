/*
 * Wraps one nullable value and supplies a single shared instance for the empty case.
 */
package app.codec

internal class Optional<T>
{
    var value: T? = null

    private constructor()
    {
        value = null
    }

    constructor(value: T)
    {
        this.value = value
    }

    companion object
    {
        private val EMPTY: Optional<*> = Optional<Any>()

        // Every call returns the same EMPTY object, unchecked-cast to Optional<T>.
        @JvmStatic
        fun <T> empty(): Optional<T> = EMPTY as Optional<T>
    }
}
