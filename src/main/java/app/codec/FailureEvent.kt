package app.codec

/** The storage could not encrypt or decrypt its records. */
class FailureEvent(reason: Reason) : Event(Event.Type.ERROR, reason.name to true) {
    /**
     * The reason's name becomes the value's key, with true as its value.
     */
    enum class Reason { ENCRYPT, DECRYPT }
}
