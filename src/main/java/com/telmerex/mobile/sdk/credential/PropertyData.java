package com.telmerex.mobile.sdk.credential;

import com.telmerex.mobile.sdk.api.types.ValueType;

/**
 * The value of a Neon file property: a number, a text or base64 data.
 */
public class PropertyData {

    private final ValueType type;
    private final long longValue;
    private final String text;

    /**
     * For longValue the text is unused. For other types, Credential.fromJson sets longValue to 0.
     */
    public PropertyData(ValueType type, long longValue, String text) {
        this.type = type;
        this.longValue = longValue;
        this.text = text;
    }

    public ValueType getType() {
        return type;
    }

    public long getLongValue() {
        return longValue;
    }

    public String getStringValue() {
        return text;
    }

    /**
     * Returns the same text as getStringValue, not decoded.
     */
    public String getBase64Value() {
        return text;
    }
}
