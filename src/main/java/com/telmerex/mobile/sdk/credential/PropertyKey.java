package com.telmerex.mobile.sdk.credential;

/**
 * The key of a keyed property: a name the SDK knows, such as displayName or icon.
 */
public class PropertyKey {

    /**
     * No equals or hashCode here, so two keys with one name are unequal.
     */
    private final String name;

    public PropertyKey(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
