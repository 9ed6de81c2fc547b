/*
 * Groups three identifiers, and only room_id can never be null.
 */
package com.miviza.okdrksdk.data.model.sync

data class JoinData(
    val id: Int?,
    val mobile_key_id: Int?,
    val room_id: String
)
