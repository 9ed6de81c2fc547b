/*
 * Top-level key lookup reply: a success flag wrapping one FetchData.
 */
package com.miviza.okdrksdk.data.model.fetchKey

data class FetchKeyResponse(
    val `data`: FetchData?,
    val success: Boolean?
)
