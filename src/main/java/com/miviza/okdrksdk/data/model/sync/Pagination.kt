/*
 * Holds paging state with every field nullable, and limit typed Any.
 */
package com.miviza.okdrksdk.data.model.sync

data class Pagination(
    val count: Int?,
    val current_page: Int?,
    val has_next_page: Boolean?,
    val has_prev_page: Boolean?,
    val limit: Any?,
    val page_count: Int?
)
