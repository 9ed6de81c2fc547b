package app.codec

/** How the SDK talks HTTP to its servers (EndpointHttpClient). */
interface HttpTransport {
    /**
     * body and authorization may be null, for a request without them. Failures arrive as
     * ChannelException.
     */
    @Throws(ChannelException::class)
    fun sendRequest(urlString: String, body: String?, method: RequestMethod, authorization: String?): ChannelResponse

    /** The bodiless request, sent when the returned function is called. */
    fun deferBodilessRequest(urlString: String, method: RequestMethod, authorization: String?): () -> ChannelResponse

    @Throws(ChannelException::class)
    fun sendBodilessRequest(urlString: String, method: RequestMethod, authorization: String?): ChannelResponse

    @Throws(ChannelException::class)
    fun executeRequest(urlString: String, contentType: String, body: String?, method: RequestMethod, authorization: String?): ChannelResponse

    /** The HTTP method, sent by its name. */
    enum class RequestMethod { GET, POST, PUT, DELETE }
}
