/*
 * Gson maps payload, module_id and mobile_key_id here; each field defaults to null when omitted.
 */
package com.miviza.okmobilekeysdk.data.model.testmodule

import com.google.gson.annotations.SerializedName

data class TestOpenRequest(
    @SerializedName("payload") val payload: String? = null,
    @SerializedName("module_id") val module_id: String? = null,
    @SerializedName("mobile_key_id") val mobile_key_id: Int? = null
)
