package app.codec

/** The readback server refused the APDUs' exchange. */
class ApduException(message: String?) : ChannelException(message)
