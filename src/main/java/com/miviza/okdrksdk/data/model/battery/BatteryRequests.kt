/*
 * Body posted to the battery log endpoint; all four values, battery level included, are nullable
 * strings.
 */
package com.miviza.okdrksdk.data.model.battery

data class BatteryRequests(
    var battery: String?,
    var open_result: String?,
    var module_id: String?,
    var mobile_key_id : String?
)
