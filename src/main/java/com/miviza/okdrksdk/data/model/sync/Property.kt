/*
 * Pairs a nullable integer id with a nullable name.
 */
package com.miviza.okdrksdk.data.model.sync

data class Property(
    val id: Int?,
    val name: String?
)
