package app.codec

import com.assaabloy.mobilekeys.api.ApiConfiguration
import com.assaabloy.mobilekeys.api.EndpointInfo

/** What the endpoint migration reads: the endpoint, its stored state and the SDK's configuration. */
interface EndpointProvider {
    /**
     * The stored state, kept apart from the live EndpointInfo.
     */
    fun deviceInfo(): DeviceInfo

    fun endpointInfo(): EndpointInfo

    fun configuration(): ApiConfiguration
}
