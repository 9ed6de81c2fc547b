/*
 * Builds a two-layer stack on creation: a JustinMobileProtocol wired to the coordinator callbacks
 * and output transport, wrapped by an SspLayer. process hands each incoming packet to the SspLayer
 * and returns what it produces.
 */
package com.oblevex.justinmobile.obscured

import com.oblevex.justinmobile.sdk.util.commons.util.logger.LoggerFactory

/**
 * JustinStack0100 layer: passes incoming messages to the frame layer.
 */
open class Stack0100Layer internal constructor(coordinator: CoordinatorCallbacks, output: Transport) {
    private val logger = LoggerFactory.getLogger(Stack0100Layer::class.java)

    private val transportLayer: JustinMobileProtocol
    private val frameLayer: SspLayer

    init {

        logger.debug("Initializing JustinStack0100 layer")

        transportLayer = JustinMobileProtocol(coordinator, output)

        frameLayer = SspLayer(transportLayer)

        logger.debug("JustinStack0100 layer initialized")
    }

    open fun process(input: ByteArray): ByteArray {
        return frameLayer.processPacket(input)
    }
}
