package com.telmerex.mobile.sdk.types;

/**
 * Which default a file is made.
 */
public enum CredentialConfig {
    /**
     * name() and valueOf() use these exact spellings, so renaming a constant changes them.
     */
    GLOBAL_DEFAULT, PROJECT_DEFAULT
}
