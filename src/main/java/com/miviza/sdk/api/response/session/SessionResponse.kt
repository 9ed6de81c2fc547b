package com.miviza.sdk.api.response.session

import com.google.gson.annotations.SerializedName

/**
 * The OpenKey session: which lock family the hotel uses, the guest's mobile key (Onity's
 * authorization code) and its status (1 = device not yet personalised, 3 = key ready), and the
 * access key of the guest's DRK calls.
 */
data class SessionResponse(
    @SerializedName("success") val success: Boolean? = null,
    @SerializedName("lock_vendor") val lockVendor: String? = null,
    @SerializedName("mobile_key") val mobileKey: String? = null,
    @SerializedName("mobile_key_status") val mobileKeyStatus: Int? = null,
    @SerializedName("access_key") val accessKey: String? = null
)
