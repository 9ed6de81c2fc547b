package app.codec

/** The storage's key was refused by the cipher. */
class InvalidKeyEvent : Event(Event.Type.ERROR, "INVALID_KEY" to true)
