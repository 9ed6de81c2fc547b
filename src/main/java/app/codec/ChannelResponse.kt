package app.codec

/**
 * A server's answer: its HTTP status and body. In the endpoint server's command loop the body of a
 * successful answer is the next command, and an empty one ends the loop.
 */
class ChannelResponse(val statusCode: Int, val body: String?) {

    /**
     * Only 2xx counts; any other status, 3xx included, is not successful.
     */
    val isSuccessful: Boolean get() = statusCode in 200..299

    /**
     * Both a null and an empty body end the loop.
     */
    fun hasMore(): Boolean = !body.isNullOrEmpty()

    fun nextCommand(): String? = body

    val errorMessage: String get() = describeStatus(statusCode)

    /** The server's event filter, which a successful answer to the event request carries. */
    fun hasEvents(): Boolean = isSuccessful && hasMore()

    fun eventsJson(): String? = body

    companion object {
        @JvmStatic
        fun describeStatus(code: Int): String = "HTTP $code"
    }
}
