package com.telmerex.mobile.sdk.api.types;

/**
 * Kind of value a Neon file property holds.
 */
public enum ValueType {
    /**
     * Lower-case names are the constants' string form, as name() and valueOf use them.
     */
    longValue, stringValue, base64Value, unknownValue
}
