package app.codec

/** A reader's command failed inside the SDK; posted on the event bus. */
class ReaderFailureEvent(val limits: SessionLimits, val error: Exception)
