/*
 * Names a room type by id and title, with timestamps kept as strings.
 */
package com.miviza.okdrksdk.data.model.sync

data class RoomType(
    val created: String?,
    val id: Int?,
    val modified: String?,
    val title: String?
)
