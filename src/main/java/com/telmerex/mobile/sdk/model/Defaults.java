package com.telmerex.mobile.sdk.model;

import com.telmerex.mobile.sdk.types.CredentialList;
import com.telmerex.mobile.sdk.types.Level;
import com.telmerex.mobile.sdk.types.PushProvider;

/**
 * Module specific defaults.
 */
public abstract class Defaults {

    /**
     * Package-private, so only classes in this package read these defaults.
     */
    static final Level defaultLevel = Level.high;

    static final PushProvider defaultType = PushProvider.UNKNOWN;

    static final CredentialList defaultMode = CredentialList.UNKNOWN;
}
