/*
 * Builds an EndpointHttpClient from the default environment list, optionally with explicit
 * connect, read and write timeouts, or from one caller-supplied Environment.
 */
package app.codec

import com.assaabloy.mobilekeys.api.tsm.Environment
import org.slf4j.Logger
import org.slf4j.LoggerFactory

class ApiClient : EndpointHttpClient {
    /**
     * Each instance takes the logger for ApiClient's class.
     */
    private val logger: Logger = LoggerFactory.getLogger(ApiClient::class.java)

    constructor() : super(EnvironmentDefaults.DEFAULT_ENVIRONMENTS)

    /**
     * The trailing false goes to the superclass unchanged; the other constructors leave it to the
     * superclass defaults.
     */
    constructor(connectTimeout: Int, readTimeout: Int, writeTimeout: Int) : super(EnvironmentDefaults.DEFAULT_ENVIRONMENTS, connectTimeout, readTimeout, writeTimeout, false)

    constructor(pinning: Environment) : super(listOf(pinning)) {
        pinning.displayName()
        pinning.url()
        pinning.publicKey()
    }

    companion object {
        @JvmField
        val DEFAULT_TEXT = StringDecryptor.decrypt("",
            (MaskSource.current() xor 0x10713cc0).toChar(),
            (MaskStore.current() xor 0x1006eda8).toChar(),
            (MaskTable.current() xor 0x94825349.toInt()).toChar())
    }
}
