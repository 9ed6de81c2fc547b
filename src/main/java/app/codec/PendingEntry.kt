package app.codec

/** A request to the endpoint server that waits to be sent: where it goes, its body and its method. */
class PendingEntry(val id: String?, val body: String, val method: HttpTransport.RequestMethod)
