package com.miviza.okdrksdk.data.model.testmodule

import com.google.gson.annotations.SerializedName
import com.miviza.okmobilekeysdk.data.model.testmodule.OpenData

/**
 * Reply to openModule: data.key is the payload to send to the lock.
 */
data class OpenResponse(
    @SerializedName("data") val data: OpenData? = null
)
