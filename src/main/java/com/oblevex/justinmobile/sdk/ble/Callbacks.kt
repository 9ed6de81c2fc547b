package com.oblevex.justinmobile.sdk.ble

import com.oblevex.justinmobile.sdk.common.RetrieveParams
import com.oblevex.justinmobile.sdk.exceptions.JustinException
import com.oblevex.justinmobile.sdk.model.AuditRecord
import com.oblevex.justinmobile.sdk.model.DigitalKey

/** The host's answer to an unlocking; it may also implement [SuccessCallback] and [DeviceFoundCallback]. */
interface UnlockCallbacks {
    fun onFailure(exception: JustinException)
}

interface SuccessCallback {
    /**
     * Optional: implemented on the same object as UnlockCallbacks.
     */
    fun onSuccess(auditRecord: AuditRecord)
}

interface DeviceFoundCallback {
    fun onDeviceFound()
}

/** Gives the key for the lock found; null when the host has none. */
interface KeyCallback {
    /**
     * Returning null means the host has no key for this lock.
     */
    fun retrieve(params: RetrieveParams): DigitalKey?
}
