@file:JvmName("AppIdProvider")

package app.codec

import android.content.Context

/** The base URL of the SDK's server for this app: the endpoint server (EnvironmentDefaults), or "" without the setting. */
fun getAppId(@Suppress("UNUSED_PARAMETER") context: Context): String = EnvironmentDefaults.endpointUrl().orEmpty()
