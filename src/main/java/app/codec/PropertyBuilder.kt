/*
 * Builds a one-entry property map whose only value is the session key taken from the given device
 * info.
 */
package app.codec

import com.assaabloy.mobilekeys.api.ApiConfiguration
import com.assaabloy.mobilekeys.api.ApplicationProperty
import com.assaabloy.mobilekeys.api.EndpointInfo
import com.assaabloy.mobilekeys.endpointApi.dto.EndpointApiProperty

/** The endpoint's properties as the server keeps them: its session's access token. */
object PropertyBuilder {
    /**
     * A null session key becomes an empty string, so the map always holds exactly one entry and
     * never a null value.
     */
    @JvmStatic
    fun buildProperties(
        endpointInfo: EndpointInfo,
        systemInfo: DeviceInfo,
        config: ApiConfiguration,
        properties: Array<ApplicationProperty>,
    ): Map<EndpointApiProperty, String> = mapOf(EndpointApiProperty.ACCESS_TOKEN to systemInfo.sessionKey().orEmpty())
}
