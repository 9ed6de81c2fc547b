/*
 * Builds a one-entry property map whose only value is the access token held by the credential
 * store.
 */
package app.codec

import com.assaabloy.mobilekeys.api.ApiConfiguration
import com.assaabloy.mobilekeys.api.ApplicationProperty
import com.assaabloy.mobilekeys.endpointApi.dto.EndpointApiProperty

/** The endpoint's properties that PropertyUpdater sends: its access token. */
object PropertyMaps {
    /**
     * A null token is stored as an empty string, so the map never holds null and always has one
     * entry.
     */
    @JvmStatic
    fun buildProperties(
        seosData: Credentials.SeosData,
        store: Credentials.Store,
        settings: ApiConfiguration,
        properties: Array<ApplicationProperty>,
    ): Map<EndpointApiProperty, String> = mapOf(EndpointApiProperty.ACCESS_TOKEN to store.accessToken.orEmpty())
}
