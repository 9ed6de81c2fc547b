package com.oblevex.justinmobile.obscured

import com.oblevex.justinmobile.sdk.common.RetrieveParams
import com.oblevex.justinmobile.sdk.exceptions.JustinException
import com.oblevex.justinmobile.sdk.model.DigitalKey

/**
 * What a connection and its protocol report to the unlocker, and how they ask it for the key.
 */
interface ProcessCallback {
    /**
     * key is the key to retry with, or null when there is none.
     */
    fun onFailure(ex: JustinException, key: DigitalKey?)

    fun onSuccess(opResultReportData: AuditTrail)

    fun retrieveDigitalKey(digitalKeyRetrieveParams: RetrieveParams): DigitalKey?

    fun onError(ex: JustinException, key: DigitalKey? = null) = onFailure(ex, key)

    /**
     * onAuditTrail, getDigitalKey and buildKey only forward, so implementers override onSuccess
     * and retrieveDigitalKey.
     */
    fun onAuditTrail(auditTrail: AuditTrail) = onSuccess(auditTrail)

    fun getDigitalKey(params: RetrieveParams) = retrieveDigitalKey(params)

    fun buildKey(params: RetrieveParams) = retrieveDigitalKey(params)
}
