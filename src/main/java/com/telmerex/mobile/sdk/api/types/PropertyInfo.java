package com.telmerex.mobile.sdk.api.types;

/**
 * A property of a Neon file.
 */
public interface PropertyInfo {

    /**
     * Boxed Long, so callers must allow for a null value.
     */
    Long getLongValue();

    String getBase64Value();

    String getStringValue();
}
