package app.codec

/**
 * One of the SDK's events: its type, its named values, and the counters it moves ([delta]: none
 * unless a subclass names them). Event sinks take it and event processors filter it.
 */
open class Event(val type: Type, vararg pairs: Pair<String, Any?>) {
    /**
     * For duplicate names the last pair wins, as toMap() keeps the last.
     */
    open val values: Map<String, Any?> = pairs.toMap()
    open val delta: Map<String, Number>
        get() = emptyMap()

    /** What the analytics tracker reports the event by. */
    open val errorMessage: String
        get() = type.eventName

    /** How many more times the event is tracked again (RetryPolicy). */
    open val counter: Int
        get() = 0

    /** A change of the user's analytics profile, which the tracker hands on as it is. */
    class UserUpdate(val payload: Any)

    /** An event's type, known to the analytics and to the server's event filter by its name. */
    class Type private constructor(val eventName: String) {
        companion object {
            /**
             * Type does not override equals, so compare fixed types by reference against these
             * fields.
             */
            @JvmField val INCREMENT = Type("INCREMENT")
            @JvmField val DECREMENT = Type("DECREMENT")
            @JvmField val ERROR = Type("ERROR")
            @JvmField val HTTP_STATUS = Type("HTTP_STATUS")
            @JvmField val MIGRATION = Type("MIGRATION")
            @JvmField val MIGRATION_FAILED = Type("MIGRATION_FAILED")
            @JvmField val MIGRATION_ERROR = Type("MIGRATION_ERROR")
            @JvmField val COUNT = Type("COUNT")
            @JvmField val STANDARD = Type("STANDARD")
            @JvmField val ATTRIBUTE = Type("ATTRIBUTE")
            @JvmField val CATEGORY = Type("CATEGORY")
            @JvmField val AKE_MAX = Type("AKE_MAX")

            /** The fixed types (the AKE types named by attempt count are made by [of]). */
            fun values(): Array<Type> = arrayOf(INCREMENT, DECREMENT, ERROR, HTTP_STATUS, MIGRATION, MIGRATION_FAILED,
                MIGRATION_ERROR, COUNT, STANDARD, ATTRIBUTE, CATEGORY, AKE_MAX)

            /**
             * A new instance on every call. It equals no other Type, not even a fixed one with the
             * same name.
             */
            fun of(eventName: String) = Type(eventName)
        }
    }
}
