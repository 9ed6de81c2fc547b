package app.codec

/** The sessions of NFC (HCE) readers. */
object SessionOptions : SessionLimits {
    /**
     * DEFAULT is this object itself, exposed as a static field for Java callers.
     */
    @JvmField val DEFAULT: SessionLimits = this
}
