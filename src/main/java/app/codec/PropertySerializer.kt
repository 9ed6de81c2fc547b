/*
 * Turns a property map into one JSON object string.
 */
package app.codec

import com.assaabloy.mobilekeys.endpointApi.dto.EndpointApiProperty
import com.google.gson.Gson

/** The endpoint's properties as JSON. */
object PropertySerializer {
    /**
     * A new Gson with default settings is made on each call.
     */
    @JvmStatic
    fun serialize(properties: Map<EndpointApiProperty, String>): String = Gson().toJson(properties)
}
