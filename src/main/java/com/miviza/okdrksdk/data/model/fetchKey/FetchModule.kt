/*
 * A module listed inside a FetchRoom; weight is its only field typed as non-nullable.
 */
package com.miviza.okdrksdk.data.model.fetchKey

data class FetchModule(
    val _joinData: JoinDataX?,
    val id: String?,
    val mac: String?,
    val public_key: String?,
    val payload: String?,
    val room: String?,
    val weight: Double
)
