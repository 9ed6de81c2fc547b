package app.codec

/** A request to a server could not be made or answered. */
open class ChannelException @JvmOverloads constructor(message: String?, cause: Throwable? = null) : Exception(message, cause)
