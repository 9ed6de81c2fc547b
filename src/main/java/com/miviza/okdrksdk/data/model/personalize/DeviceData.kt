/*
 * Wraps one message string, which must be non-null when constructed.
 */
package com.miviza.okdrksdk.data.model.personalize

data class DeviceData(
    val message: String
)
