package app.codec

import com.assaabloy.mobilekeys.api.tsm.Environment

/**
 * The endpoint servers the SDK knows. Their addresses and certificate pins are not in the tree:
 * the server is the one the setting mobilekeys.endpoint.url names (on this machine, the stand-in
 * in stubs/), reached without a pin.
 */
object EnvironmentDefaults {
    /**
     * Empty: no server is predefined, so the endpoint URL comes only from the system property.
     */
    @JvmField
    val DEFAULT_ENVIRONMENTS: List<Environment> = emptyList()

    /** The endpoint server's base URL, or null when the setting is not made. */
    @JvmStatic
    fun endpointUrl(): String? = System.getProperty("mobilekeys.endpoint.url")
}
