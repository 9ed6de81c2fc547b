/*
 * Immutable value holding an id, mobile_key_id and room_id, each possibly null.
 */
package com.miviza.okdrksdk.data.model.fetchKey

data class JoinData(
    val id: Int?,
    val mobile_key_id: Int?,
    val room_id: String?
)
