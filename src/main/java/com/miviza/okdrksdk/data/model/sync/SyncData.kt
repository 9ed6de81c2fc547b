/*
 * Holds one property's sync record, with its rooms in a nullable ArrayList and start and end as
 * strings.
 */
package com.miviza.okdrksdk.data.model.sync

data class SyncData(
    val created: String?,
    val end: String?,
    val hash: String?,
    val id: Int?,
    val modified: String?,
    val property: Property?,
    val property_id: Int?,
    val rooms: java.util.ArrayList<Room>?,
    val start: String?
)
