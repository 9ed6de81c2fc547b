/*
 * Top-level status reply: a success flag plus an optional StatusDataResponse payload.
 */
package com.miviza.okmobilekeysdk.data.model

import com.google.gson.annotations.SerializedName

data class StatusResponse(
    @SerializedName("data") val data: StatusDataResponse? = null,
    @SerializedName("success") val success: Boolean? = null,
)
