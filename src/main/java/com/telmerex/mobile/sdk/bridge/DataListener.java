package com.telmerex.mobile.sdk.bridge;

import com.telmerex.mobile.sdk.status.IdModeSetting;
import com.telmerex.mobile.sdk.status.InterfaceType;

import java.util.UUID;

/**
 * Takes what a reader sends over an RF interface: data it only hands over, and data it wants an
 * answer to.
 */
public interface DataListener {

    void onDataReceived(long ref, IdModeSetting idMode, InterfaceType transportType, UUID transportId, byte[] data);

    /**
     * The returned bytes go back to the reader as its answer; onDataReceived returns nothing.
     */
    byte[] exchangeData(long ref, IdModeSetting idMode, InterfaceType transportType, UUID transportId, byte[] data);
}
