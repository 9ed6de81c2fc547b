/*
 * Gson binds a single optional key string from the JSON field key.
 */
package com.miviza.okmobilekeysdk.data.model.testmodule

import com.google.gson.annotations.SerializedName

data class OpenData(
    @SerializedName("key") val key: String? = null
)
