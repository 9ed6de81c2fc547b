/*
 * Pairs a required DeviceData with a success flag; neither may be null.
 */
package com.miviza.okdrksdk.data.model.personalize

data class DeviceRegistrationResponse(
    val data: DeviceData,
    val success: Boolean
)
