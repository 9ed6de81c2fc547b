package com.oblevex.justinmobile.obscured;

import au.com.ds.ef.StateEnum;

/**
 * The states of JustinMobileProtocol's machine: CONNECTED takes tag commands, READY only an OPEN.
 */
enum NfsState implements StateEnum {
    /**
     * Declaration order gives the ordinals: READY 0, CONNECTED 1.
     */
    READY,
    CONNECTED
}
