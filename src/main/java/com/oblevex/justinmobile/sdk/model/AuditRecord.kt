package com.oblevex.justinmobile.sdk.model

/**
 * What the lock reports after an unlocking: its result code and the audit data (Base64 JSON), if any.
 */
class AuditRecord(val resultCode: Byte, val data: String?) {
    /**
     * Same as resultCode: 1 accepted, 2 rejected per ProcessResult.
     */
    val code: Byte
        get() = resultCode
}
