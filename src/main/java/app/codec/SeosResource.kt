package app.codec

/** The sessions of network readers, reached over a socket (the API's SeosResource). */
object SeosResource : SessionLimits {
    /**
     * DEFAULT is this object itself, exposed as a static field for Java callers.
     */
    @JvmField val DEFAULT: SessionLimits = this
}
