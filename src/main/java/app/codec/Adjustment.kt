package app.codec

/**
 * Base class for delta events described by a counter key.
 *
 * Each instance holds the event [type] and a set of named values. Subclasses override
 * [delta] to declare which counter keys they affect; the base class affects none.
 */
open class Adjustment(type: Event.Type, vararg pairs: Pair<String, Any?>) : Event(type, *pairs) {
    override val values: Map<String, Any?> = pairs.toMap()
    override val delta: Map<String, Number>
        get() = emptyMap()
}
