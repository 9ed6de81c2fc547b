/*
 * A room within a FetchData key, carrying floor, type and title, and holding the FetchModule
 * entries found in that room.
 */
package com.miviza.okdrksdk.data.model.fetchKey

import java.util.ArrayList

data class FetchRoom(
    val _joinData: JoinData?,
    val created: String?,
    val floor: Int?,
    val id: String?,
    val modified: String?,
    val modules: ArrayList<FetchModule>?,
    val property_id: Int?,
    val room_type_id: Int?,
    val title: String?
)
