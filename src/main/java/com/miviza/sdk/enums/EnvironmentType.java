package com.miviza.sdk.enums;

/**
 * The OpenKey backend to use. Each one's base URL is the system property "openkey.url." + name(),
 * for example openkey.url.DEV=http://localhost:8080.
 */
public enum EnvironmentType {
    DEV;

    public String baseUrl() {
        // null when the property is not set.
        return System.getProperty("openkey.url." + name());
    }
}
