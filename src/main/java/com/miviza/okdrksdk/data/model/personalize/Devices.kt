/*
 * Device record of nullable strings: id, partner_id, public_key and the created/modified values.
 */
package com.miviza.okdrksdk.data.model.personalize

data class Devices(
    val created: String?,
    val id: String?,
    val modified: String?,
    val partner_id: String?,
    val public_key: String?
)
