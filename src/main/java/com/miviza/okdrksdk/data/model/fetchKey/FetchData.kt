/*
 * One mobile key from the key lookup, with start and end strings, a hash and the FetchRoom list it
 * covers.
 */
package com.miviza.okdrksdk.data.model.fetchKey

import java.util.ArrayList

data class FetchData(
    val created: String?,
    val end: String?,
    val hash: String?,
    val id: Int?,
    val modified: String?,
    val property_id: Int?,
    val rooms: ArrayList<FetchRoom>?,
    val start: String?
)
