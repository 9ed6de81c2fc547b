package com.telmerex.mobile.sdk.api.types;

/**
 * Which default a Neon file is made: the LC project's or the mobile app's.
 */
public enum DefaultMode {
    /**
     * The constant names are their valueOf and name() form; renaming one changes that string.
     */
    LC_PROJECT_DEFAULT, MOBILE_APP_DEFAULT
}
