/*
 * Reply to the battery log post: a success flag and a Battery payload.
 */
package com.miviza.okdrksdk.data.model.battery

data class BatteryResponses(
    val `data`: Battery?,
    val success: Boolean?
)
