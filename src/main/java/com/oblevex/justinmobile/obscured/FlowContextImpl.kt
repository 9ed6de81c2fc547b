package com.oblevex.justinmobile.obscured

import com.oblevex.justinmobile.sdk.exceptions.JustinException

internal abstract class FlowContextImpl
    : BaseSession() {
    // Exposed as a plain public field to Java callers, with no getter or setter.
    @JvmField
    var error: JustinException? = null

    companion object {
        const val serialVersionUID = 1L
    }
}
