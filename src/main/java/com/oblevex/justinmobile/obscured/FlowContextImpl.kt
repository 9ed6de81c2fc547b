package com.oblevex.justinmobile.obscured

import au.com.ds.ef.StatefulContext
import com.oblevex.justinmobile.sdk.exceptions.JustinException

internal abstract class FlowContextImpl
    : StatefulContext() {
    // Exposed as a plain public field to Java callers, with no getter or setter.
    @JvmField
    var data: JustinException? = null

    /**
     * The error that ends the flow; Kotlin callers name the field so.
     */
    var error: JustinException? by this::data

    abstract fun reset()

    companion object {
        const val serialVersionUID = 1L
    }
}
