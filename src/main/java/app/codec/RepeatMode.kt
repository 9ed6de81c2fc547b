package app.codec

/** How a [Stamp] repeats; no caller names a mode yet. */
enum class RepeatMode
