package com.assaabloy.mobilekeys.api;

/**
 * A named value of the app's that the SDK reports to the endpoint server with the endpoint's
 * properties.
 */
public final class ApplicationProperty {

    private final String name;
    private final String value;

    public ApplicationProperty(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
