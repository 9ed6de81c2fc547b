package app.codec

/** A storage or crypto failure, reported to the event sink with its stack trace under its type's name. */
class ErrorEvent(error: Exception, type: Type) : Event(Event.Type.ERROR, type.name to StackTraceUtils.stackTraceToString(error)) {
    /**
     * The type's name becomes the value's key, and the stack trace text its value.
     */
    enum class Type { STORAGE_ERROR, CRYPTO }
}
