package com.zallania.alv2core.ble;

/**
 * The service's connection states. BaseBleService switches on the ordinals of IDLE (5), TX (6),
 * RX (7), TX_END (9) and WAIT_TX (10), so the order stays.
 */
public enum BleState {
    DISC,
    SCAN,
    WAIT_CONNECT,
    WAIT_DISCOVER,
    WAIT_UPDATE_CCCD,
    /**
     * IDLE's ordinal is 5; adding a constant above it shifts every switched ordinal.
     */
    IDLE,
    TX,
    RX,
    RX_END,
    TX_END,
    WAIT_TX,
    WAIT_DISC,
    WAIT_STOP
}
