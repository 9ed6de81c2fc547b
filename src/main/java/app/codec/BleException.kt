package app.codec

/** A reader exchange over BLE failed; [retry] tells whether it may be tried again. */
class BleException @JvmOverloads constructor(message: String?, val retry: Boolean = false) : RuntimeException(message)
