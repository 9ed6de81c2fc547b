/*
 * Holds the module's starting values: a high level, an unknown push provider and an unknown
 * credential list. The class is abstract, so it cannot be instantiated directly.
 */
package com.telmerex.mobile.sdk.model;

import com.telmerex.mobile.sdk.types.CredentialList;
import com.telmerex.mobile.sdk.types.Level;
import com.telmerex.mobile.sdk.data.PushProvider;

/**
 * Module specific defaults.
 */
public abstract class Defaults {

    static final Level defaultLevel = Level.high;

    public static final PushProvider defaultType = PushProvider.UNKNOWN;

    public static final CredentialList defaultMode = CredentialList.UNKNOWN;
}
