package com.telmerex.mobile.sdk.types;

/**
 * How an interface is switched on for readers: for the mobile app id or for an LC project.
 */
public enum IdMode {
    /**
     * The names are mixed case, so name() returns "ProjectIdMode" exactly as written.
     */
    MobileAppIdMode, ProjectIdMode
}
