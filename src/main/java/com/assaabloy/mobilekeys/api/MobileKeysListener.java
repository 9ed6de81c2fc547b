package com.assaabloy.mobilekeys.api;

/**
 * Flags are bits, so one call may report both kinds of change.
 */
public interface MobileKeysListener {

    /** @param updateFlags bit 1: the endpoint info changed, bit 2: the mobile keys changed */
    void onMobileKeysChanged(int updateFlags);
}
