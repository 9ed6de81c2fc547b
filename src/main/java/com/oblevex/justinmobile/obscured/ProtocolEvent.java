package com.oblevex.justinmobile.obscured;

import au.com.ds.ef.EventEnum;

/**
 * The events of JustinMobileProtocol's machine.
 */
enum ProtocolEvent implements EventEnum {
    /**
     * READY takes only OnOpen.
     */
    OnOpen,
    OnClose
}
