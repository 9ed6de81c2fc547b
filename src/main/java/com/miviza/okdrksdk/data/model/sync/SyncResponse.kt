/*
 * Wraps a sync reply: a list of SyncData, paging info and a success flag.
 */
package com.miviza.okdrksdk.data.model.sync

data class SyncResponse(
    val data: java.util.ArrayList<SyncData>?,
    val pagination: Pagination?,
    val success: Boolean?
)
