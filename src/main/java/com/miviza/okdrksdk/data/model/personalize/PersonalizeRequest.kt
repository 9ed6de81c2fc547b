/*
 * Request body carrying a single nonce string, which may be null.
 */
package com.miviza.okdrksdk.data.model.personalize

data class PersonalizeRequest(
        val nonce: String?
)
