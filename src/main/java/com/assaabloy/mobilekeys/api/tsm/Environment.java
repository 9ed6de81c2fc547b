package com.assaabloy.mobilekeys.api.tsm;

import java.net.URI;

/**
 * An endpoint server: its name, its URL and the public key pin its certificate must match.
 */
public final class Environment {

    private final String displayName;
    private final String url;
    private final String publicKey;

    /** @param publicKey an OkHttp certificate pin, such as "sha256/..." */
    public Environment(String displayName, String url, String publicKey) {
        this.displayName = displayName;
        this.url = url;
        this.publicKey = publicKey;
    }

    public String displayName() {
        return displayName;
    }

    public String url() {
        return url;
    }

    /** The host name of the URL. */
    public String host() {
        // URI.create throws IllegalArgumentException on a malformed URL; a URL without a host
        // gives null.
        return URI.create(url).getHost();
    }

    public String publicKey() {
        return publicKey;
    }
}
