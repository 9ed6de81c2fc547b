package com.oblevex.justinmobile.obscured;

import au.com.ds.ef.EventEnum;

/**
 * The events of the connection flows and of the v0100 session (EasyFlow events).
 */
public enum FlowTrigger implements EventEnum {
    /**
     * Names are lower camel case; name() returns them as written, so renaming changes that string.
     */
    disconnect,
    connectedWithServices,
    readProtocolInfo,
    receivedProtocolInfo,
    unexpectedResponse,
    writeAppProtocol,
    enableIndication,
    writeIddAndAt,
    writeIddAndAtAck,
    writeRandomSigned,
    writeRandomSignedAck
}
