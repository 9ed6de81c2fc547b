package com.telmerex.mobile.sdk.credential;

/**
 * A property of a Neon file: keyed (a name the SDK knows) or named (a name the project chose).
 */
public class CredentialProperty {

    private final PropertyKey key;
    private final String name;
    private final PropertyData value;

    public CredentialProperty(PropertyKey key, String name, PropertyData value) {
        this.key = key;
        this.name = name;
        this.value = value;
    }

    public boolean isKeyed() {
        return key != null;
    }

    public PropertyKey getKey() {
        return key;
    }

    /**
     * A property with a key is never named, even when it also has a name. A property with neither
     * is neither keyed nor named.
     */
    public boolean isNamed() {
        return key == null && name != null;
    }

    public String getName() {
        return name;
    }

    public PropertyData getValue() {
        return value;
    }
}
