/*
 * Sends a byte array and returns a TagCollection paired with a Boolean.
 */
package com.oblevex.justinmobile.obscured;

import kotlin.Pair;

public interface Transport {

    Pair<TagCollection, Boolean> transceive(byte[] data);

    com.oblevex.justinmobile.sdk.model.DigitalKey getDevice();
}
